package com.pelnerel.jazz3d3.primitive;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Quad;

/**
 * Torus or donut primitive.  The size of the torus is governed by the major, minor and tip
 * parameters passed to the constructor.
 */
public class Torus3d extends Object3d
{
	/**
	 * Called by constructor to build all the faces of the torus object.
	 */
	final void buildFaces(int segments, int sides)
	{
		int r = 255, g = 255, b = 255;

		// Ring j holds vertices j * sides to j * sides + sides - 1; each quad joins ring j to ring
		// j + 1.
		for (int j = 0; j < segments - 1; j++)
		{
			for (int i = 0; i < sides - 1; i++)
				addQuad(new Quad(((j * sides) + i), ((j * sides) + i + 1), ((j + 1) * sides + i + 1), ((j + 1) * sides + i), r, g, b));
			// Closes the seam between the last and first vertex of the two rings.
			addQuad(new Quad((((j + 1) * sides) - 1), (j * sides), ((j + 1) * sides), (((j + 1) * sides) + sides - 1), r, g, b));
		}

		// Joins the last ring back to ring 0 to close the tube, giving segments * sides quads in
		// all.
		for (int i = 0; i < sides - 1; i++)
			addQuad(new Quad(((segments - 1) * sides + i), ((segments - 1) * sides + i + 1), (i + 1), i, r, g, b));
		addQuad(new Quad(((segments * sides) - 1), ((segments - 1) * sides), 0, sides - 1, r, g, b));

		buildTextures(segments, sides);
	}
	
	/**
	 * This method will build the vertices of the torus object.
	 * @param major Major radius for the inner ring.
	 * @param minor Minor radius for the outside ring.
	 * @param tip Height of tip of the inners of the torus.
	 * @param segments Length of one segment.
	 * @param sides Length of one side of the torus.
	 */
	final void buildVertices(float major, float minor, float tip, int segments, int sides)
	{
		// segments steps the angle around the tube cross-section, sides the angle about the Z
		// axis. Segments 4 and sides 6 give 24 vertices at pos = j * sides + i. d_rot_x converts
		// degrees to radians.
		float rot_x_rInc = 360.0f / (float) segments;
		float rot_y_sInc = 360.0f / (float) sides;
		float rot_x = 0.0f, rot_y = 0.0f;
		int pos = 0;
		double d_rot_x;

		d_rot_x = 0.01745329251994329444444444444444;

		for (int j = 0; j < segments; j++)
		{
			for (int i = 0; i < sides; i++)
			{
				// tip scales Z on its own, so the cross-section is elliptical unless tip equals
				// minor.
				addVertex(pos, (float)(major - (minor * Math.cos(rot_x * d_rot_x))) * ((float)Math.cos(rot_y * d_rot_x)), (float)(major - (minor * Math.cos(rot_x * d_rot_x))) * ((float)Math.sin(rot_y * d_rot_x)), -(tip * ((float)Math.sin(rot_x * d_rot_x))));
				rot_y += rot_y_sInc;
				pos++;
			}
			rot_x += rot_x_rInc;
			rot_y = 0.0f;
		}
	}
	
	/**
	 * Called with segments and sides. Face numbers start at 1 and must follow buildFaces quad
	 * order. Each row restarts u at 0, and v moves on by 1/segments per row.
	 */
	final void buildTextures(int segments, int sides)
	{
		
		int k = 1;
		float deltaU = 1f / (float) sides;
		float deltaV = 1f / (float) segments;
		
		float u1Temp = 0f;
		float u2Temp = u1Temp + deltaU;
		float v1Temp = 0f;
		float v2Temp = deltaV;
		
		//build for sides
		for (int j = 0; j < segments - 1; j++)
		{
			for (int i = 0; i < sides - 1; i++)
			{
				setFaceUVs(k, 0);
				setFaceWrapUVs(k, 0, u1Temp, u2Temp, v1Temp, v2Temp);
				k++;
				u1Temp = u2Temp;
				u2Temp = u2Temp + deltaU;
			}
			setFaceUVs(k, 0);
			setFaceWrapUVs(k, 0, u1Temp, u2Temp, v1Temp, v2Temp);
			k++;
			u1Temp = 0f;
			u2Temp = deltaU;
			v1Temp = v2Temp;
			v2Temp = v2Temp + deltaV;
		}
		
		//build ends
		u1Temp = 0f;
		// Last row, for the quads that close the tube; v carries on from the loop.
		u2Temp = deltaU;
		for (int i = 0; i < sides - 1; i++)
		{
			setFaceUVs(k, 0);
			setFaceWrapUVs(k, 0, u1Temp, u2Temp, v1Temp, v2Temp);
			k++;
			u1Temp = u2Temp;
			u2Temp = u2Temp + deltaU;
		}
		setFaceUVs(k, 0);
		setFaceWrapUVs(k, 0, u1Temp, u2Temp, v1Temp, v2Temp);
		k++;
	}	

	/**
	 * Constructor for the Torus3d class.  Creates the object of the passed size and position.
	 * @param major Major radius for the inner ring.
	 * @param minor Minor radius for the outside ring.
	 * @param tip Height of tip of the inners of the torus.
	 * @param segments Length of one segment.
	 * @param sides Length of one side of the torus.
	 * @param posx Position of the object along PositiveX axis.
	 * @param posy Position of the object along PositiveY axis.
	 * @param posz Position of the object along PositiveZ axis.
	 */
	public Torus3d(double major, double minor, double tip, int segments, int sides, double posx, double posy, double posz)
	{
		super(posx, posy, posz);

		// Vertices come before faces, since quads reference vertex indices.
		buildVertices((float)major, (float)minor, (float)tip, segments, sides);
		buildFaces(segments, sides);
		cleanUp();
		prepForDisplay(true);
	}
}
