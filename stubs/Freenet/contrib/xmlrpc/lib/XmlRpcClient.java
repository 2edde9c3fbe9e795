package Freenet.contrib.xmlrpc.lib;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

/**
 * Stand-in for Freenet.contrib.xmlrpc.lib.XmlRpcClient, which no registry
 * serves, for melnelin.GuiMaker. The client of xmlrpc 2.0,
 * org.apache.xmlrpc.XmlRpcClient, does the work.
 */
public class XmlRpcClient{
	org.apache.xmlrpc.XmlRpcClient client;

    /**
     * @param url the URL of the XML-RPC server
     */
	public XmlRpcClient(String url)throws MalformedURLException{
		client=new org.apache.xmlrpc.XmlRpcClient(url);
	}

    /**
     * Calls a method on the server.
     * @param method the name of the method
     * @param params the parameters
     * @return the answer
     * @throws XmlRpcException if the server answers with a fault
     */
	public Object execute(String method,Vector params)
			throws XmlRpcException,IOException{
		Object result;
		try{
			result=client.execute(method,params);
		}catch(org.apache.xmlrpc.XmlRpcException e){
			result=e;
		}
		//xmlrpc 2.0 gives a fault back as its result
		if(result instanceof org.apache.xmlrpc.XmlRpcException)
			throw new XmlRpcException(((Exception)result).getMessage());
		return result;
	}
}
