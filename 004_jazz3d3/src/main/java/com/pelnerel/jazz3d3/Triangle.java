package com.pelnerel.jazz3d3;

/**
 * A face of three vertices.
 */
public class Triangle extends Shape
{
	/**
	 * @param a       value of vertex A
	 * @param b       value of vertex B
	 * @param c       value of vertex C
	 * @param r       red component of face colour.
	 * @param g       green  "          "  "    "
	 * @param bl      blue  "          "  "    "
	 */
	public Triangle(int a, int b, int c, int r, int g, int bl)
	{
		super(a, b, c, r, g, bl);
	}
}
