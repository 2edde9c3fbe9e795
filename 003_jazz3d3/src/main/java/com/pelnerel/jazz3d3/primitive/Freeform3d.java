package com.pelnerel.jazz3d3.primitive;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Quad;
import com.pelnerel.jazz3d3.Triangle;

public class Freeform3d extends Object3d {
	
	private int pointCount;
	
	public Freeform3d( double x, double y, double z ){
		super( x, y, z );
	}
	
	public final void addFace( int v1, int v2, int v3, int v4, int r, int g, int b, boolean doubleSided ){
		// add a quad face to this object
		Quad q = new Quad( v1, v2, v3, v4, r, g, b );
		if ( doubleSided ) q.setDoubleSided( true );
		addQuad( q );
		setFaceUVs( faceCount, 1 );
	}
	
	public final void addFace( int v1, int v2, int v3, int r, int g, int b, boolean doubleSided ){
		// add a triangle face to this object
		Triangle t = new Triangle( v1, v2, v3, r, g, b );
		if ( doubleSided ) t.setDoubleSided( true );
		addTriangle( t );
		setFaceUVs( faceCount, 1 );
	}
	
	/**
	 * Points are numbered from 0 in call order, and addFace's vertex indices refer to these
	 * numbers.
	 */
	public final void addPoint( double x, double y, double z ){
		// add a point to this object
		addVertex( pointCount++, (float)x, (float)y, (float)z );
	}
	
	public final void addPoint( double x, double y, double z, double u, double v ){
		// add a point to this object
		addVertex( pointCount, (float)x, (float)y, (float)z );
		// The vertex must exist before setUV looks it up by the same index. The count advances
		// only after both.
		vertices[pointCount++].setUV( u, v );
	}
	
	public final void prep(){
		// clean up and prepare for render
		cleanUp();
		prepForDisplay( false );
	}
	
  
    
    
}
