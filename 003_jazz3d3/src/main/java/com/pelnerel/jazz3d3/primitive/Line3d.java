package com.pelnerel.jazz3d3.primitive;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Triangle;
import com.pelnerel.jazz3d3.Vertex;

/**
 * Generates a straight line directly from two <b>specified x, y and z
 * co-ordinates</b> which can be displayed in a similar manner to other shape
 * primitives. You can modify the <b>position</b> and completely redefine the
 * shape of the Line3d using its provided <b>interface methods</b>.
 *
 * @see #setVertex1(double, double, double)
 * @see #setVertex2(double, double, double)
 */
public class Line3d extends Object3d
{
	final void buildFace()
	{
		int red = 255;
		int green = 255;
		int blue = 255;
		faceCount=0;

		// Repeating vertex 0 makes a degenerate triangle whose only edge is the line.
		Triangle f = new Triangle(0, 1, 0, red, green, blue);
		f.setDoubleSided(true);
		addTriangle(f);
	}

	/**
	 * Returns a copy of the vertex at the supplied index, or <b>null</b> if
	 * the index is out of range.
	 *
	 * @param i index of vertex in object
	 * @return copy of the vertex
	 */
	public Vertex getWorldVertex(int i)
	{
		// An out-of-range index gives null. Otherwise a new Vertex filled by set is returned, not
		// the stored one.
		Vertex v = i < 0 || i >= vertices.length ? null : vertices[i];
		if( v != null )
		{
			Vertex tempV = new Vertex();
			tempV.set(v);
			return tempV;
		}
		else
			return null;
	}

	public Line3d(double x1, double y1, double z1, double x2, double y2, double z2)
	{
		// The origin is the midpoint; x1=0 and x2=4 give 2. The end points are stored as passed.
		super(x2-((x2-x1)/2), y2-((y2-y1)/2), z2-((z2-z1)/2));
		addVertex(0, (float)x1, (float)y1, (float)z1);
		addVertex(1, (float)x2, (float)y2, (float)z2);
		buildFace();
		cleanUp();
		mode=ABSOLUTE_SHIFT;
		prepForDisplay(false);
	}

	/**
	 * Assign the <b>initial point</b> of the line at the <b>specified</b> x, y
	 * and z <b>co-ordinates</b>.
	 *
	 * @param x x co-ordinate
	 * @param y y co-ordinate
	 * @param z z co-ordinate
	 */
	public final void setVertex1(double x, double y, double z)
	{
		// Replaces the stored Vertex object but leaves the origin at the constructor's midpoint.
		vertices[0]=new Vertex((float)x, (float)y, (float)z);
	}

	/**
	 * Assign the <b>terminating point</b> of the line at the <b>specified</b> x,
	 * y and z <b>co-ordinates</b>.
	 *
	 * @param x x co-ordinate
	 * @param y y co-ordinate
	 * @param z z co-ordinate
	 */
	public final void setVertex2(double x, double y, double z)
	{
		vertices[1]=new Vertex((float)x, (float)y, (float)z);
	}
	
	// shifts both end points along the x axis
	protected final void shiftX(double x)
    {
		vertices[0].setX(vertices[0].getX()+(float)x);
		vertices[1].setX(vertices[1].getX()+(float)x);
    }
    
    // shifts both end points along the y axis
    protected final void shiftY(double y)
    {
		vertices[0].setY(vertices[0].getY()+(float)y);
		vertices[1].setY(vertices[1].getY()+(float)y);
    }
    
    // shifts both end points along the z axis
    protected final void shiftZ(double z)
    {
		vertices[0].setZ(vertices[0].getZ()+(float)z);
		vertices[1].setZ(vertices[1].getZ()+(float)z);
    }
}
