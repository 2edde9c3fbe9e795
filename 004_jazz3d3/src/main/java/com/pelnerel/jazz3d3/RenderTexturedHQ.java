/*
 * Draws textured faces with optional bilinear filtering, a colour-key cut-out, mixing with an
 * environment-map texture and blending over pixels already in the buffer. The setters store
 * reflectivity, transparency and the chosen environment texture in fields. render turns
 * transparency into 256ths before handing off to the superclass, and selectTexture loads the key
 * colour and environment-map parameters. The three samplers (unshaded, span-shaded, and lit by
 * lightRed/Green/Blue) share that state and take the same steps: fetch the texel, return -1 on the
 * key colour, average in the environment pixel, then blend with pixelBuffer at pixelOffset.
 */
package com.pelnerel.jazz3d3;

public class RenderTexturedHQ extends RenderTextured {

	/**
	 * Only the drawing mode carries over, so the copy starts with default reflectivity,
	 * transparency and environment-map settings.
	 */
	public Render cloneRenderer() {
		Render r = new RenderTexturedHQ();
		r.setDrawingMode(drawingMode);
		return r;
	}

	/**
	 * Per-pixel scratch values; cachedSample is the top-left texel from the last bilinear lookup
	 * and is what the key-colour test compares when filtering is on.
	 */
	int envPixel, existingPixel, transparentColour, cachedSample;

	boolean envMapping = false;
	int envShiftX, envShiftY;
	int envMapCount;
	/**
	 * The envAdd values are set once per texture in selectTexture; envRed, envGreen and envBlue
	 * are per-pixel scratch.
	 */
	int envAddRed, envRed;
	int envAddGreen, envGreen;
	int envAddBlue, envBlue;
	double reflectivity = 1;
	/**
	 * Kept equal to reflectivity × 256 by setReflectivity, so 0.5 gives 128.
	 */
	int reflectivityScale = 256;

	/**
	 * Holds a whole percentage from 0 to 100, truncated in setTransparency.
	 */
	double transparency;
	boolean transparent = false;
	/**
	 * Both are in 256ths and are set in render. For example, transparency 25 gives opacity 192 and
	 * transparencyAlpha 64.
	 */
	int opacity, transparencyAlpha;

	void selectTexture() {

		// transparentColour is taken per face from the texture of currentFace.textureIndex when
		// useFaceTexture is set, and from the selected texture otherwise.
		transparentColour = (useFaceTexture) ? textures[currentFace.textureIndex].transparentColour : textures[textureIndex].transparentColour;
		super.selectTexture();

		if (this.envMapping) {
			// These hold the (1 - reflectivity) share of each channel scale, already at its bit
			// position. For example, lightGreen 200 with reflectivity 0.75 gives (200 << 8) * 0.25
			// = 12800.
			envAddRed = (int) ((lightRed << 16) * (1 - reflectivity));
			envAddGreen = (int) ((lightGreen << 8) * (1 - reflectivity));
			envAddBlue = (int) (lightBlue * (1 - reflectivity));
			// The environment texture's pixels replace texelData, and its shifts are saved here,
			// so this must run after any change to activeTexture or envMapping.
			texelData = ((Render) this).textures[activeTexture].pixels;
			envShiftX = ((Render) this).textures[activeTexture].widthShift;
			// Half the environment width minus one; a width shift of 8 gives 127.
			auxScaleU = (1 << (envShiftX - 1)) - 1;
			envShiftY = ((Render) this).textures[activeTexture].heightShift;
			auxScaleV = (1 << (envShiftY - 1)) - 1;
		}

	}

	final void render(Object3d object, int[] pixels, double[] depths, Light[] lights, boolean checkBounds) {
		if (transparent) {
			// These are only read when transparent is true, so skipping them otherwise is
			// harmless.
			opacity = (int) (((100 - transparency) / 100) * 256);
			transparencyAlpha = (int) ((transparency / 100) * 256);
		}
		super.render(object, pixels, depths, lights, checkBounds);
	}

