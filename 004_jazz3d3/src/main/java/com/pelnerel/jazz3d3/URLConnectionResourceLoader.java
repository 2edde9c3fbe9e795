package com.pelnerel.jazz3d3;

import java.applet.Applet;
import java.io.IOException;
import java.net.URL;

/**
 * URLConnectionResourceLoader for loading a resource by URL.
 */
public class URLConnectionResourceLoader extends GenericResourceLoader
{
    /**
     * Load a resource at the specified URL
     */
    public Object loadResource(URL url) throws IOException
    {
        try
        {
            // openConnection only creates the connection object; nothing is read until the caller
            // uses it.
            return url.openConnection();
        } catch (Exception exception)
        {
            // Any failure becomes a bare IOException, with no message and no cause kept.
            throw new IOException();
        }
    }

    /**
     * Default constructor for a URL Connection ResourceLoader
     */
    URLConnectionResourceLoader()
    {
    }

    /**
     * Constructor for a URL Connection ResourceLoader with a parent Applet reference
     */
    URLConnectionResourceLoader(Applet applet)
    {
        super(applet);
    }
}
