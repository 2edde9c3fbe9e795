package com.mortbay.HTTP;

/**
 * Stand-in for com.mortbay.HTTP.SocketListener, an old Jetty package that no
 * registry serves, for melnelin.Config. Jetty 5's
 * org.mortbay.http.SocketListener does the work (setPort, setHost,
 * setHttpServer).
 */
public class SocketListener extends org.mortbay.http.SocketListener{
}
