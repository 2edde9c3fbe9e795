package com.pelnerel.jazz3d3;

import java.applet.Applet;
import java.awt.Toolkit;
import java.net.URL;

/**
 * ImageResourceLoader for loading an image through the toolkit.
 */
public class ImageResourceLoader extends GenericResourceLoader
{
    Toolkit toolkit;

    /**
     * Load the image at the specified URL
     */
    public Object loadResource(URL url)
    {
        return toolkit.getImage(url);
    }

    ImageResourceLoader(Toolkit toolkit)
    {
        this.toolkit = toolkit;
    }

    ImageResourceLoader(Applet applet)
    {
        super(applet);
        toolkit = applet.getToolkit();
    }
}
