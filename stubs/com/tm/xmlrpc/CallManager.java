package com.tm.xmlrpc;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.Invoker;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcServer;

/**
 * Stand-in for com.tm.xmlrpc.CallManager, which no registry serves, for
 * melnelin.XmlRpcServlet, ModuleLoader and ModuleServlet. The XML-RPC work
 * is done by org.apache.xmlrpc.XmlRpcServer of xmlrpc 2.0; the stand-in keeps
 * the handlers by name and answers system.listMethods.
 */
public class CallManager implements XmlRpcHandler{
	XmlRpcServer server=new XmlRpcServer();
	Hashtable handlers=new Hashtable();

	public CallManager(){
		server.addHandler("system",this);
	}

    /**
     * Adds an object whose public methods answer the calls "name.method".
     * @param name the name of the handler
     * @param handler the object
     */
	public void addHandler(String name,Object handler){
		handlers.put(name,handler);
		server.addHandler(name,new VoidInvoker(handler));
	}

    /**
     * @param name the name of the handler
     * @return the object added under that name, or null
     */
	public Object getHandler(String name){
		return handlers.get(name);
	}

    /**
     * Answers an XML-RPC request.
     * @param in the request
     * @return the XML-RPC answer, a fault if the call failed
     */
	public byte[] execute(InputStream in){
		return server.execute(in);
	}

    /**
     * Answers system.listMethods with "handler.method" for the public
     * methods of each handler's own class.
     */
	public Object execute(String method,Vector params)throws Exception{
		if(!method.equals("system.listMethods"))
			throw new NoSuchMethodException(method);
		Vector names=new Vector();
		Enumeration e=handlers.keys();
		while(e.hasMoreElements()){
			String name=(String)e.nextElement();
			Method[] methods=handlers.get(name).getClass().getDeclaredMethods();
			for(int i=0;i<methods.length;i++)
				if(Modifier.isPublic(methods[i].getModifiers()))
					names.addElement(name+"."+methods[i].getName());
		}
		return names;
	}

    /**
     * xmlrpc's Invoker, except that a method that returns nothing
     * answers an empty string: Invoker refuses void methods after
     * calling them. An array of numbers or booleans, which xmlrpc
     * cannot write, answers as an array of their objects.
     */
	static class VoidInvoker extends Invoker{
		VoidInvoker(Object target){
			super(target);
		}

		public Object execute(String method,Vector params)throws Exception{
			Object result;
			try{
				result=super.execute(method,params);
			}catch(IllegalArgumentException e){
				return "";
			}
			if(result==null||!result.getClass().isArray()||result instanceof byte[])
				return result;
			Object[] items=new Object[Array.getLength(result)];
			for(int i=0;i<items.length;i++)
				items[i]=Array.get(result,i);
			return items;
		}
	}
}
