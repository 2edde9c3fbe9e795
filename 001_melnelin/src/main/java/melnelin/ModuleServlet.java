package melnelin;

import com.tm.xmlrpc.CallManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Streams the output of a module, named by the request path,
 * to the client.
 */
public class ModuleServlet extends HttpServlet{
	CallManager callManager=null;


    /**
     * Takes the call manager from the module loader, if there is one.
     * @param config the servlet configuration
     */
	public void init(ServletConfig config)throws ServletException{
		ModuleLoader loader=ModuleLoader.getInstance();
		if(loader!=null)
			callManager=loader.manager;
	}

    /**
     * Looks up the module named by the request path, sends its headers
     * and pumps its input stream into the response.
     * Does nothing if the handler is not a module.
     */
	public void doGet(HttpServletRequest req,HttpServletResponse resp)
			throws ServletException,IOException{
		System.out.println("<ModuleServlet>");
		String path=req.getPathInfo();
		if(path==null)return;
		if(path.startsWith("/"))path=path.substring(1);
		System.out.println("path: "+path);
		try{
			Module module=(Module)callManager.getHandler(path);
			Hashtable h=module.getHeaders();
			Enumeration e=h.keys();
			while(e.hasMoreElements()){
				String name=(String)e.nextElement();
				String value=(String)h.get(name);
				resp.addHeader(name,value);
			}

			InputStream is=module.getInputStream();
			OutputStream os=resp.getOutputStream();
			Conduit.pump(is,os);
		}catch(ClassCastException e){
		}
	}
}
