package com.pelnerel.jazz3d3;

/**
 * Multi-texture render mode that combines two base textures (banks 1 and 2) per pixel. Supports an overlay mode and a mix mode with
 * an adjustable mix weight. Uses nearest-neighbor or bilinear sampling depending on the {@link World#bilinear} setting.
 *
 * @see RenderMultiTextured#setMode(int)
 * @see RenderMultiTextured#setMixAmount(double)
 */
public class RenderMultiTextured extends RenderTexturedHQ {
    /** Mode constant: the second texture is laid over the first where it differs from its key value. */
    public static final int ADD = 0;
    /** Mode constant: the two texture samples are mixed by the mix amount. */
    public static final int MIX = 1;
    /** Texel buffer of the second texture. */
    int[] texels;
    /// Blending weight for the first texture.
    int weightA;
    /** Shift converting the u coordinate to a texel column of the second texture. */
    int shiftX;
    /// Shift converting the v coordinate to a texel row of the second texture.
    int shiftY;
    /// Size of the second texture derived from its log2 height.
    int heightB;
    /** Blending weight for the second texture. */
    int weightB;
    /// Key value of the second texture.
    int transparentColourB;
    /// Top-left texel of the last bilinear sample from the second texture.
    int cachedA;
    /// Size of the second texture derived from its log2 width.
    int widthB;
    /// Largest texel column used for bilinear sampling.
    int maxX;
    /// Largest texel row used for bilinear sampling.
    int heightMask;
    /// Row shift of the second texture.
    int log2Width;
    /** Blend mode: ADD or MIX. */
    int mode;
    /** Mix blending amount (0.0 to 1.0). */
    double mixAmount;
    /// Textures added to the second bank.
    Texture[] textures = new Texture[1];
    /// Number of textures added to the second bank.
    int textureCount;
    /// Index of the active second-bank texture.
    int textureBank2;

    public Render cloneRenderer() {
        RenderMultiTextured renderer;
        // Only the drawing and blend modes carry over. The clone keeps the constructor weights,
        // which use all of the first texture, and its own second bank.
        renderer = new RenderMultiTextured();
        renderer.setDrawingMode(drawingMode);
        renderer.setMode(mode);
        return renderer;
    }

    /*
     * Bilinearly samples the second texture at fixed-point coordinates (xi, yi). The top-left texel is kept in cachedA.
     */
    final int sampleBilinear(int xi, int yi, int[] texels) {
        int rawX, rawY, cappedX, cappedY, x, y;

        // maxX and heightMask are two below the sizes, so clamping to them keeps the +1 neighbours
        // inside the texture. Example: widthB 256 gives maxX 254, so x + 1 is at most 255.
        rawX = xi >> shiftX;
        rawY = yi >> shiftY;
        cappedX = (rawX > maxX) ? maxX : (rawX);
        cappedY = (rawY > heightMask) ? heightMask : (rawY);
        x = (cappedX < 0) ? 0 : (cappedX);
        y = (cappedY < 0) ? 0 : (cappedY);

        float fractionX, fractionY, area1, area2, area3, area4;
        int part1, part2, part3, part4;
        // The fraction comes from the bits below the texel shift, moved up to 16 bits; dividing by
        // 0xFFFF maps 0xFFFF to 1.0.
        fractionX = ((xi << (16 - shiftX)) & 0xFFFF) * (1.0F / 0xFFFF);
        fractionY = ((yi << (16 - shiftY)) & 0xFFFF) * (1.0F / 0xFFFF);

        area1 = (1.0F - fractionX) * (1.0F - fractionY);
        area2 = (1.0F - fractionX) * fractionY;
        area3 = fractionX * (1.0F - fractionY);
        area4 = fractionX * fractionY;

        cachedA = texels[(y % heightB << log2Width) + (x % widthB)];
        int texelRight, texelBelow, texelBelowRight;

        texelBelow = texels[((y + 1) % heightB << log2Width) + (x % widthB)];
        texelRight = texels[(y % heightB << log2Width) + ((x + 1) % widthB)];
        texelBelowRight = texels[((y + 1) % heightB << log2Width) + ((x + 1) % widthB)];

        int weight1, weight2, weight3, weight4;
        // The four weights add up to about 65536; truncation can leave the sum slightly under.
        weight1 = (int) (area1 * 65536.0F);
        weight2 = (int) (area2 * 65536.0F);
        weight3 = (int) (area3 * 65536.0F);
        weight4 = (int) (area4 * 65536.0F);

        // Each channel is scaled in place: red 255 times weight 65536 is 0xFF0000. The green
        // product can pass the sign bit, but the arithmetic shift followed by the 0xFF00 mask
        // still yields the right byte.
        part1 = (cachedA >> 16) * weight1 & RED_MASK | (cachedA & GREEN_MASK) * weight1 >> 16 & GREEN_MASK |
                (cachedA & 0xFF) * weight1 >> 16;
        part2 = (texelBelow >> 16) * weight2 & RED_MASK | (texelBelow & GREEN_MASK) * weight2 >> 16 & GREEN_MASK |
                (texelBelow & 0xFF) * weight2 >> 16;
        part3 = (texelRight >> 16) * weight3 & RED_MASK | (texelRight & GREEN_MASK) * weight3 >> 16 & GREEN_MASK |
                (texelRight & 0xFF) * weight3 >> 16;
        part4 = (texelBelowRight >> 16) * weight4 & RED_MASK | (texelBelowRight & GREEN_MASK) * weight4 >> 16 & GREEN_MASK |
                (texelBelowRight & 0xFF) * weight4 >> 16;
        // The weights total at most 65536, so each channel of the sum stays within its byte and
        // the parts add without carries.
        return part1 + part2 + part3 + part4;
    }

