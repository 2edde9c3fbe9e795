package melnelin;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * A module that Melnelin loads and whose output it streams over HTTP.
 */
public interface Module{
    /**
     * @return the stream of the module's output
     */
	public InputStream getInputStream();

    /**
     * @return the headers to send before the module's output
     */
	public Hashtable getHeaders();
}
