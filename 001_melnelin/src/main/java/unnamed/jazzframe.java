package unnamed;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * A frame that hosts an Applet as a program.
 * The applet's code and document base is the working folder, and its
 * parameters are the program's arguments written name=value.
 * Closing the window ends the program.
 */
public class jazzframe extends Frame implements AppletStub,Runnable{
	Applet applet;
	Hashtable parameters=new Hashtable();
	URL base;

    /**
     * Opens a window of the given size holding the applet, and calls the
     * applet's init() and start() on a thread of its own.
     * @param applet the applet to show
     * @param args parameters of the applet, each written name=value
     * @param width the width of the window
     * @param height the height of the window
     */
	public jazzframe(Applet applet,String[] args,int width,int height){
		super(applet.getClass().getName());
		this.applet=applet;
		for(int i=0;i<args.length;i++){
			int equals=args[i].indexOf('=');
			if(equals>0)
				parameters.put(args[i].substring(0,equals),args[i].substring(equals+1));
		}
		try{
			base=new File(".").getAbsoluteFile().toURI().toURL();
		}catch(MalformedURLException e){
			e.printStackTrace();
		}
		applet.setStub(this);
		setLayout(new BorderLayout());
		add("Center",applet);
		setSize(width,height);
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				System.exit(0);
			}
		});
		setVisible(true);
		new Thread(this).start();
	}

    /**
     * Initialises and starts the applet, then lays it out in the window.
     */
	public void run(){
		applet.init();
		validate();
		applet.start();
	}

	public boolean isActive(){
		return true;
	}

	public URL getDocumentBase(){
		return base;
	}

	public URL getCodeBase(){
		return base;
	}

	public String getParameter(String name){
		return (String)parameters.get(name);
	}

	public AppletContext getAppletContext(){
		return null;
	}

	public void appletResize(int width,int height){
		setSize(width,height);
	}
}
