package com.pelnerel.jazz3d3;

public class Shape
{
	/**
	 * No vertex ID (in vertexD only).
	 */
	static final int NO_VERTEX = 20000000;

	int vertexA;
	int vertexB;
	int vertexC;

	/**
	 * D should only be used in conjunction with NO_VERTEX, i.e.
	 * D is only used in place of a C when it is defined, and
	 * should otherwise be left 'empty'. 
	 */
	int vertexD  = NO_VERTEX;

	float u1, u2, u3, u4;
	float v1, v2, v3, v4;

	int   u1Fixed, u2Fixed, u3Fixed, u4Fixed;
	int   v1Fixed, v2Fixed, v3Fixed, v4Fixed;

	/**
	 * Permanent (spare) texture coordinates.
	 *
	 * @see #setWrapUV
	 * @see #u1
	 */
	float wrapU1;
	float wrapU2;
	float wrapU3;
	float wrapU4;

	float wrapV1;
	float wrapV2;
	float wrapV3;
	float wrapV4;


	float normalX;
	float normalY;
	float normalZ;
	float faceNormalX;
	float faceNormalY;
	float faceNormalZ;
	boolean doubleSided = false;
	int sideCount       = 3;
	int red;
	int green;
	int blue;
	/**
	 * Read by RenderTransparent as a percentage: 0 draws the face colour only, and 100 keeps only
	 * what is behind it.
	 */
	int transparency;
	/**
	 * Index of the face's texture, used when the renderer draws per-face textures.
	 */
	int textureIndex;
	float spareX;
	float spareY;
	float spareZ;
	int spareInt;

	/**
	 * Interface.
	 */
	public final boolean getDoubleSided()
	{
		return doubleSided;
	}

	/**
	 * Interface.
	 */
	public final Vertex getFaceNormal()
	{
		// A new Vertex on each call, so changing it does not alter this face.
		return new Vertex(faceNormalX, faceNormalY, faceNormalZ);
	}

	public final int getTransparency()
	{
		return transparency;
	}

	/**
	 * Interface.
	 *
	 * @param vertex vertex ID, 1 - 4
	 * @param wrap get wrap UV or texture mapping UV (true/false)
	 */
	public final double getU(int vertex, boolean wrap)
	{
		// An index outside 1 to 4 returns -1.
		double value = -1;

		switch(vertex)
		{
			case 1:
				value = wrap ? wrapU1 : u1;
				break;
			case 2:
				value = wrap ? wrapU2 : u2;
				break;
			case 3:
				value = wrap ? wrapU3 : u3;
				break;
			case 4:
				value = wrap ? wrapU4 : u4;
				break;
		}

		return value;
	}

	/**
	 * Interface.
	 *
	 * @param vertex vertex ID, 1 - 4
	 * @param wrap get wrap UV or texture mapping UV (true/false)
	 */
	public final double getV(int vertex, boolean wrap)
	{
		double value = -1;

		switch(vertex)
		{
			case 1:
				value = wrap ? wrapV1 : v1;
				break;
			case 2:
				value = wrap ? wrapV2 : v2;
				break;
			case 3:
				value = wrap ? wrapV3 : v3;
				break;
			case 4:
				value = wrap ? wrapV4 : v4;
				break;
		}

		return value;
	}

	/**
	 * Interface.
	 *
	 * @param vertex vertex ID, 1 - 4
	 */
	public final int getVertexID(int vertex)
	{
		// Any index other than 2, 3 or 4 returns vertexA. Index 4 returns NO_VERTEX for a
		// triangle.
		int value;

		switch(vertex)
		{
			case 1:
			default:
				value = vertexA;
				break;

			case 2:
				value = vertexB;
				break;

			case 3:
				value = vertexC;
				break;

			case 4:
				value = vertexD;
				break;
		}

		return value;
	}

	/**
	 * Set face (unlit) colour. 
	 *
	 * Interface.
	 */
    public final void setColour(int r, int g, int b)
    {
       this.red   = r;
       this.green = g;
       this.blue  = b;

       return;
    }

	/**
	 * Interface. Defaults to not double sided. See Object3D methods for
	 * global (double) side handling.
	 *
	 * @param sided double-side? (true/false)
	 */
	public final void setDoubleSided(boolean sided)
	{
		doubleSided = sided;
	}