	int sampleTexRaw() {

		// Without filtering, the texel coordinates wrap by width and height through the modulo.
		texel = (World.bilinear) ? sampleBilinear(texU, texV, texels, texShiftU, texRowShift, texShiftV)
				: texels[(((texV >> texShiftV) % texHeight) << texRowShift) + (texU >> texShiftU) % texWidth];

		// A -1 result means the sample matches the texture's transparentColour value. With bilinear
		// filtering the test uses the unfiltered top-left texel (cachedSample), not the filtered
		// colour.
		if (transparentColour == ((World.bilinear) ? cachedSample : texel)) {
			return -1;
		}
		if (envMapping) {
			// auxU selects the row, which is shifted by envShiftX, and auxV selects the column.
			envPixel = texelData[((int) auxU << envShiftX) + (int) auxV];

			// Red is halved before the add so the sum stays inside the red byte; green and blue
			// are summed first and halved after. For example, green 0x80 and 0x40 give (0x8000 +
			// 0x4000) >> 1 = 0x6000.
			red = (texel & 0x00FF0000) >> 1;
			red += (envPixel & 0x00FF0000) >> 1;
			green = ((texel & 0x0000FF00));
			green += (envPixel & 0x0000FF00);
			green >>= 1;
			blue = ((texel & 0x000000FF));
			blue += ((envPixel & 0x000000FF));
			blue >>= 1;
			texel = (red & 0x00FF0000) | (green & 0x0000FF00) | (blue);
		} else {
			red = texel & 0x00FF0000;
			green = texel & 0x0000FF00;
			blue = texel & 0x000000FF;
		}
		if (transparent) {
			existingPixel = pixelBuffer[pixelOffset];

			// Each channel becomes old × transparencyAlpha / 256 plus new × opacity / 256. For
			// example, old red 200 and new red 100 at transparency 25 give 50 + 75 = 125.
			envRed = ((existingPixel & 0x00FF0000) >> 8) * transparencyAlpha;
			envRed += (red * opacity) >> 8;

			envGreen = ((existingPixel & 0x0000FF00) * transparencyAlpha) >> 8;
			envGreen += (green * opacity) >> 8;

			envBlue = ((existingPixel & 0x000000FF) * transparencyAlpha) >> 8;
			envBlue += (blue * opacity) >> 8;

			texel = (envRed & 0x00FF0000) | (envGreen & 0x0000FF00) | (envBlue);
		}
		return texel;
	}

	int sampleTexShaded() {

		texel = (World.bilinear) ? sampleBilinear(texU, texV, texels, texShiftU, texRowShift, texShiftV)
				: texels[(((texV >> texShiftV) % texHeight) << texRowShift) + (texU >> texShiftU) % texWidth];

		if (transparentColour == ((World.bilinear) ? cachedSample : texel)) {
			return -1;
		}
		if (envMapping) {
			envPixel = texelData[((int) auxU << envShiftX) + (int) auxV];

			// The environment colour is weighted by reflectivity and topped up with the (1 -
			// reflectivity) share of the light colour prepared in selectTexture.
			envRed = ((envPixel & 0x00FF0000) >> 8) * reflectivityScale + envAddRed;
			envGreen = ((envPixel & 0x0000FF00) * reflectivityScale >> 8) + envAddGreen;
			envBlue = ((envPixel & 0x000000FF) * reflectivityScale >> 8) + envAddBlue;

			red = (((texel & 0x00FF0000) >> 1) + (envRed >> 1)) >> 8;
			green = ((texel & 0x0000FF00) + envGreen) >> 1;
			blue = ((texel & 0x000000FF) + envBlue) >> 1;

			// Red was moved down 8 bits before this multiply and green and blue move down 8 after
			// it, so each channel ends as channel × (span >> 16) / 256 in its own byte.
			red *= spanRed >> 16;
			green *= spanGreen >> 16;
			blue *= spanBlue >> 16;
			green >>= 8;
			blue >>= 8;

		} else {
			// Same scaling without the environment map. Texel green 0x80 with a span integer part
			// of 128 gives 0x80 × 128 = 0x4000, which is 0x40 after the green mask.
			red = (texel >> 16) * (spanRed >> 8);
			green = ((texel & GREEN_MASK) >> 8) * (spanGreen >> 16);
			blue = (texel & 0x0000FF) * (spanBlue >> 16) >> 8;
		}
		if (transparent) {
			existingPixel = pixelBuffer[pixelOffset];
			red = ((existingPixel & 0x00FF0000) >> 8) * transparencyAlpha + (red >> 8) * opacity;
			green = (((existingPixel & 0x0000FF00) * transparencyAlpha) >> 8) + ((green * opacity) >> 8);
			blue = (((existingPixel & 0x000000FF) * transparencyAlpha) >> 8) + ((blue * opacity) >> 8);
		}
		return (red & 0x00FF0000) | (green & 0x0000FF00) | (blue);

	}

