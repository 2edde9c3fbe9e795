package Freenet.contrib.xmlrpc.lib;

/**
 * Stand-in for Freenet.contrib.xmlrpc.lib.XmlRpcException, which no registry
 * serves, for melnelin.GuiMaker: the fault that XmlRpcClient.execute throws,
 * carrying the message of xmlrpc 2.0's org.apache.xmlrpc.XmlRpcException.
 */
public class XmlRpcException extends Exception{
	public XmlRpcException(String message){
		super(message);
	}
}