    final int sampleTex() {
        texel = sampleMulti();
        // -1 from sampleMulti means both banks hit their key values; it is passed on unchanged.
        if (texel == -1) {
            return -1;
        }
        if (envMapping) {
            envPixel = texelData[((int) auxU << super.envShiftX) + (int) auxV];
            envRed = ((envPixel & RED_MASK) >> 8) * reflectivityScale + envAddRed & RED_MASK;
            envGreen = ((envPixel & GREEN_MASK) * reflectivityScale >> 8) + envAddGreen & GREEN_MASK;
            envBlue = ((envPixel & BYTE_MAX) * reflectivityScale >> 8) + envAddBlue & BYTE_MAX;
            // Halving each operand before adding averages the two colors without carrying past bit
            // 23. Two halves of at most 0x7F8000 sum to at most 0xFF0000.
            red = (((texel & RED_MASK) >> 1) + (envRed >> 1) >> 8) * lightRed;
            green = ((texel & GREEN_MASK) + envGreen >> 1) * lightGreen >> 8;
            blue = ((texel & 0xff) + envBlue >> 1) * lightBlue >> 8;
        } else {
            red = ((texel & RED_MASK) >> 8) * lightRed;
            green = ((texel & GREEN_MASK) * lightGreen) >> 8;
            blue = ((texel & 0xff) * lightBlue) >> 8;
        }
        if (transparent) {
            existingPixel = pixelBuffer[pixelOffset];

            // Mix in the color already at this pixel of pixelBuffer, the frame buffer: transparencyAlpha
            // of it, opacity of the shaded color.

            red = (((existingPixel & RED_MASK) >> 8) * transparencyAlpha) + ((red * (opacity)) >> 8);
            green = (((existingPixel & GREEN_MASK) * transparencyAlpha) >> 8) + ((green * (opacity)) >> 8);
            blue = (((existingPixel & BYTE_MAX) * transparencyAlpha) >> 8) + ((blue * (opacity)) >> 8);
        }
        return (red & RED_MASK) | (green & GREEN_MASK) | blue;

    }

