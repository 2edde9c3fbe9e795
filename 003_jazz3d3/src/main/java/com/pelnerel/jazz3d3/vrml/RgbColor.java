package com.pelnerel.jazz3d3.vrml;

/**
 * Scaled RGB percentages of a color.
 */
class RgbColor {
	int red, green, blue; // Scaled to 255 for ease of use.
	RgbColor(double r, double g, double b) {
		// Scale the color to Java named colors max (255).
		red = (int) (r * 255d);
		green = (int) (g * 255d);
		blue = (int) (b * 255d);
	}
}
