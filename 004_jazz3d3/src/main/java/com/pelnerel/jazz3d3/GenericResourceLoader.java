package com.pelnerel.jazz3d3;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * A ResourceLoader that turns a name into a URL: against the applet's code base where there is an
 * applet, else against the working folder.
 */
public abstract class GenericResourceLoader implements ResourceLoader
{
    Applet applet;

    /**
     * Load the resource at the specified URL
     */
    public abstract Object loadResource(URL url) throws IOException;

    /**
     * Load the resource with this name
     */
    public Object loadResource(String name) throws IOException
    {
        URL base = (applet != null) ? applet.getCodeBase() : new File(".").toURI().toURL();

        return loadResource(new URL(base, name));
    }

    GenericResourceLoader()
    {
    }

    GenericResourceLoader(Applet applet)
    {
        this.applet = applet;
    }
}
