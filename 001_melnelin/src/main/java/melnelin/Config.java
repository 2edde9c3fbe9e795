package melnelin;

import com.mortbay.HTTP.HandlerContext;
import com.mortbay.HTTP.HttpServer;
import com.mortbay.HTTP.SocketListener;

/**
 * Melnelin configuration file.
 * This is the file that should be run to start the servers. If you want to
 * distribute server load or just use specific components of Melnelin, you can
 * edit this file to configure things.
 */
public class Config{
	public static HttpServer server;
	public static HandlerContext context;

    /**
     * The main method loads the Jetty Http server, adds the XmlRpcServlet
     * and starts the server.
    */
	public static void main(String[] args)throws Exception{
		server=new HttpServer();

		SocketListener listener=new SocketListener();
		listener.setPort(9090);
		listener.setHost(System.getProperty("melnelin.host","host.example"));
		listener.setHttpServer(server);
		server.addListener(listener);
		context=server.addContext("/");
		context.setClassPath("classes");

		context.addServlet("XML-RPC","/","melnelin.XmlRpcServlet");
		context.addServlet("Module","/module/*","melnelin.ModuleServlet");
		context.addServlet("Info","/info","melnelin.Info");
		server.start();
	}
}
