package com.pelnerel.jazz3d3;

/**
 * A texture is essentially a special-purpose int array of pixels with a width and a height,
 * which should be one of the size constants of this class.
 * The default size for a texture is 256x256 pixels.
 *
 * @see TextureLoader
 */
public class Texture {
    int[] pixels;

    int width, height;

    /**
     * The shifts default to 8, matching the 256-pixel default size (2^8 = 256).
     */
    int widthShift = 8, heightShift = 8;

    /** The colour that is skipped when this texture is layered onto another. */
    int transparentColour = -1;
    int redMask = 0xFF0000, greenMask = 0xFF00, blueMask = 0xFF;

    /** Standard size of texture image for a Texture. */
    public static final int MEDIUM = 256;
    /** Standard size of texture image for a Texture. */
    public static final int SMALL = 128;
    /** Standard size of texture image for a Texture. */
    public static final int LARGE = 512;
    /** Standard size of texture image for a Texture. */
    public static final int VSMALL = 64;
    /** Standard size of texture image for a Texture. */
    public static final int VLARGE = 1024;

    
    /**
      * Copies every pixel of <i>layer</i> other than its transparent colour onto this texture.
      * The size of <i>layer</i> must be equal to the size of this texture, otherwise nothing happens.
      * @param layer the transparent texture layer to apply to this texture
     */
    public final void addTextureLayer(Texture layer) {
        // Both sizes must match exactly; otherwise the call returns with this texture unchanged.
        if (layer.width != this.width) return;
        if (layer.height != this.height) return;
        
        // Both arrays are walked by one flat index from 0 to width * height - 1. The nested loops
        // only count entries, so the order of pixels within the arrays is kept.
        int point, count = -1;
        for (int xC = 0; xC < this.width; xC++)
            for (int yC = 0; yC < this.height; yC++) {
                point = layer.pixels[++count];
                if (point != layer.transparentColour)
                    pixels[count] = point;
            }
        
    }

    /** Returns the height field of the texture. */
    public final int getHeight() { return height; }

    /** Returns the int array containing the pixels field of the texture. */
    public final int[] getTextureArray() { return pixels; }

    /** Returns the transparent colour of the Texture. */
    public final int getTransparentColour() { return transparentColour; }

    /** Returns the width field of the texture. */
    public final int getWidth() { return width; }

    /**
      * Blends every pixel of <i>layer</i> other than its transparent colour into this texture.
      * The size of <i>layer</i> must be equal to the size of this texture, otherwise nothing happens.
      * @param layer the transparent texture layer to mix into this texture
      * @param opacity the share of this texture's colour, between 0.0 and 1.0; other values are ignored
     */
    public final void mixTextureLayer(Texture layer, double opacity) {
        if (opacity < 0 || opacity > 1) return;
        if (layer.width != this.width) return;
        if (layer.height != this.height) return;
        
        int point, count = -1;
        int redMain, greenMain, blueMain, redLayer, greenLayer, blueLayer;
        // opacity weights this texture's pixel and mix = 1 - opacity weights the layer's. With
        // opacity 0.25, a component of 200 here and 100 in the layer gives 50 + 75 = 125.
        double mix = 1.0 - opacity;
        for (int xC = 0; xC < this.width; xC++)
            for (int yC = 0; yC < this.height; yC++) {
                point = layer.pixels[++count];
                if (point != layer.transparentColour) {
                    point = pixels[count];
                    redMain = (int) ((point >> 16) * opacity);
                    greenMain = (int) (((point&greenMask)>>8) * opacity);
                    blueMain = (int) ((point&blueMask) * opacity);

                    point = layer.pixels[count];
                    redLayer = (int) ((point >> 16) * mix);
                    greenLayer = (int) (((point&greenMask)>>8) * mix);
                    blueLayer = (int) ((point&blueMask) * mix);
                    
                    pixels[count] = (redMain + redLayer) << 16 | (greenMain + greenLayer) << 8 | (blueMain + blueLayer);
                }
            }
        
    }

    /** Sets the texture image of the Texture. */
    public final void setTextureArray(int[] pixels) { this.pixels = pixels; }

    /** Sets the transparent colour of the Texture. */
    public final void setTransparentColour(int r, int g, int b) {
        // Packs as 0x00RRGGBB with a zero top byte, the form TextureLoader leaves opaque pixels
        // in. The components are not masked, so a value above 255 spills into the next byte up.
        transparentColour = r << 16 | g << 8 | b;
    }

    /** Sets the transparent colour of the Texture. */
    public final void setTransparentColour(int tC) { transparentColour = tC; }

    /** Constructor - defaults to a blank 256x256 texture image array. */
    public Texture() { this(MEDIUM); }

    /** Constructor specifying the required size of the texture.
     * @param  size  the width and height of the resulting texture
     */
    public Texture(int size) { this(size, size); }

    /** Constructor specifying the required size of the texture.
     * @param  width    the width of resulting texture
     * @param  height   the height of resulting texture
     */
    public Texture(int width, int height) {
        if (width == VLARGE && width == LARGE && width == MEDIUM && width == SMALL && width == VSMALL &&
              height == VLARGE && height == LARGE && height == MEDIUM && height == SMALL && height == VSMALL) {
          pixels = new int[256*256];
          this.width = 256;
          this.height = 256;
        } else {
            pixels = new int[width*height];
            this.height = height;
            this.width = width;

        }

        // The shifts are log2 of the standard sizes, so 512 gives 9. Any other size falls back to
        // 8, even though its width or height is then not 256.
        switch (width) {
          case VSMALL: widthShift = 6; break;
          case SMALL: widthShift = 7; break;
          case MEDIUM: widthShift = 8; break;
          case LARGE : widthShift = 9; break;
          case VLARGE : widthShift = 10; break;
          default: widthShift = 8; break;
        }

        switch (height) {
          case VSMALL: heightShift = 6; break;
          case SMALL: heightShift = 7; break;
          case MEDIUM: heightShift = 8; break;
          case LARGE : heightShift = 9; break;
          case VLARGE : heightShift = 10; break;
          default: heightShift = 8; break;
        }
    }
}
