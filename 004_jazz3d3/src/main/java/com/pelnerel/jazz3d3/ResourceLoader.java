package com.pelnerel.jazz3d3;

import java.io.IOException;

/**
 * Loads a named resource: a model, a font or an image.
 *
 * @see World#setModelResourceLoader
 */
public interface ResourceLoader
{
    /**
     * Load the resource with this name
     * @param name a URL, or a path relative to the code base
     * @return the loaded resource
     */
    Object loadResource(String name) throws IOException;
}
