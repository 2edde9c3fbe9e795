package com.pelnerel.jazz3d3;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.PixelGrabber;
import java.io.IOException;

/**
 * TextureLoader for loading images as textures.
 */
public class TextureLoader
{
    /**
     * Default constructor
     */
    private TextureLoader()
    {
    }

    /**
     * Load a new image as a texture
     * @param image the image to load as a texture
     * @return a reference to the loaded texture
     */
    public final static Texture loadImage(Image image)
    {
        // Defaults to a 256x256 texture, whatever the size of the source image.
        return loadImage(image, Texture.MEDIUM, Texture.MEDIUM);
    }

    /**
     * Load a new image as a texture
     * @param location the URL to load
     * @return a reference to the loaded texture
     */
    public final static Texture loadImage(String location)
    {
        return loadImage(location, Texture.MEDIUM, Texture.MEDIUM);
    }

    /**
     * Load a new image as a texture
     * @param location the URL to load
     * @param size the target resolution for the texture. For best performance, use a square
     * power of two size such as 256x256.
     * @return a reference to the loaded texture
     */
    public final static Texture loadImage(String location, int size)
    {
        return loadImage(location, size, size);
    }

    /**
     * Load a new image as a texture
     * @param location the URL to load
     * @param targetWidth the target width for the texture. For best performance, use a power of two
     * dimension for the width.
     * @param targetHeight the target height for the texture. For best performance, use a power of two
     * dimension for the height.
     * @return a reference to the loaded texture, or null if the location cannot be read
     */
    public final static Texture loadImage(String location, int targetWidth, int targetHeight)
    {
        Image image = null;

        try
        {
            image = (Image) World.getImageResourceLoader().loadResource(location);
        }
        catch (IOException e)
        {
            // The trace is printed and null is returned: there is no image to make a texture of.
            e.printStackTrace();
            return null;
        }

        return loadImage(image, targetWidth, targetHeight);
    }

    /**
     * Load a new image as a texture
     * @param image the image to load
     * @param size the target resolution for the texture. For best performance, use a square
     * power of two size such as 256x256.
     * @return a reference to the loaded texture
     */
    public final static Texture loadImage(Image image, int size)
    {
        return loadImage(image, size, size);
    }

    /**
     * Load a new image as a texture
     * @param image the image to load
     * @param targetWidth the target width for the texture. For best performance, use a power of two
     * dimension for the width.
     * @param targetHeight the target height for the texture. For best performance, use a power of two
     * dimension for the height.
     * @return a reference to the loaded texture
     */
    public final static Texture loadImage(Image image, int targetWidth, int targetHeight)
    {
        // The Canvas is only there because MediaTracker needs a Component, and it is never shown.
        Canvas canvas = new Canvas();
        MediaTracker mediaTracker = new MediaTracker(canvas);

        mediaTracker.addImage(image, 0);

        try
        {
            // Blocks until image 0 finishes loading, aborts or errors. If interrupted, the trace
            // is printed and the pixels are read anyway.
            mediaTracker.waitForID(0);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        int width = image.getWidth(null);
        int height = image.getHeight(null);
        // The source is row-major with stride width, so pixel (x, y) is at y * width + x.
        int pixels[] = new int[width * height];
        PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);

        try
        {
            // The timeout is in milliseconds: 100,000,000 ms is about 27.8 hours.
            pixelGrabber.grabPixels(100000000L);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        for (int index = 0; index < pixels.length; index++)
        {
            int pixel = pixels[index];

            // Every value except 0x00FFFFFF gets 0x01000000 added, which lands in the top byte and
            // can overflow. For example, 0xFF112233 becomes 0x00112233 and 0x00112233 becomes
            // 0x01112233.
            if (pixel != 16777215)
            {
                pixel += 16777216;
            }

            pixels[index] = pixel;
        }

        Texture texture = new Texture(targetWidth, targetHeight);

        // Writes exactly targetWidth * targetHeight entries into texture.pixels.
        resample(pixels, width, height, texture.pixels, targetWidth, targetHeight);

        for (int index = 0; index < texture.pixels.length; index++)
        {
            // Leaves textureArray holding the same resampled values, so it must be at least as long
            // as pixels.
            texture.textureArray[index] = texture.pixels[index];
        }

        return texture;
    }

    /**
     * Utility method for resampling a pixel array to a new size.
     * @param src the source pixel array
     * @param sw the source width
     * @param sh the source height
     * @param dst the destination pixel array
     * @param dw the destination width
     * @param dh the destination height
     */
    final static void resample(
            int[] src, int sw, int sh, int[] dst, int dw, int dh)
    {
        // Nearest-neighbour scaling: destination (x, y) reads source (floor(x * sw / dw), floor(y
        // * sh / dh)). For sw = 512 and dw = 256, xUnit is 2.0 and destination column 3 reads
        // source column 6; upscaling repeats source pixels.
        double xUnit = (double) sw / dw;
        double yUnit = (double) sh / dh;
        double srcY = 0;
        int srcRow = 0;
        int dstRow = 0;

        for (int y = 0; y < dh; y++)
        {
            srcY = yUnit * y;
            // The cast binds before the multiply, so the row number is truncated first and then
            // scaled to an offset.
            srcRow = (int) srcY * sw;

            double srcX = 0;

            for (int x = 0; x < dw; x++)
            {
                dst[x + dstRow] = src[(int) srcX + srcRow];
                srcX += xUnit;
            }

            dstRow += dw;
        }
    }
}
