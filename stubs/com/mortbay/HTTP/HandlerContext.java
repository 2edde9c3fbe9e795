package com.mortbay.HTTP;

/**
 * Stand-in for com.mortbay.HTTP.HandlerContext, an old Jetty package that no
 * registry serves, for melnelin.Config. Jetty 5's
 * org.mortbay.jetty.servlet.ServletHttpContext does the work
 * (setClassPath, addServlet).
 */
public class HandlerContext extends org.mortbay.jetty.servlet.ServletHttpContext{
	int servlets=0;

    /**
     * Adds a servlet that is initialised when the server starts, after
     * those added before it.
     */
	public org.mortbay.jetty.servlet.ServletHolder addServlet(String name,String pathSpec,
			String className)throws ClassNotFoundException,InstantiationException,IllegalAccessException{
		org.mortbay.jetty.servlet.ServletHolder holder=super.addServlet(name,pathSpec,className);
		holder.setInitOrder(servlets++);
		return holder;
	}
}