	// Bilinearly filtered texel lookup; the top-left texel is kept in cachedSample.
	final int sampleBilinear(int u, int v, int[] texels, int uShift, int rowShift, int vShift) {
		// A negative u or v gives a negative remainder, which the checks below clamp to 0.
		int x = (u >> uShift) % texWidth;
		int y = (v >> vShift) % texHeight;

		// 16.16

		if (x > texMaskU) {
			x = texMaskU;
		}

		if (y > texMaskV) {
			y = ((y > texMaskV) ? texMaskV : y);
		}

		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}

		// The bits of u and v below the texel shift are the position inside the texel; they are
		// moved up to 16 bits. INV_FIXED_ONE is about 1/65535, so a value of 65535 maps to 1.0.
		float a = (float) (((u << (16 - uShift)) & 65535)) * INV_FIXED_ONE;
		float b = (float) (((v << (16 - vShift)) & 65535)) * INV_FIXED_ONE;

		float na = 1 - a;
		float nb = 1 - b;

		cachedSample = texels[((y << rowShift) + (x))];

		int texelBelow = texels[(((y + 1) << rowShift) + (x))];
		int texelRight = texels[(((y) << rowShift) + (x + 1))];
		int texelBelowRight = texels[(((y + 1) << rowShift) + (x + 1))];

		// The four weights are in 16.16 and add up to about 65536. With a = b = 0.5 each weight is
		// 16384.
		int m1 = (int) (na * nb * 65536);
		int m2 = (int) (na * b * 65536);
		int m3 = (int) (a * nb * 65536);
		int m4 = (int) (a * b * 65536);

		// Each texel's channels are scaled by its weight inside their own byte and the four
		// results are added. Four texels of red 100 at weight 16384 each give 25, which sums to
		// 100.
		int result = ((((cachedSample >> 16) * m1) & RED_MASK) | ((((cachedSample & GREEN_MASK) * m1) >> 16) & GREEN_MASK) | (((cachedSample & 0x0000FF) * m1) >> 16))
				+ ((((texelBelow >> 16) * m2) & RED_MASK) | ((((texelBelow & GREEN_MASK) * m2) >> 16) & GREEN_MASK) | (((texelBelow & 0x0000FF) * m2) >> 16))
				+ ((((texelRight >> 16) * m3) & RED_MASK) | ((((texelRight & GREEN_MASK) * m3) >> 16) & GREEN_MASK) | (((texelRight & 0x0000FF) * m3) >> 16))
				+ ((((texelBelowRight >> 16) * m4) & RED_MASK) | ((((texelBelowRight & GREEN_MASK) * m4) >> 16) & GREEN_MASK) | (((texelBelowRight & 0x0000FF) * m4) >> 16));

