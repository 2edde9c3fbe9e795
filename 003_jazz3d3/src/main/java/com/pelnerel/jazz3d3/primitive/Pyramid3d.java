package com.pelnerel.jazz3d3.primitive;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Triangle;

/**
 * Builds a pyramid shape with specified x, y and z <b>location</b> in modelling
 * space.
 *<p>
 * <code>
 * &nbsp;&nbsp;&nbsp;Pyramid3d myPyramid = new Pyramid3d(a, z<sub>x</sub>, z<sub>y</sub>, z<sub>z</sub>);
 *</code>
 *<p>
 * The number of <b>sides</b> defines the shape of the base. Each side can be
 * assigned with either the <b>same texture</b> if one is applied afterwards or
 * can have different ones defined <b>per-side</b>.
 */
public class Pyramid3d extends Object3d
{
	/**
	 * Each side adds an apex triangle and a base triangle with opposite winding, and the last pair
	 * wraps from vertex sides back to 1. applyTextures relies on this pair order.
	 */
	final void buildFaces(int sides)
	{
		int red = 255;
		int green = 255;
		int blue = 255;
		for( int t = 0; t < sides-1; ++t )
		{
			addTriangle(new Triangle(0, t+1, t+2, red, green, blue));
			addTriangle(new Triangle(sides+1, t+2, t+1, red, green, blue));
		}
		addTriangle(new Triangle(0, sides, 1, red, green, blue));
		addTriangle(new Triangle(sides+1, 1, sides, red, green, blue));

		applyTextures(sides);
	}

	/**
	 * Apex 0 is at y 0.5, base vertices 1..sides lie on radius 0.5 at y -0.5 starting at angle 0, and
	 * sides+1 is the base centre.
	 */
	final void buildVertices(int sides)
	{
		addVertex(0, 0f, 0.5f, 0f);
		double degincr = 360d/sides;
		double deg = 0;
		double d2r = Math.PI/180;
		for( int t = 0; t < sides; ++t )
		{
			addVertex(t+1, ((float)Math.sin(deg*d2r))/2, -0.5f,
						   ((float)Math.cos(deg*d2r))/2);
			deg += degincr;
		}
		addVertex(sides+1, 0f, -0.5f, 0f);
	}

	/**
	 * Create a pyramid with the specified parameters.
	 *
	 * @param sides - number of side
	 * @param x - x origin
	 * @param y - y origin
	 * @param z - z origin
	 */
	public Pyramid3d(int sides, double x, double y, double z)
	{
		super(x, y, z);
		buildVertices(sides);
		buildFaces(sides);
		cleanUp();
		prepForDisplay(true);
	}

	final void applyTextures(int sides)
	{
		float step = 1f/sides;
		for( int t = 0; t < sides; ++t )
		{
			setFaceUVs(t*2+1, 1);
			// Side faces take the upper half of each texture column and base faces the lower half.
			setFaceWrapUVs(t*2+1, 1, t*step, (t+1)*step, 0f, 0.5f);
			setFaceUVs(2*t+2, 1);
			setFaceWrapUVs(2*t+2, 1, t*step, (t+1)*step, 0.5f, 1f);
		}
	}
}
