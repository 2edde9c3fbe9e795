package com.pelnerel.jazz3d3;

public class RenderTexturedHQ extends RenderTextured {

	public Render cloneRenderer() {
		Render r = new RenderTexturedHQ();
		r.setDrawingMode(drawingMode);
		return r;
	}

	int envPixel, envTexel, lastTexel, cachedSample;

	boolean envMapping = false;
	int envShiftX, envShiftY;
	int envAddRed, envRed;
	int envAddGreen, envGreen;
	int envAddBlue, envBlue;
	double reflectivity = 1;
	int reflectivityScale = 256;

	double transparency;
	boolean transparent = false;
	int opacity, transparencyAlpha;

	int blue, green, red;

	void setupSpan() {

		// lastTexel is taken per span from the state.lastTexel entry when altTable is set, and
		// from the current material otherwise.
		lastTexel = (altTable) ? materialTable[state.lastTexel].lastTexelValue : materialTable[currentIndex].lastTexelValue;
		super.setupSpan();

		if (this.envMapping) {
			// These hold the (1 - reflectivity) share of each channel scale, already at its bit
			// position. For example, greenScale 200 with reflectivity 0.75 gives (200 << 8) * 0.25
			// = 12800.
			envAddRed = (int) ((redScale << 16) * (1 - reflectivity));
			envAddGreen = (int) ((greenScale << 8) * (1 - reflectivity));
			envAddBlue = (int) (blueShade * (1 - reflectivity));
			pixels = envMaps[envMapIndex].pixels;
			pixels = envMaps[envMapIndex].pixels;
			envShiftX = envMaps[envMapIndex].shiftX;
			// A shift of 8 gives a mask of 127.
			maskX = (1 << (envShiftX - 1)) - 1;
			envShiftY = envMaps[envMapIndex].shiftY;
			maskY = (1 << (envShiftY - 1)) - 1;
		}

	}

	final void renderObject(Object3d obj1, int[] vis, double[] edgeYs, Light[] Lights, boolean outline) {
		if (transparent) {
			// Both are out of 256 and add up to about 256. Transparency 25 gives an opacity of 192
			// and an alpha of 64.
			opacity = (int) (((100 - transparency) / 100) * 256);
			transparencyAlpha = (int) ((transparency / 100) * 256);
		}
		super.renderObject(obj1, vis, edgeYs, Lights, outline);
	}

	int shadeFlatEnv() {

		texel = (World.bilinear) ? sampleBilinear(u, v, texels, uShift, rowShift, vShift)
				: texels[(((v >> vShift) % texHeight) << rowShift) + (u >> uShift) % texWidth];

		// A -1 result means the sample matches the material's lastTexel value. With bilinear
		// filtering the test uses the unfiltered top-left texel (cachedSample), not the filtered
		// colour.
		if (lastTexel == ((World.bilinear) ? cachedSample : texel)) {
			return -1;
		}
		if (envMapping) {
			// envU selects the row, which is shifted by envShiftX, and envV selects the column.
			envPixel = pixels[((int) envU << envShiftX) + (int) envV];

			// Texel and environment pixel are averaged per channel. Red halves each term before
			// adding, and green and blue halve the sum.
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
			envTexel = envTexels[envIndex];

			// Red is moved down 8 bits before scaling by at most 256, so it returns to bit 16.
			envRed = ((envTexel & 0x00FF0000) >> 8) * transparencyAlpha;
			envRed += (red * opacity) >> 8;

			envGreen = ((envTexel & 0x0000FF00) * transparencyAlpha) >> 8;
			envGreen += (green * opacity) >> 8;

			envBlue = ((envTexel & 0x000000FF) * transparencyAlpha) >> 8;
			envBlue += (blue * opacity) >> 8;

			texel = (envRed & 0x00FF0000) | (envGreen & 0x0000FF00) | (envBlue);
		}
		return texel;
	}

	int shadeLitEnv() {

		texel = (World.bilinear) ? sampleBilinear(u, v, texels, uShift, rowShift, vShift)
				: texels[(((v >> vShift) % texHeight) << rowShift) + (u >> uShift) % texWidth];

		if (lastTexel == ((World.bilinear) ? cachedSample : texel)) {
			return -1;
		}
		if (envMapping) {
			envPixel = pixels[((int) envU << envShiftX) + (int) envV];

			envRed = ((envPixel & 0x00FF0000) >> 8) * reflectivityScale + envAddRed;
			envGreen = ((envPixel & 0x0000FF00) * reflectivityScale >> 8) + envAddGreen;
			envBlue = ((envPixel & 0x000000FF) * reflectivityScale >> 8) + envAddBlue;

			red = (((texel & 0x00FF0000) >> 1) + (envRed >> 1)) >> 8;
			green = ((texel & 0x0000FF00) + envGreen) >> 1;
			blue = ((texel & 0x000000FF) + envBlue) >> 1;

			red *= shade >> 16;
			green *= greenLight >> 16;
			blue *= blueLight >> 16;
			green >>= 8;
			blue >>= 8;

		} else {
			red = (texel >> 16) * (shade >> 8);
			green = ((texel & 0x00FF00) >> 8) * (greenLight >> 16);
			blue = (texel & 0x0000FF) * (blueLight >> 16) >> 8;
		}
		if (transparent) {
			envTexel = envTexels[envIndex];
			red = ((envTexel & 0x00FF0000) >> 8) * transparencyAlpha + (red >> 8) * opacity;
			green = (((envTexel & 0x0000FF00) * transparencyAlpha) >> 8) + ((green * opacity) >> 8);
			blue = (((envTexel & 0x000000FF) * transparencyAlpha) >> 8) + ((blue * opacity) >> 8);
		}
		return (red & 0x00FF0000) | (green & 0x0000FF00) | (blue);

	}

