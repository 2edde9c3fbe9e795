package com.pelnerel.jazz3d3;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.PixelGrabber;
import java.io.IOException;

/**
 * A non-instantiable utility class that creates {@link Texture} objects from
 * Java Images. A static <tt>loadImage</tt> method is used.
 * Images are scaled to the requested texture size, 256x256 by default.
 * <p>
 * Usage for a scaled texture is:<br>
 * <pre>
 * texture = TextureLoader.loadImage(Image image, int someWidth, int someHeight);
 * </pre>
 *
 * @see Texture
*/

public class TextureLoader {

    /**
     * Loads an Image into a 256x256 Texture.
     * @param image the image to load
     * @return a texture holding a scaled copy of the image data
     */
    public final static Texture loadImage(Image image) {
        return loadImage(image, Texture.MEDIUM, Texture.MEDIUM);
    }

    /**
     * Loads the named image through the world's image resource loader into a 256x256 Texture.
     * @param name the name of the image resource
     * @return a texture holding a scaled copy of the image data
     */
    public final static Texture loadImage(String name) {
        return loadImage(name, Texture.MEDIUM, Texture.MEDIUM);
    }

    /**
     * Loads the named image through the world's image resource loader into a square Texture.
     * @param imageName the name of the image resource
     * @param dimension the width and height of the generated texture
     * @return a <i>dimension</i> by <i>dimension</i> texture.
     */
    public final static Texture loadImage(String imageName, int dimension) {
        return loadImage(imageName, dimension, dimension);
    }
 
    /**
     * Loads the named image through the world's image resource loader into a Texture.
     * @param imageName the name of the image resource
     * @param destWidth the width of the generated texture
     * @param destHeight the height of the generated texture
     * @return a <i>destWidth</i> by <i>destHeight</i> texture, or null if the image cannot be loaded.
     */
    public final static Texture loadImage(String imageName, int destWidth, int destHeight) {
        Image image = null;
        try {
            image = (Image)World.getImageResourceLoader().loadResource(imageName);
        } catch (IOException e) { e.printStackTrace(); return null; }
        return loadImage(image, destWidth, destHeight);
    }

    /**
     * Loads an Image into a square Texture.
     * @param image the image to load
     * @param dimension the width and height of the generated texture
     * @return a <i>dimension</i> by <i>dimension</i> texture.
     */
    public final static Texture loadImage(Image image, int dimension) {
        return loadImage(image, dimension, dimension);
    }

    /**
     * Loads an Image into a Texture, scaling it to the given size.
     * @param image the image to load
     * @param destWidth the width of the generated texture
     * @param destHeight the height of the generated texture
     * @return a <i>destWidth</i> by <i>destHeight</i> texture.
     */
    public final static Texture loadImage(Image image, int destWidth, int destHeight) {
        
        // The Canvas only serves as the component MediaTracker requires. Waiting for ID 0 lets the
        // image finish loading; until then getWidth and getHeight can return -1.
        Canvas canvas = new Canvas();
        MediaTracker mt = new MediaTracker(canvas);
        mt.addImage(image, 0);
        try {
            mt.waitForID(0);
        } catch (Exception e) { e.printStackTrace(); }
        
        int w = image.getWidth(null);
        int h = image.getHeight(null);

        int[] sourcePixels = new int[w*h];
        PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, sourcePixels, 0, w);
        try {
            // The timeout is in milliseconds.
            pg.grabPixels(100000000);
        } catch (Exception e) { e.printStackTrace(); }

        // set transparencies
        for (int count = 0; count < sourcePixels.length; count++)
            if (sourcePixels[count]!=16777215)
                sourcePixels[count] +=  16777216;

        // PixelGrabber yields default ARGB values. Adding 0x1000000 in the loop above raises the
        // top byte by one, so an opaque pixel (alpha 0xFF) wraps to alpha 0: 0xFF102030 becomes
        // 0x00102030. Only a pixel equal to 0x00FFFFFF is left as it is.
        Texture destTexture = new Texture(destWidth, destHeight);
        resample(sourcePixels, w, h,
                   destTexture.pixels, destWidth, destHeight);

        
        sourcePixels = null;
        
        System.gc();
        
        return destTexture;
    }
  
    /**
     * Resamples an existing image to the given texture's dimensions.
     */
    static final void resample(
          int srcSurface[], int srcWidth, int srcHeight,
          int destSurface[], int destWidth, int destHeight)
    {
        double xStrideSource;
        double yStrideSource;
        double xSource;
        int ySource;

        xSource = 0;
        ySource = 0;

        // Determine stride across the source image bitmap
        xStrideSource = ((double) srcWidth) / ((double) destWidth);
        yStrideSource = ((double) srcHeight) / ((double) destHeight);

        int sourceRow;
        int target = 0;
        
        for (int y=0; y < destHeight; y++) {
          // The highest source row read is (int)((destHeight - 1) * srcHeight / destHeight), which
          // stays below srcHeight.
          sourceRow = ((int)(yStrideSource * y)) * srcWidth;
          // Scan across each row of the destinationTexture
          xSource = 0;
          for (int x=0; x < destWidth; x++) {
              destSurface[x+target] = srcSurface[(int)xSource+sourceRow];
            xSource+=xStrideSource;
          }
          target += destWidth;
        }
        
        
    }
    /**
     * The private constructor keeps the class from being instantiated; every loader is static.
     */
    private TextureLoader() {
        ;
    }
}
