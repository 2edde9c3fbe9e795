/*
 * Reads this module's control input from a local file. setInput opens the file named by a file URL
 * for the control input, and getInputStream hands that stream out.
 */
package ddr;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * DDR module reading its control input from a file URL.
 */
public class DDRServer implements DDR{
	InputStream in;

	public InputStream getInputStream(){
		return in;
	}

	public Hashtable getHeaders(){
		return new Hashtable();
	}

	public void setInput(String name,String uri)throws Exception{
		if(!name.equals("control"))return;
		URL url=new URL(uri);
		url.getProtocol();

		// Non-file URLs return here and leave any earlier stream in place.
		if(!url.getProtocol().equals("file"))return;

		String file=url.getPath();
		in=new FileInputStream(new File(file));
	}
}
