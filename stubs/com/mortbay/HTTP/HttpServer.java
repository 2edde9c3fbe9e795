package com.mortbay.HTTP;

/**
 * Stand-in for com.mortbay.HTTP.HttpServer, an old Jetty package that no
 * registry serves, for melnelin.Config. Jetty 5's org.mortbay.jetty.Server
 * does the work.
 */
public class HttpServer extends org.mortbay.jetty.Server{
    /**
     * Adds a servlet context at the given path.
     * @param contextPath the path of the context
     * @return the new context
     */
	public HandlerContext addContext(String contextPath){
		HandlerContext context=new HandlerContext();
		context.setContextPath(contextPath);
		addContext(context);
		return context;
	}
}
