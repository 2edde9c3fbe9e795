package com.pelnerel.jazz3d3.primitive;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Quad;
import com.pelnerel.jazz3d3.Vertex;

/**
 * Handles the construction of a flat rectangular shape at the position
 * specified by x, y and z.
 */
public class Quad3d extends Object3d
{
	/**
	 * Lists the corners in the reverse of the order addCorners adds them.
	 */
	final void buildFace()
	{
		int red = 255;
		int green = 255;
		int blue = 255;
		Quad f;
		faceCount=0;

		// build double sided
		f = new Quad(3, 2, 1, 0, red, green, blue);
		f.setDoubleSided(true);
		addQuad(f);

		applyTextures();
	}

	/**
	 * Centres a w by h rectangle on the origin in the z=0 plane; 1 by 1 gives corners at ±0.5. The
	 * order runs anticlockwise from the bottom-left seen from +z.
	 */
	final void addCorners(float w, float h, float d)
	{
		float x = w/2;
		float y = h/2;
		float z = 0f;

		addVertex(0, -x, -y, z);
		addVertex(1, x, -y, z);
		addVertex(2, x, y, z);
		addVertex(3, -x, y, z);
	}

	/**
	 *Create a quad 3D object.
	 *
	 *@param x - x origin
	 *@param y - y origin
	 *@param z - z origin
	 */
	public Quad3d(double x, double y, double z)
	{
		super(x, y, z);
		addCorners(1f, 1f, 1f);
		buildFace();
		cleanUp();
		prepForDisplay(false);
	}

	final void applyTextures()
	{
		setFaceUVs(1, 0);
		// Maps the whole texture, 0..1 on both axes, onto the single face.
		setFaceWrapUVs(1, 0, 0f, 1f, 0f, 1f);
	}

	/**
	 * Provide <b>new co-ordinates</b> for <b>vertex one</b> of the quad-
	 * rilateral within its current object space.
	 *
	 * @param x x position
	 * @param y y position
	 * @param z z position
	 */
	public final void setVertex1(double x, double y, double z)
	{
		// Replaces index 0, which starts at (-0.5, -0.5, 0). The face keeps its indices, so it
		// follows the new position.
		vertices[0]=new Vertex((float)x, (float)y, (float)z);
	}

	/**
	 * Provide <b>new co-ordinates</b> for <b>vertex two</b> of the quad-
	 * rilateral within its current object space.
	 *
	 * @param x x position
	 * @param y y position
	 * @param z z position
	 */
	public final void setVertex2(double x, double y, double z)
	{
		vertices[1]=new Vertex((float)x, (float)y, (float)z);
	}

	/**
	 * Provide <b>new co-ordinates</b> for <b>vertex three</b> of the quad-
	 * rilateral within its current object space.
	 *
	 * @param x x position
	 * @param y y position
	 * @param z z position
	 */
	public final void setVertex3(double x, double y, double z)
	{
		vertices[2]=new Vertex((float)x, (float)y, (float)z);
	}

	/**
	 * Provide <b>new co-ordinates</b> for <b>vertex four</b> of the quad-
	 * rilateral within its current object space.
	 *
	 * @param x x position
	 * @param y y position
	 * @param z z position
	 */
	public final void setVertex4(double x, double y, double z)
	{
		vertices[3]=new Vertex((float)x, (float)y, (float)z);
	}
}
