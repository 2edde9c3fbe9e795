package melnelin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries data from one stream to another.
 */
public class Conduit{
    /**
     * Copies the input stream to the output stream until the input ends.
     * @param in the stream to read from
     * @param out the stream to write to
     */
	public static void pump(InputStream in,OutputStream out)throws IOException{
		byte[] buffer=new byte[4096];
		int amount;
		while((amount=in.read(buffer))!=-1)
			out.write(buffer,0,amount);
	}
}
