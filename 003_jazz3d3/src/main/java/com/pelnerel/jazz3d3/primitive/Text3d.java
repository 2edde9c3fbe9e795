package com.pelnerel.jazz3d3.primitive;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Shape;
import com.pelnerel.jazz3d3.Vertex;

/**
 * Creates 3D text based on a text string and font object passed.  This object uses the Font3d class
 * in order to obtain the 3D glyphs of each character.
 */
public class Text3d extends Object3d
{
    float offsetX, depth, size, currentX;

    /**
     * Merges a glyph into this object, placing it to the right of the earlier glyphs along X.
     */
    final void appendGlyph(Object3d glyph)
    {
	int newIndex;
	int r = 255, g = 255, b = 255;

	Shape shapes[] = glyph.getShapeArray();
	
	// First glyph: its shapes keep their vertex ids unchanged.
	if (faceCount == 0)
	{
	    faceCount = shapes.length;
	    Shape copy[] = new Shape[faceCount];
	    for (int i = 0; i < copy.length; i++)
	    {
	    	int v0 = shapes[i].getVertexID(1);
	    	int v1 = shapes[i].getVertexID(2);
	    	int v2 = shapes[i].getVertexID(3);
			copy[i] = new Shape(v0, v1, v2, r, g, b);
	    }
	    this.faces = copy;
	}
	else
	{
		// Read before this glyph's vertices are appended, so its ids are offset past the existing
		// vertices. Shapes must therefore be merged before vertices.
		newIndex = this.vertices.length;
		int startIndex = this.faces.length;
		faceCount += shapes.length;
		Shape copy[] = new Shape[faceCount];
		System.arraycopy(this.faces, 0, copy, 0, this.faces.length);
		for (int i = startIndex; i < copy.length; i++)
		{
			int v0 = (newIndex + shapes[i - startIndex].getVertexID(1));
			int v1 = (newIndex + shapes[i - startIndex].getVertexID(2));
			int v2 = (newIndex + shapes[i - startIndex].getVertexID(3));
			copy[i] = new Shape(v0, v1, v2, r, g, b);
		}
		this.faces = copy;
	}

	Vertex glyphVertices[] = glyph.getVertexArray();
	
	if (vertexCount == 0)
	{
		vertexCount = glyphVertices.length;
		setVertexArray(new Vertex[vertexCount]);

		for (int i = 0; i < this.vertices.length; i++)
		{
			this.vertices[i] = new Vertex(0f, 0f, 0f);
			this.vertices[i].set(glyphVertices[i]);
		}
		// Bounds start at 0, so the range always includes x = 0. A glyph spanning 0.2 to 0.8
		// counts as 0.8 wide and sets currentX to 0.4 + offsetX.
		double xMax = 0f, xMin = 0f;
		for (int i = 0; i < this.vertices.length; i++)
		{
			double x = this.vertices[i].getX();
			if (x > xMax)
				xMax = x;
			if (x < xMin)
				xMin = x;
		}
		currentX = (float)((xMax - xMin) / 2f + offsetX);
		return;
	}
	else
	{
		double xMax = 0f, xMin = 0f;
		for (int i = 0; i < glyphVertices.length; i++)
		{
			double x = glyphVertices[i].getX();
			if (x > xMax)
				xMax = x;
			if (x < xMin)
				xMin = x;
		}
		// Advance half a width, shift the glyph by currentX, then advance another half width plus
		// offsetX. With currentX 1.0 and width 0.6 the glyph moves by 1.3 and currentX ends at 1.6
		// + offsetX.
		currentX += (xMax - xMin) / 2f;
	
	    newIndex = this.vertices.length;
		vertexCount += glyphVertices.length;
		Vertex copy[] = new Vertex[vertexCount];
		System.arraycopy(this.vertices, 0, copy, 0, this.vertices.length);
		for (int i = newIndex; i < copy.length; i++)
		{
		    copy[i] = new Vertex(0f, 0f, 0f);
		    copy[i].setX(glyphVertices[i - newIndex].getX() + currentX);
		    copy[i].setY(glyphVertices[i - newIndex].getY());
		    copy[i].setZ(glyphVertices[i - newIndex].getZ());
		}
		this.vertices = copy;
		currentX += (xMax - xMin) / 2f + offsetX;
	}
    }

    /**
     * Moves the X/Y bounding-box centre to the origin; Z is untouched. X values 2 to 4 give width 2
     * and end up at -1 to 1.
     */
    final void centerVertices()
    {
    	double xMax = -Double.MAX_VALUE, xMin = Double.MAX_VALUE;
		double yMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE;

		for (int i = 0; i < this.vertices.length; i++)
		{
			double x = this.vertices[i].getX();
			double y = this.vertices[i].getY();
		
			if (x > xMax)
				xMax =  x;
			if (x < xMin)
				xMin = x;
			if (y > yMax)	
				yMax = y;
			if (y < yMin)
				yMin = y;
		}
			
		double width = xMax - xMin;
		double height = yMax - yMin;
	
		for (int i = 0; i < this.vertices.length; i++)
		{
			double x = this.vertices[i].getX(); 
			double y = this.vertices[i].getY();
		
			this.vertices[i].setX(x - (width / 2f + xMin));
			this.vertices[i].setY(y - (height / 2f + yMin));
		}
    }

    /**
     * Constructor composes a Text3d object based on the String and Font3d passed.  The space between the individual glyphs
     * is governed by the offsetX parameter, and the extrusion (or depth) of the text is governed by the depth parameter.
     * @param text The string that will be transformed into 3D text.
     * @param font The font that is used in the conversion from String to 3D.
     * @param size Scale of the glyphs, also used as the advance for characters without a glyph.
     * @param offsetX The amount of space between individual glyphs in the string.
     * @param depth Extruded depth of the 3D text.
     * @param posx Position of the object along PositiveX axis.
     * @param posy Position of the object along PositiveY axis.
     * @param posz Position of the object along PositiveZ axis.
     */
    public Text3d(String text, Font3d font, double size, double offsetX, double depth, double posx, double posy, double posz)
    {
	super(posx, posy, posz);

	this.size = (float) size;	
	this.offsetX = (float) offsetX;
	this.depth = (float) depth;	
	this.currentX = 0f;

	for(int i = 0; i < text.length(); i++)
	{
	    // One character at a time. A character without a glyph only advances currentX by size, in
	    // glyph units before scaling.
	    Object3d glyph = font.getGlyph(text.substring(i, i + 1));
	    if (glyph == null)
		currentX += this.size;
	    else
		appendGlyph(glyph);
	}

	cleanUp();
	// Scales X and Y by size, and Z by depth for the extrusion.
	scaleObject(this.size, this.size, this.depth);
	centerVertices();
	prepForDisplay(true);
	rotateLocal(0.0, 180.0, 180.0);
    }
}