		return result;
	}

	static final float INV_FIXED_ONE = 1.5259022e-05F;

	public RenderTexturedHQ() {
		// Both start at -1, the same value the samplers return for a keyed texel.
		transparentColour = cachedSample = -1;
	}

	int sampleTex() {

		texel = (World.bilinear) ? sampleBilinear(texU, texV, texels, texShiftU, texRowShift, texShiftV)
				: texels[(((texV >> texShiftV) % texHeight) << texRowShift) + (texU >> texShiftU) % texWidth];

		if (transparentColour == ((World.bilinear) ? cachedSample : texel)) {
			return -1;
		}
		if (envMapping) {
			envPixel = texelData[((int) auxU << envShiftX) + (int) auxV];

			envRed = (((envPixel & 0x00FF0000) >> 8)) * reflectivityScale + envAddRed;
			// Masking each channel keeps its reflectivity-plus-light sum from carrying into the
			// next byte before the average.
			envRed &= 0x00FF0000;
			envGreen = ((((envPixel & 0x0000FF00)) * reflectivityScale >> 8)) + envAddGreen;
			envGreen &= 0x0000FF00;
			envBlue = ((((envPixel & 0x000000FF)) * reflectivityScale >> 8)) + envAddBlue;
			envBlue &= 0x000000FF;

			red = (texel & 0x00FF0000) >> 1;
			red += (envRed & 0x00FF0000) >> 1;
			// red and this.red are the same field, so the average is moved down 8 bits and then
			// scaled by lightRed back into the red byte.
			this.red = (((red) >> 8));
			this.red *= lightRed;
			green = (texel & 0x0000FF00);
			green += (envGreen);
			green >>= 1;

			this.green = green * lightGreen >> 8;
			blue = (texel & 0x000000FF);
			blue += (envBlue);
			blue >>= 1;
			this.blue = (blue * lightBlue >> 8);

		} else {

			this.red = (((texel & 0x00FF0000) >> 8) * lightRed);
			this.green = ((texel & 0x0000FF00) * lightGreen) >> 8;
			this.blue = ((texel & 0x000000FF) * lightBlue) >> 8;

		}

		if (transparent) {

			existingPixel = pixelBuffer[pixelOffset];
			red = ((existingPixel & 0x00FF0000) >> 8) * transparencyAlpha + ((red * opacity) >> 8);
			green = (((existingPixel & 0x0000FF00) * transparencyAlpha) >> 8) + ((green * opacity) >> 8);
			blue = (((existingPixel & 0x000000FF) * transparencyAlpha) >> 8) + ((blue * opacity) >> 8);
		}

		return (this.red & 0x00FF0000) | (this.green & 0x0000FF00) | this.blue;
	}

	public final int setEnvironmentMap(Texture texture) {
		// The old count is the new slot, and that slot is returned.
		((Render) this).textures = appendTexture(texture, ((Render) this).textures, envMapCount++);
		return envMapCount - 1;
	}

	public final void setEnvironmentMap(int index) {
		// This takes effect at the next selectTexture, which reads this slot of textures as the
		// environment map. No range check is made here.
		activeTexture = index;
	}

	/**
	 * The samplers test this flag per pixel, but texelData and the shifts are only loaded in
	 * selectTexture.
	 */
	public final void setEnvMapping(boolean mapping) {
		this.envMapping = mapping;
	}

	public final void setReflectivity(double r) {
		// Values outside 0 to 1 are ignored and leave the previous reflectivity in place.
		if ((r < 0) || (r > 1)) {
			return;
		}
		reflectivity = r;
		reflectivityScale = (int) (reflectivity * 256);
	}

	public final void setTransparency(double t) {
		if ((t < 0) || (t > 1)) {
			return;
		}
		// A value of 0.255 is stored as 25, and anything below 0.01 truncates to 0, which turns
		// transparency back off.
		transparency = (int) (t * 100);
		transparent = true;
		if (transparency == 0) {
			this.transparent = false;
		}

	}

}