	// Bilinearly filtered texel lookup; the top-left texel is kept in cachedSample.
	final int sampleBilinear(int u, int v, int[] texels, int uShift, int rowShift, int vShift) {
		// The texels at x + 1 and y + 1 are read below.
		int x = (u >> uShift) % texWidth;
		int y = (v >> vShift) % texHeight;

		// 16.16

		if (x > clampX) {
			x = clampX;
		}

		if (y > clampY) {
			y = ((y > clampY) ? clampY : y);
		}

		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}

		// Only the low 16 bits of u and v are used. INV_FIXED_ONE is about 1/65535, so a value of
		// 65535 maps to 1.0.
		float a = (float) ((u & 65535)) * INV_FIXED_ONE;
		float b = (float) ((v & 65535)) * INV_FIXED_ONE;

		float na = 1 - a;
		float nb = 1 - b;

		cachedSample = texels[((y << rowShift) + (x))];

		int c3 = texels[(((y + 1) << rowShift) + (x))];
		int c2 = texels[(((y) << rowShift) + (x + 1))];
		int c4 = texels[(((y + 1) << rowShift) + (x + 1))];

		// The four weights add up to at most 65536, and truncation can leave them slightly short.
		int m1 = (int) (na * nb * 65536);
		int m2 = (int) (na * b * 65536);
		int m3 = (int) (a * nb * 65536);
		int m4 = (int) (a * b * 65536);

		int result = ((((cachedSample >> 16) * m1) & 0xFF0000) | ((((cachedSample & 0x00FF00) * m1) >> 16) & 0x00FF00) | (((cachedSample & 0x0000FF) * m1) >> 16))
				+ ((((c3 >> 16) * m2) & 0xFF0000) | ((((c3 & 0x00FF00) * m2) >> 16) & 0x00FF00) | (((c3 & 0x0000FF) * m2) >> 16))
				+ ((((c2 >> 16) * m3) & 0xFF0000) | ((((c2 & 0x00FF00) * m3) >> 16) & 0x00FF00) | (((c2 & 0x0000FF) * m3) >> 16))
				+ ((((c4 >> 16) * m4) & 0xFF0000) | ((((c4 & 0x00FF00) * m4) >> 16) & 0x00FF00) | (((c4 & 0x0000FF) * m4) >> 16));

		return result;
	}

	static final float INV_FIXED_ONE = 1.5259022e-05F;

	public RenderTexturedHQ() {
		// Both start at -1 so that no texel matches before the first span or the first bilinear
		// sample.
		lastTexel = cachedSample = -1;
	}

	int shadeBlendedEnv() {

		texel = (World.bilinear) ? sampleBilinear(u, v, texels, uShift, rowShift, vShift)
				: texels[(((v >> vShift) % texHeight) << rowShift) + (u >> uShift) % texWidth];

		if (lastTexel == ((World.bilinear) ? cachedSample : texel)) {
			return -1;
		}
		if (envMapping) {
			envPixel = pixels[((int) envU << envShiftX) + (int) envV];

			envRed = (((envPixel & 0x00FF0000) >> 8)) * reflectivityScale + envAddRed;
			envRed &= 0x00FF0000;
			envGreen = ((((envPixel & 0x0000FF00)) * reflectivityScale >> 8)) + envAddGreen;
			envGreen &= 0x0000FF00;
			envBlue = ((((envPixel & 0x000000FF)) * reflectivityScale >> 8)) + envAddBlue;
			envBlue &= 0x000000FF;

			red = (texel & 0x00FF0000) >> 1;
			red += (envRed & 0x00FF0000) >> 1;
			this.red = (((red) >> 8));
			this.red *= redScale;
			green = (texel & 0x0000FF00);
			green += (envGreen);
			green >>= 1;

			this.green = green * greenScale >> 8;
			blue = (texel & 0x000000FF);
			blue += (envBlue);
			blue >>= 1;
			this.blue = (blue * blueShade >> 8);

		} else {

			this.red = (((texel & 0x00FF0000) >> 8) * redScale);
			this.green = ((texel & 0x0000FF00) * greenScale) >> 8;
			this.blue = ((texel & 0x000000FF) * blueShade) >> 8;

		}

		if (transparent) {

			envTexel = envTexels[envIndex];
			red = ((envTexel & 0x00FF0000) >> 8) * transparencyAlpha + ((red * opacity) >> 8);
			green = (((envTexel & 0x0000FF00) * transparencyAlpha) >> 8) + ((green * opacity) >> 8);
			blue = (((envTexel & 0x000000FF) * transparencyAlpha) >> 8) + ((blue * opacity) >> 8);
		}

		return (this.red & 0x00FF0000) | (this.green & 0x0000FF00) | this.blue;
	}

	public final int setEnvironmentMap(Texture texture) {
		// The old count is the new slot, and the value returned is that slot plus one.
		envMaps = appendTexture(texture, envMaps, envMapCount++);
		return envMapCount;
	}

	public final void setEnvironmentMap(int index) {
		envMapIndex = index;
	}

	public final void setEnvMapping(boolean mapping) {
		this.envMapping = mapping;
	}

	public final void setReflectivity(double r) {
		// Values outside 0 to 1 are ignored. reflectivityScale ends up between 0 and 256.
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
		// This is stored as a whole percentage, so t below 0.01 becomes 0 and turns transparency
		// off.
		transparency = (int) (t * 100);
		transparent = true;
		if (transparency == 0) {
			this.transparent = false;
		}

	}

}
