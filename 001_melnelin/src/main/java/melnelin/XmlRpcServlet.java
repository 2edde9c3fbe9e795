package melnelin;

import com.tm.xmlrpc.CallManager;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers XML-RPC calls posted to it through the call manager.
 */
public class XmlRpcServlet extends HttpServlet{
	public static CallManager callManager=null;

    /**
     * Creates the module loader and takes its call manager.
     * @param config the servlet configuration
     */
	public void init(ServletConfig config)throws ServletException{
		callManager=new ModuleLoader().manager;
	}

    /**
     * Hands the posted call to the call manager and sends back its answer.
     */
	public void doPost(HttpServletRequest req,HttpServletResponse resp)
			throws ServletException,IOException{
		byte[] result=callManager.execute(req.getInputStream());
		resp.setContentType("text/xml");
		resp.setContentLength(result.length);
		resp.getOutputStream().write(result);
	}
}
