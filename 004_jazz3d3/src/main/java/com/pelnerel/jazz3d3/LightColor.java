package com.pelnerel.jazz3d3;

/**
 * The colour that a light gives a vertex or a face, one int from 0 to 255 a channel.
 */
public class LightColor
{
	int red;
	int green;
	int blue;

	/**
	 * Sets every channel back to 0.
	 */
	final void reset()
	{
		red = 0;
		green = 0;
		blue = 0;
	}
}
