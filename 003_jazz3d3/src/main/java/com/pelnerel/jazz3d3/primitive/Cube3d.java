/*
 * Builds a unit cube centred on its local origin: eight corner vertices, six white quads and a
 * full 0 to 1 texture wrap on each face, then tidies it and prepares it for display.
 */
package com.pelnerel.jazz3d3.primitive;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Quad;

public class Cube3d extends Object3d {
  
  public Cube3d( double x, double y, double z ){
    
    super( x, y, z );
    
    buildVertices( 1.0f, 1.0f, 1.0f );
    buildFaces();
    cleanUp();
    prepForDisplay( true );
    
  }
  
  
  final void buildVertices( float w, float h, float l ){
    
    // Halving turns the 1.0 sizes into half-extents, so every edge spans -0.5 to 0.5.
    w /= 2; h /= 2; l /= 2;
    
    // v0-v3 at -l, v4-v7 at +l
    
    addVertex( 0, -w, -h, -l ); addVertex( 1, w, -h, -l ); 
    addVertex( 2, w, h, -l ); addVertex( 3, -w, h, -l );
    addVertex( 4, -w, -h, l ); addVertex( 5, w, -h, l ); 
    addVertex( 6, w, h, l ); addVertex( 7, -w, h, l );
    
  }
  
  final void buildFaces(){
    
    // one white quad per side
    
    int r = 255, g = 255, b = 255;
    faceCount = 0;
    
    // Each opposite pair lists its corners in reverse order, e.g. 3,2,1,0 at -l against 4,5,6,7 at
    // +l.
    addQuad( new Quad( 3, 2, 1, 0, r,g,b ) );
    addQuad( new Quad( 4, 5, 6, 7, r,g,b ) );
    addQuad( new Quad( 2, 6, 5, 1, r,g,b ) );
    addQuad( new Quad( 7, 3, 0, 4, r,g,b ) );
    addQuad( new Quad( 0, 1, 5, 4, r,g,b ) );
    addQuad( new Quad( 7, 6, 2, 3, r,g,b ) );
    
    buildUVs();
    
  }
  
  
  final void buildUVs(){
  
  	// Faces are numbered 1 to 6 here, one for each quad added in buildFaces.
  	for ( int p = 1; p <=6; p++ ){
  		setFaceUVs( p, 0 );
  		setFaceWrapUVs( p, 0, 0.0f, 1.0f, 0.0f, 1.0f );
  	}
  	
  }
  
  
  
}
