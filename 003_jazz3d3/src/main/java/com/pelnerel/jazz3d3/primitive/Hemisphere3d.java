/*
 * Builds a hemisphere of radius 0.5 with a pole at y = -0.5, lat_divisions rings of long_divisions
 * vertices down to the rim at y = 0, and a centre vertex for the flat face. buildFaces fans
 * triangles round the pole, joins neighbouring rings with quads and fans the last ring to the
 * centre. buildUVs then gives each face a strip of the texture, in that same order.
 */
package com.pelnerel.jazz3d3.primitive;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Quad;
import com.pelnerel.jazz3d3.Triangle;

public class Hemisphere3d extends Object3d {
  
  public Hemisphere3d( int lat_divisions, int long_divisions, double x, double y, double z ){
    
    super( x, y, z );
    
    buildVertices( lat_divisions, long_divisions );
    buildFaces( lat_divisions, long_divisions );
    cleanUp();
    prepForDisplay( true );
    
  }
  
  
  final void buildVertices( int lat_d, int long_d ){
    
    // With 2 and 4 divisions this gives 10 vertices: rings at 1 to 4 and 5 to 8, and the centre at
    // 9.
    int vCount =  ( lat_d * long_d ) + 2;
    
    // VERTICES
    // pole at vertex 0, rim centre at the last vertex,
    // one ring of long_d vertices per latitude division
    
    addVertex( 0, 0, -0.5f, 0 );
    addVertex( vCount-1, 0, 0, 0 );
    
    // first vertex of each ring, from pole down to rim
    double inc = 90.0 / lat_d;
    double theta = 0;
    double thetaCalc = (Math.PI/180);
    
    // Theta steps 90/lat_d degrees, so the last ring lands at 90°, where y = 0 and the radius is
    // 0.5; with lat_d = 2 the first ring sits at 45°, y ≈ -0.354.
    for ( int vNo = 1; vNo < vCount - 1; vNo += long_d ){
      theta += inc;
      float w = (float)Math.sin( theta*thetaCalc );
      addVertex( vNo, 0, -(float)Math.cos( theta*thetaCalc ) / 2.0f, w / 2.0f );
    }
    
    // rest of each ring, rotated round the axis from the first vertex
    inc = 360.0 / long_d;
    
    for ( int vNo = 1; vNo < vCount - 1; vNo += long_d ){
      double sum = 0;
      // The seed vertex was placed at x = 0, so its z is the ring radius, and every rotated copy
      // keeps its height.
      float sy = (float)vertices[vNo].getY();
      for ( int i = 1; i < long_d; i++ ){
        sum += inc;
        float x = (float)Math.sin( sum*thetaCalc );
        float z = (float)Math.cos( sum*thetaCalc );
        float radius = (float)vertices[vNo].getZ();
        addVertex( vNo + i, x*radius, sy, z*radius );
      }
    }
    
  }
  
  
  final void buildFaces( int lat_d, int long_d ){
    
    int vCount =  ( lat_d * long_d ) + 2;
    
    faceCount = 0;
    int r = 255, g = 255, b = 255;
    
    // The last triangle joins vertex long_d back to vertex 1 to close the fan.
    for ( int k = 1; k <= long_d; k++ ){
      if ( k == long_d )
        addTriangle( new Triangle( 0, 1, k, r, g, b ) );
      else
        addTriangle( new Triangle( 0, k+1, k, r, g, b ) );
    }
    
    // This gives lat_d - 1 bands; with 2 and 4 divisions n takes only the value 1.
    for ( int n = 1; n < vCount - (long_d + 2) ; n+= long_d ){
      for ( int k = 0; k < long_d; k++ ){
        if ( k == long_d - 1 ){
          // create quad using first and last
          addQuad( new Quad( n+k, n, n+long_d, n+k+long_d, r, g, b ) );
        } else {
          // create quad normally
          addQuad( new Quad( n+k, n+k+1, n+k+long_d+1, n+k+long_d, r, g, b ) );
        }
      }
    }
    
    for ( int k = 1 + ( lat_d - 1 ) * long_d; k < vCount-1; k++ ){
      if ( k == vertexCount - 2 ) 
        addTriangle( new Triangle( k, 1 + ( lat_d - 1 ) * long_d, vCount-1, r, g, b ) );
      else
        addTriangle( new Triangle( k, k+1, vCount-1, r, g, b ) );
    }
    
    buildUVs( lat_d, long_d );
    
  }
  
  
  final void buildUVs( int lat_d, int long_d ){
  
  	int vCount =  ( lat_d * long_d ) + 2;
  	int face = 1;
  	
  	float uInc = 1.0f / long_d;
  	// The height is split into lat_d + 1 strips: the pole fan, then one per band, then the base.
  	// With lat_d = 2 the strips run 0 to 1/3, 1/3 to 2/3 and 2/3 to 1.
  	float vInc = 1.0f / (lat_d+1);
  	float left = 0.0f;
  	float right = uInc;
  	float bottom = vInc;
  	float top = 2*vInc;
  	
  	
  	// top cap
  	
  	for ( int k = 1; k <= long_d; k++ ){
  		setFaceUVs( face, 1 );
  		setFaceWrapUVs( face, 1, left, right, 0.0f, vInc );
  		face++;
  		left += uInc;
  		right += uInc;
  	}
  	
  	// body
  	
  	for ( int n = 1; n < vCount - (long_d + 2) ; n+= long_d ){
  		left = 0.0f;
  		right = uInc;
  		for ( int k = 0; k < long_d; k++ ){
  			setFaceUVs( face, 0 );
  			setFaceWrapUVs( face, 1, left, right, bottom, top );
  			face++;
  			left += uInc;
  			right += uInc;
  		}
  		bottom += vInc;
  		top += vInc;
  	}
  		
  	
  	// base
  	
  	bottom = 1.0f - vInc;
  	top = 1.0f;
  	left = 0.0f;
  	right = uInc;
  	for ( int k = 1 + ( lat_d - 1 ) * long_d; k < vCount-1; k++ ){
  		setFaceUVs( face, 2 );
  		setFaceWrapUVs( face, 1, left, right, bottom, top );
  		face++;
  		left += uInc;
  		right += uInc;
  	}
  	
  }
  
  
}
