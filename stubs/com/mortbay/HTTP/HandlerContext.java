package com.mortbay.HTTP;

/**
 * Stand-in for com.mortbay.HTTP.HandlerContext, an old Jetty package that no
 * registry serves, for melnelin.Config. Jetty 5's
 * org.mortbay.jetty.servlet.ServletHttpContext does the work
 * (setClassPath, addServlet).
 */
public class HandlerContext extends org.mortbay.jetty.servlet.ServletHttpContext{
}