	/**
	 * Interface. Defaults to calculated at render time.
	 */
	public final void setFaceNormal(Vertex normal)
	{
		// Sets both normal sets to the same values.
		normalX     = faceNormalX	= normal.x;
		normalY     = faceNormalY	= normal.y;
		normalZ     = faceNormalZ	= normal.z;
	}

	public final void setTransparency(int value)
	{
		// Not range-checked; the renderer expects 0 to 100.
		transparency = value;
	}

	/**
	 * Set UV (texture) co-ordinates, from 0 - 1 for each vertice.
	 *
	 * Interface.
	 *
	 *
	 * @param newU1 U 1
	 * @param newV1 V 1
	 * @param newU2 U 2
	 * @param newV2 V 2
	 * @param newU3 U 3
	 * @param newV3 V 3
	 * @param newU4 U 4
	 * @param newV4 V 4
	 */
    public final void setUV(double newU1, double newV1, double newU2, double newV2,
						double newU3, double newV3, double newU4, double newV4)
    {
        // Scaled by VLARGE squared (1048576), so 0.5 becomes 524288; the Fixed copies truncate
        // this value.
        u1 = (float)newU1 * Texture.VLARGE * Texture.VLARGE;
        v1 = (float)newV1 * Texture.VLARGE * Texture.VLARGE;
        u2 = (float)newU2 * Texture.VLARGE * Texture.VLARGE;
        v2 = (float)newV2 * Texture.VLARGE * Texture.VLARGE;
        u3 = (float)newU3 * Texture.VLARGE * Texture.VLARGE;
        v3 = (float)newV3 * Texture.VLARGE * Texture.VLARGE;
        u4 = (float)newU4 * Texture.VLARGE * Texture.VLARGE;
        v4 = (float)newV4 * Texture.VLARGE * Texture.VLARGE;

		u1Fixed = (int)u1;
		u2Fixed = (int)u2;
		u3Fixed = (int)u3;
		u4Fixed = (int)u4;

		v1Fixed = (int)v1;
		v2Fixed = (int)v2;
		v3Fixed = (int)v3;
		v4Fixed = (int)v4;
    }

	/**
	 * Set "Wrap" UV (texture) co-ordinates, from 0 - 1 for each vertice.
	 *
	 * Interface.
	 * 
	 *
	 * @param newU1 U 1
	 * @param newV1 V 1
	 * @param newU2 U 2
	 * @param newV2 V 2
	 * @param newU3 U 3
	 * @param newV3 V 3
	 * @param newU4 U 4
	 * @param newV4 V 4
	 *
	 * @see #getU
	 * @see #getV
	 */
    public final void setWrapUV(double newU1, double newV1, double newU2, double newV2,
						double newU3, double newV3, double newU4, double newV4)
    {
        wrapU1 = (float)newU1 * Texture.VLARGE * Texture.VLARGE;
        wrapV1 = (float)newV1 * Texture.VLARGE * Texture.VLARGE;
        wrapU2 = (float)newU2 * Texture.VLARGE * Texture.VLARGE;
        wrapV2 = (float)newV2 * Texture.VLARGE * Texture.VLARGE;
        wrapU3 = (float)newU3 * Texture.VLARGE * Texture.VLARGE;
        wrapV3 = (float)newV3 * Texture.VLARGE * Texture.VLARGE;
        wrapU4 = (float)newU4 * Texture.VLARGE * Texture.VLARGE;
        wrapV4 = (float)newV4 * Texture.VLARGE * Texture.VLARGE;

		// Writes the same Fixed fields as setUV, so they follow whichever setter ran last. u1 to
		// v4 keep their setUV values.
		u1Fixed = (int)wrapU1;
		u2Fixed = (int)wrapU2;
		u3Fixed = (int)wrapU3;
		u4Fixed = (int)wrapU4;

		v1Fixed = (int)wrapV1;
		v2Fixed = (int)wrapV2;
		v3Fixed = (int)wrapV3;
		v4Fixed = (int)wrapV4;
    }

	/**
	 *
	 * Module-friendly.
	 *
	 * @param a       value of vertex A
	 * @param b       value of vertex B
	 * @param c       value of vertex C  
	 * @param r       red component of face colour.
	 * @param g       green  "          "  "    "
	 * @param bl      blue  "          "  "    "
	 */
	public Shape(int a,  int b,
				 int c, int r, 
				 int g, int bl)
    {
        // vertexD keeps NO_VERTEX, so a shape built here is a triangle.
        vertexA   = a;
        vertexB   = b;
        vertexC   = c;

        red       = r;
        green     = g;
        blue      = bl;
    }
}
