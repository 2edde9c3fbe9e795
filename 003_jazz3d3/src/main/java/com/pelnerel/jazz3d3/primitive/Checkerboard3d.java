package com.pelnerel.jazz3d3.primitive;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Quad;

public class Checkerboard3d extends Object3d {
  
  int cols, rows;
  
  
  public Checkerboard3d( int cols, int rows, double x, double y, double z ){
    
    super( x, y, z );
    
    // board is one unit square, centred on the origin
    
    this.cols = cols;
    this.rows = rows;
    
    // Cell width comes from w and cell height from height, not h. At 1.0 each, the board spans
    // -0.5 to 0.5.
    buildVertices( cols, rows, 1.0f, 1.0f, 1.0f );
    buildFaces( cols, rows );
    cleanUp();
    prepForDisplay( true );
    setCulling( false );
    
  }
  
  final void buildFaces( int cols, int rows ){
    
    // FACES
    
    int r1 = 255, g1 = 255, b1 = 255, r2 = 255, g2 = 0, b2 = 0;
    faceCount = 0;
    int vCount = 0;
    
    for ( int j = 0; j < rows; j++ ){
      int lr,lg,lb, rowColState;
      // Colour 1 is white and colour 2 red. Even rows start white and odd rows red, then colours
      // alternate along the row. With 3 columns: white-red-white, then red-white-red.
      if ( j%2 == 0 ){
        lr = r1; lg = g1; lb = b1; rowColState = 1; 
      } else {
        lr = r2; lg = g2; lb = b2; rowColState = 2; 
      }
      for ( int i = 0; i < cols; i++ ){
        // Java evaluates arguments left to right, so each quad takes four consecutive vertices
        // n..n+3, matching buildVertices' row-major order.
        addQuad( new Quad( vCount++, vCount++, vCount++, vCount++, lr, lg, lb ) );
        if ( rowColState == 1 ) {
          rowColState = 2; lr = r2; lg = g2; lb = b2; 
        } else { rowColState = 1; lr = r1; lg = g1; lb = b1; }
      }
    }
    
    buildUVs( cols, rows );
    
  }
  
  final void buildVertices( int cols, int rows, float w, float h, float height ){
    
    // For example, 4 columns give a cell width of 0.25.
    float cw = w / cols;
    float ch = height / rows;
    
    // VERTICES
    // left to right, bottom to top.
    
    float x = -0.5f, y = -0.5f, z = 0.0f;
    int vCount = 0;
    
    for ( int j = 0; j < rows; j++ ){
      for ( int i = 0; i < cols; i++ ){
        //v l b
        addVertex( vCount++, x,    y,    z );
        //v r b
        addVertex( vCount++, x+cw, y,    z );
        //v r t
        addVertex( vCount++, x+cw, y+ch, z );
        //v l t
        addVertex( vCount++, x,    y+ch, z );
        x += cw;
      }
      // Next row: back to the left edge, one cell higher.
      x = -0.5f; y += ch;
    }
    
  }
  
  public final void setColour1( int r, int g, int b ){
    
    int rowState = 1;
    int faceIndex = 0;
    
    // faceIndex counts faces row-major from 0, as buildFaces adds them. Odd columns of odd rows and
    // even columns of even rows (1-based) are exactly the faces first coloured white.
    for ( int row = 1; row <= rows; row++ ){
      if ( row%2==1 ) rowState = 1; else rowState = 2;
      for ( int col = 1; col <= cols; col++ ){
        if ( rowState == 1 && (col%2==1) ){
          setFaceColourQuick( faceIndex, r, g, b );
        } else if ( rowState == 2 && (col%2==0) ){
          setFaceColourQuick( faceIndex, r, g, b );
        }
         
        faceIndex++;
      }
    }
    
    applyFaceChanges();
    
  }
  
  /**
   * Picks the complementary faces to setColour1, the ones first coloured red.
   */
  public final void setColour2( int r, int g, int b ){
    
    int rowState = 1;
    int faceIndex = 0;
    
    for ( int row = 1; row <= rows; row++ ){
      if ( row%2==1 ) rowState = 1; else rowState = 2;
      for ( int col = 1; col <= cols; col++ ){
        if ( rowState == 2 && (col%2==1) ){
          setFaceColourQuick( faceIndex, r, g, b );
        } else if ( rowState == 1 && (col%2==0) ){
          setFaceColourQuick( faceIndex, r, g, b );
        }
         
        faceIndex++;
      }
    }
    
    applyFaceChanges();
  }
  
  
  final void buildUVs( int cols, int rows ){
  
  	float uInc = 1.0f/cols;
  	float vInc = 1.0f/rows;
  	float left = 0.0f;
  	float right = 0.0f+uInc;
  	// v runs from 1 at the bottom row toward 0 at the top. With 2 rows, the first row spans 1.0 to
  	// 0.5.
  	float bottom = 1.0f;
  	float top = 1.0f-vInc;
  	
  	int face = 0;
  	
  	for ( int r = 0; r < rows; r++ ){
  		for ( int c = 0; c < cols; c++ ){
  			// Incremented before use, so setFaceUVs receives face numbers starting at 1, unlike
  			// faceIndex in setColour1.
  			face++;
  			setFaceUVs( face, 0 );
  			setFaceWrapUVs( face, 0, left, right, bottom, top );
  			left += uInc;
  			right += uInc;
  		}
  		
  		bottom -= vInc;
  		top -= vInc;
  		left = 0.0f;
  		right = 0.0f+uInc;
  		
  	}
  	
  	
  }
  
  
}
