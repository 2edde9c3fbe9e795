package com.pelnerel.jazz3d3.primitive;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Triangle;
import com.pelnerel.jazz3d3.Vertex;

/**
 * Triangle primitive.  The triangle will be created in the XY plane, centred on the (x, y) origin.
 */
public class Triangle3d extends Object3d
{
	final void buildTriangle()
	{
		int r = 255, g = 255, b = 255;

		// Starts with no shapes, so this triangle is face 1, the face setupTexture maps.
		faceCount = 0;
		Triangle triangle = new Triangle(0, 1, 2, r, g, b);
		// A single flat face, so it is drawn from both sides.
		triangle.setDoubleSided(true);
		addTriangle(triangle);
		
		setupTexture();
	}

	final void buildVertices(float x, float y, float z)
	{
		// Halved so the triangle spans -x/2..x/2 and -y/2..y/2; 1 gives apex (0, 0.5) and base
		// corners (±0.5, -0.5). z is not used.
		x /= 2f; y /= 2f;
		addVertex(0, (0f),  (y), (0f));
		addVertex(1, ( x), (-y), (0f));
		addVertex(2, (-x), (-y), (0f));
	}
	
	final void setupTexture()
	{
		setFaceUVs(1, 0);
		// Maps the whole 0..1 range in u and v.
		setFaceWrapUVs(1, 1, 0f, 1f, 0f, 1f);
	}

	/**
	 * Replaces vertex 0, the apex, with a new object.
	 */
	public final void setVertex1(double x, double y, double z)
	{
		vertices[0] = new Vertex((float)x, (float)y, (float)z);
	}
		
	public final void setVertex2(double x, double y, double z)
	{
		vertices[1] = new Vertex((float)x, (float)y, (float)z);
	}

	public final void setVertex3(double x, double y, double z)
	{
		vertices[2] = new Vertex((float)x, (float)y, (float)z);
	}
	
	/**
	 * Constructor for the Triangle3d class.  Creates a unit triangle at the passed position in the XY plane,
	 * centred on the (x, y) origin.
	 * @param posx Position of the object along PositiveX axis.
	 * @param posy Position of the object along PositiveY axis.
	 * @param posz Position of the object along PositiveZ axis.
	 */
	public Triangle3d(double posx, double posy, double posz)
	{
		super(posx, posy, posz);

		buildVertices(1f, 1f, 1f);
		buildTriangle();
		cleanUp();
		prepForDisplay(false);
	}

}
