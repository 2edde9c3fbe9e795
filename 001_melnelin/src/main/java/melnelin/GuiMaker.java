/*
 * Builds a window of sliders for every setter an XML-RPC server at localhost:9090 lists.
 * initialize asks system.listMethods, splits each name on the first dot into object and method,
 * and for each method starting with "set" adds a RemoteSlider. Each slider runs from -100 to 100,
 * starts at the value of the matching getter, and calls the setter with every new value.
 */
package melnelin;

import Freenet.contrib.xmlrpc.lib.XmlRpcClient;
import Freenet.contrib.xmlrpc.lib.XmlRpcException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Builds a window with a slider for every setter method
 * listed by an XML-RPC server.
 */
public class GuiMaker{
	JFrame frame;

    /**
     * The main method starts the program.
     * @param args String array of command line arguments
     */
	public static void main(String[] args){
		GuiMaker maker=new GuiMaker();
		maker.initialize();
	}

    public void initialize(){
        //Create and set up the window.
		try{
			UIManager.setLookAndFeel(
					UIManager.getCrossPlatformLookAndFeelClassName());
		frame=new JFrame("Melnelin GuiMaker");
 
        //Add content to the window.
        JPanel panel=new JPanel();
		Border border=BorderFactory.createEmptyBorder(1, 1, 1, 1);
		panel.setBorder(border);
		panel.setLayout(new FlowLayout());
		frame.getContentPane().add(panel,BorderLayout.CENTER);

		XmlRpcClient client=new XmlRpcClient("http://localhost:9090/");
		Vector methodvect=new Vector();
		methodvect=(Vector)client.execute("system.listMethods",methodvect);
		Enumeration e=methodvect.elements();
		while(e.hasMoreElements()){
			String methodName=(String)e.nextElement();
			// Example: "cube.setVelocity" gives object "cube" and name "setVelocity", which
			// becomes "Velocity" below.
			Vector nameParts=StringUtils.split(methodName,".");

			String object=(String)nameParts.elementAt(0);
			String name=(String)nameParts.elementAt(1);
			if(name.startsWith("set")){
				name=name.substring(3);
				System.out.println("name: "+name);
				try{
					new RemoteSlider(panel,client,object,name);
				}catch(Exception e2){
					e2.printStackTrace();
				}
			}
		}

		frame.pack();
		frame.setVisible(true);
		}catch(Exception e){
			e.printStackTrace();
		}
    }

	private class RemoteSlider implements ChangeListener{
		Container parent;
		XmlRpcClient client;
		String objectName;
		String methodName;
		JSlider slider;

		public RemoteSlider(Container parent,XmlRpcClient client,
				String objectName,String methodName)
				throws XmlRpcException,IOException{
			this.parent=parent;
			this.client=client;
			this.objectName=objectName;
			this.methodName=methodName;
			JLabel label=new JLabel(this.methodName);
			this.parent.add(label);
			slider=new JSlider();
			slider.setMinimum(-100);
			slider.setMaximum(100);
			Vector v=new Vector();

			Integer i=new Integer(0);
			// If the getter call fails, the setter is called with 0 so the remote value matches
			// the slider's starting value.
			try{
				i=(Integer)this.client.execute(
					this.objectName+".get"+this.methodName,v);
			}catch(Exception e){
				v.addElement(i);
				this.client.execute(
					this.objectName+".set"+this.methodName,v);
			}
			// The Integer from the getter is unboxed for the slider.
			slider.setValue(i);
			slider.addChangeListener(this);
			parent.add(slider);
		}

		/**
		 * Sends the slider's current value to objectName.set plus methodName; call failures are
		 * only printed.
		 */
		public void stateChanged(ChangeEvent e){
			int value=slider.getValue();
			Vector v=new Vector();
			v.addElement(new Integer(value));
			String methodCall=objectName+".set"+methodName;
			try{
				client.execute(methodCall,v);
			}catch(Exception e2){
				e2.printStackTrace();
			}
		}
	}
}