    final int sampleTexShaded() {
        texel = sampleMulti();
        if (texel == -1) {
            return -1;
        }
        if (envMapping) {
            envPixel = texelData[((int) auxU << super.envShiftX) + (int) auxV];
            envRed = ((envPixel & RED_MASK) >> 8) * reflectivityScale + envAddRed;
            envGreen = ((envPixel & GREEN_MASK) * reflectivityScale >> 8) + envAddGreen;
            envBlue = ((envPixel & BYTE_MAX) * reflectivityScale >> 8) + envAddBlue;
            red = ((texel & RED_MASK) >> 1) + (envRed >> 1) >> 8;
            green = (texel & GREEN_MASK) + envGreen >> 1;
            blue = (texel & 0xff) + envBlue >> 1;
            red *= (spanRed >> 16);
            green *= (spanGreen >> 16);
            blue *= (spanBlue >> 16);
            green = green >> 8;
            blue = blue >> 8;
        } else {
            red = ((texel >> 16) * (spanRed >> 8));
            green = (((texel & GREEN_MASK) >> 8) * (spanGreen >> 16));
            blue = (((texel & BYTE_MAX) * (spanBlue >> 16)) >> 8);
        }
        if (transparent) {
            existingPixel = pixelBuffer[pixelOffset];

            // Mix in the color already at this pixel of pixelBuffer, the frame buffer: transparencyAlpha
            // of it, opacity of the shaded color.

            red = (((existingPixel & RED_MASK) >> 8) * transparencyAlpha) + (((red >> 8) * (opacity)));
            green = (((existingPixel & GREEN_MASK) * transparencyAlpha) >> 8) + ((green * (opacity)) >> 8);
            blue = (((existingPixel & BYTE_MAX) * transparencyAlpha) >> 8) + ((blue * (opacity)) >> 8);
        }
        return (red & RED_MASK) | (green & GREEN_MASK) | blue;
    }

    final int sampleTexRaw() {
        texel = sampleMulti();
        if (texel == -1) {
            return -1;
        }
        if (envMapping) {
            envPixel = texelData[((int) auxU << super.envShiftX) + (int) auxV];
            red = ((texel & RED_MASK) >> 1) + ((envPixel & RED_MASK) >> 1);
            green = ((texel & GREEN_MASK) + (envPixel & GREEN_MASK)) >> 1;
            blue = ((texel & BYTE_MAX) + (envPixel & BYTE_MAX)) >> 1;
            texel = (red & RED_MASK) | (green & GREEN_MASK) | blue;
        } else {
            red = texel & RED_MASK;
            green = texel & GREEN_MASK;
            blue = texel & BYTE_MAX;
        }
        if (transparent) {
            existingPixel = pixelBuffer[pixelOffset];
            envRed = (((existingPixel & RED_MASK) >> 8) * transparencyAlpha) + ((red * (opacity)) >> 8);
            envGreen = (((existingPixel & GREEN_MASK) * transparencyAlpha) >> 8) + ((green * (opacity)) >> 8);
            envBlue = (((existingPixel & BYTE_MAX) * transparencyAlpha) >> 8) + ((blue * (opacity)) >> 8);
            texel = (envRed & RED_MASK) | (envGreen & GREEN_MASK) | envBlue;
        }
        return texel;
    }

    /*
     * Samples both texture banks and combines them according to the mode. Returns -1 when both samples match their key values.
     */
    final int sampleMulti() {

        int sampleA = (World.bilinear) ? (sampleBilinear(texU, texV, super.texels, texShiftU, texRowShift, texShiftV))
                : (super.texels[((texV >> texShiftV) % texHeight << texRowShift) + (texU >> texShiftU) % texWidth]);
        // This call updates cachedA, so the key comparison below must follow both samples.
        int texelB = (World.bilinear) ? (sampleBilinear(texU, texV, texels))
                : (texels[((texV >> shiftY) % heightB << log2Width) + (texU >> shiftX) % widthB]);

        // With bilinear sampling the cached top-left texels are compared instead of the interpolated samples.

        if ((transparentColour == ((World.bilinear) ? (cachedSample) : (sampleA))) && (transparentColourB == ((World.bilinear) ? (cachedA) : (texelB)))) {
            return -1;
        } else {
            // ADD shows the second texture except where it equals its key, where the first shows
            // through. With World.bilinear, the unfiltered top-left texels are returned, not the
            // bilinear results.
            if (mode == ADD) {
                if (World.bilinear) {
                    return (cachedA == transparentColourB) ? (cachedSample) : (cachedA);
                } else {
                    return (texelB == transparentColourB) ? (sampleA) : (texelB);
                }
            }
        }
        // MIX weights the two samples by weightA and weightB, which total 65536. It also runs when
        // only one bank hits its key. Example: mix 0.25 gives weightA 49152 and weightB 16384; red
        // values 200 and 100 give 200*49152 + 100*16384 = 175*65536, so red is 175.
        return (((sampleA >> 16) * (weightA)) + ((texelB >> 16) * (weightB))) & RED_MASK |
                (((sampleA & GREEN_MASK) * (weightA)) + ((texelB & GREEN_MASK) * (weightB))) >> 16 & GREEN_MASK |
                (((sampleA & 0xff) * (weightA)) + (
                        (texelB & 0xff) *
                                (weightB))) >> 16 & 0xff;
    }

