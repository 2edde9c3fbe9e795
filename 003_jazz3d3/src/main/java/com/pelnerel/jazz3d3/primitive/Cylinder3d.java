package com.pelnerel.jazz3d3.primitive;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Quad;
import com.pelnerel.jazz3d3.Triangle;

public class Cylinder3d extends Object3d {
  
  public Cylinder3d( int sides, double x, double y, double z ){
    
    super( x, y, z );
    
    buildVertices( sides );
    buildSideFaces( sides );
    cleanUp();
    prepForDisplay( true );
    
  }
  
  
  final void buildVertices( int sides ){
    
    // Two centres plus one rim vertex per side on each cap. With 8 sides that is 18: 0 base
    // centre, 1..8 base rim, 9..16 top rim, 17 top centre.
    int vCount = ( sides * 2 ) + 2;
    
    // VERTICES
    // traverse base from front centre round the axis
    // same for top.
    
    // base centre
    addVertex( 0, 0, -0.5f, 0 );
    
    // With 8 sides, the step is 45 degrees. theta 0 gives x 0, z 1. Rim radius 0.5 and height -0.5
    // to 0.5 fit a unit box.
    double inc = 360.0 / sides;
    double theta = 0;
    double thetaCalc = (Math.PI/180);
    
    for ( int vNo = 0; vNo < sides; vNo++ ){
      
      // x z
      float x = (float)Math.sin( theta*thetaCalc );
      float z = (float)Math.cos( theta*thetaCalc );
      
      // base rim vertex, then matching top rim vertex
      addVertex( vNo+1, x / 2.0f, -0.5f, z / 2.0f );
      addVertex( vNo+1+sides, x / 2.0f, 0.5f, z / 2.0f );
      
      // inc theta
      theta += inc;
      
    }
    
    // top centre
    addVertex( vCount-1, 0, 0.5f, 0 );
    
  }
  
  
  final void buildSideFaces( int sides ){
    
    // per side: base triangle, side quad, top triangle
    
    int vCount = ( sides * 2 ) + 2;
    
    int r = 255, g = 255, b = 255;
    
    
    // Stops one side short. The last side wraps from rim vertex sides back to 1 and is added
    // below.
    for ( int j = 0; j < sides-1; j++ ){
      
      // base triangle
      addTriangle( new Triangle( 0, j+2, j+1, r, g, b ) );
      
      // side quad
      addQuad( new Quad( j+1, j+2, j+sides+2, j+sides+1, r, g, b ) );
      
      // top triangle
      addTriangle( new Triangle( j+sides+1, j+sides+2, vCount-1, r, g, b ) );
      
    }
    
    // closing side, joining last and first rim vertices
    addTriangle( new Triangle( 0, 1, sides, r, g, b ) );
    
    // With 8 sides this is quad 8, 1, 9, 16.
    addQuad( new Quad( sides, 1, 1+sides, sides*2, r, g, b ) );
    
    // vCount-2 equals 2*sides, the last top rim vertex.
    addTriangle( new Triangle( vCount-2, sides+1, vCount-1, r, g, b ) );
    
    buildUVs( sides );
    
  }
  
  
  final void buildUVs( int sides ){
  	
  	float uInc = 1.0f / sides;
  	
  	// Faces were added as base triangle, side quad, top triangle per side, so side s owns face
  	// numbers 3s+1 to 3s+3. Their v ranges are 0-0.2, 0.2-0.8 and 0.8-1.
  	for ( int side = 0; side < sides; side++ ){
  		// base triangle, side quad, top triangle
  		setFaceUVs( side*3+1, 1 );
  		setFaceWrapUVs( side*3+1, 1, side*uInc, (side+1)*uInc, 0.0f, 0.2f );
  		setFaceUVs( side*3+2, 0 );
  		setFaceWrapUVs( side*3+2, 0, side*uInc, (side+1)*uInc, 0.2f, 0.8f );
  		setFaceUVs( side*3+3, 1 );
  		setFaceWrapUVs( side*3+3, 2, side*uInc, (side+1)*uInc, 0.8f, 1.0f );
  	}
  	
  }
  
  
}