    final void selectTexture() {

        // first setup the data for the first texture.

        super.selectTexture();

        //
        // then setup for the second texture.
        //

        this.texels = (twoTextures) ? (textures[currentFace.textureIndex].pixels) : (textures[this.textureBank2].pixels);
        // The key value comes from the same texture as the texels. In two-texture mode that is the
        // shape's own texture index into this class's textures; otherwise it is the selected
        // textureBank2.
        this.transparentColourB = (twoTextures) ? (textures[currentFace.textureIndex].transparentColour) : (textures[this.textureBank2].transparentColour);
        // textureBits holds the width exponent here and is overwritten with the height exponent
        // further down, so the width fields must be set first. Example: log2 width 8 gives shiftX
        // 12, widthB 256 and maxX 254.
        this.textureBits = (twoTextures) ? (textures[currentFace.textureIndex].widthShift) : (textures[this.textureBank2].widthShift);

        // modifier to produce x value from uv coordinates

        this.shiftX = 20 - textureBits;
        this.log2Width = textureBits;
        this.widthB = 1 << (textureBits);
        // Two below the size so bilinear sampling can still read column x + 1.
        this.maxX = widthB - 2;
        this.textureBits = (twoTextures) ? (textures[currentFace.textureIndex].heightShift) : (textures[this.textureBank2].heightShift);

        // modifier to produce y value from uv coordinates

        this.shiftY = 20 - textureBits;
        this.heightB = 1 << (textureBits);
        this.heightMask = heightB - 2;
    }

    public RenderMultiTextured() {
        // Defaults match a 256x256 second texture. weightA 65536 with weightB 0 means MIX shows
        // only the first texture until setMixAmount is called.
        this.shiftX = 16;
        this.log2Width = 8;
        this.shiftY = 8;
        this.maxX = 254;
        this.heightMask = 254;
        this.widthB = 256;
        this.heightB = 256;
        this.transparentColourB = -1;
        this.cachedA = -1;
        this.weightA = 65536;
    }

    /* number between 0 and 1 determining the amount of the second texture to use when rendering.
     * the amount of the first texture used is automatically (1-alpha).
     */

    public final void setMixAmount(double alpha) {
        // Clamped to 0..1, so weightA + weightB is always 65536. Example: 0.25 gives weightB 16384
        // and weightA 49152.
        mixAmount = (alpha > 1) ? (1) : ((alpha < 0) ? (0) : (alpha));
        this.weightB = (int) (mixAmount * 65536.0);
        this.weightA = 65536 - weightB;
    }

    public final void setMode(int mode) {
        // Out-of-range values clamp: 5 becomes MIX and -3 becomes ADD.
        this.mode = (mode > 1) ? (1) : ((mode < 0) ? (0) : (mode));
    }

    /* selects the active texture of the first bank
     */

    public final void setTextureBank1(int texture_map) {
        textureIndex = texture_map;
    }

    public final int setTextureBank1(Texture texture_to_set) {
        return setTexture(texture_to_set);
    }

    public final int setTextureBank2(Texture tex) {
        // textureCount++ passes the old count, so the first texture goes to index 0 and the call
        // returns 0. The returned value is always the new texture's index.
        textures = appendTexture(tex, textures, textureCount++);
        return textureCount - 1;
    }

    public final void setTextureBank2(int texture_map) {
        textureBank2 = texture_map;
    }
}
