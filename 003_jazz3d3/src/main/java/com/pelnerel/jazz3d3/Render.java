/*
 * Base class for the scanline renderers. It keeps the screen size and centre as statics shared by
 * every renderer and perspective-projects the view-space vertices of object3d onto the screen. It
 * also orders the working vertices vertexA..vertexD by screen y and splits a triangle or quad into
 * edges, which subclasses walk in drawEdge with a left or right flag. allocateBuffers must run
 * after width and height are set, because leftX, rightX, leftZ and rightZ hold one entry per
 * screen row.
 */
package com.pelnerel.jazz3d3;

public abstract class Render {
  static double minDepth;
  static final int RED_MASK = 0x00ff0000;
  static final int GREEN_MASK = 0x0000ff00;
  static final int BYTE_MASK = 0x000000ff;
  static int width, height;
  /**
   * 65536 is 1 << 16, the scale of a 16.16 fixed point value.
   */
  static double FIXED_ONE = 65536.0;
  Texture[] textures;
  Light[] lights;
  
  int drawingMode;
  public static final int LINE = 0;
  public static final int PARTICLE = 1;
  public static final int IMAGE = 2;
  public static final int NOSHADE = 3;
  public static final int FLAT = 4;
  public static final int GOURAUD = 5;
  
  int[] leftX;
  float[] leftZ;
  int[] rightX;
  float[] rightZ;
  float[] scanlineV;
  int[] texels;
  int[] shadeMap;
  
  int lineWidth;
  int spanCount;
  static int scratchX, scratchY, scratchZ;
  
  Vertex vertexA, vertexB, vertexC, vertexD;
  static int centerX, centerY;
  static double focalDistance = 4;
  
  int pointCount;
  int textureIndex;
  int clipCount;
  int sampleCount;
  static final int FLAG_A = 0x01;
  static final int FLAG_B = 0x02;
  
  boolean shadeEnabled = false;
  boolean texelBlend = false;
  boolean usePolygonTexture = false;
  static boolean antiAlias;
  static final int FLAG_NONE = 0x00;
  static final int MAX_DEPTH = 20000000;
  
  boolean clipped = false;
  Object3d object3d;
  
  public Render()
  {
    textures = new Texture[1];
    // All four fields start out referring to the same Vertex instance.
    vertexA = vertexB = vertexC = vertexD = new Vertex(0,0,0);
  }
  
  void initialize()
  { 
   allocateBuffers();
  }
  
  // Works out the screen centre and allocates one entry
  // per screen row for the scanline buffers
  final void allocateBuffers() {
    // This is integer division, so an odd width such as 321 gives centerX 160.
    centerX = width / 2;
    centerY = height / 2;
    
    leftX = new int[height];
    rightX = new int[height];
    leftZ = new float[height];
    rightZ = new float[height];
  }
  
  // Perspective projects the view space vertices of the
  // current object onto the screen
  final void projectVertices() {
    
    double zdepth = 0, factor = 0;
    Vertex vertex;
    
    for (int i = 0; i < object3d.vertexCount; i++) {
      
      vertex = object3d.vertices[i];
      // focalDistance is subtracted only to choose the case. The scale itself is |focalDistance /
      // viewZ| * width, so with width 320 and viewZ 8 the factor is 160 and viewX 1 lands 160
      // pixels right of centre. A viewZ at or below 0 takes the fixed factor 200000, and a viewZ
      // equal to focalDistance takes width.
      zdepth = vertex.viewZ - focalDistance;
      
      if(zdepth == 0)
        factor = width;
      else if(zdepth <= -focalDistance)
        factor = 200000;
      else
      {
        factor = (focalDistance / vertex.viewZ) * width;
        if(factor < 0) factor = -factor;
      }
      
      // viewY is negated because screen rows grow downward.
      vertex.screenX = ((float)(vertex.viewX * factor)) + 
        centerX;
      vertex.screenY = ((float)(-vertex.viewY * factor)) + 
        centerY;
    }
  }
  
  final boolean isOnScreen(int px, int py)
  {
    if(px < 0) return false;
    if(py < 0) return false;
    if(px >= width) return false;
    if(py >= height) return false;
    return true;
  }
  
  // Draws the edges of the quad held in vertexA..vertexD,
  // choosing the left edges by where vertexA lies
  final void drawQuad(Vertex a, Vertex b, Vertex c, Vertex d) {
    
    // This works from the fields vertexA..vertexD, so they must hold the quad before the call.
    float b2ad = vertexB.screenX - vertexD.screenX;
    float a2ad = vertexA.screenX - vertexD.screenX;
    float a2ac = vertexA.screenX - vertexC.screenX;
    
    float a2bd = vertexB.screenY - vertexD.screenY;
    float a2dd = vertexA.screenY - vertexD.screenY;
    float a2c = vertexA.screenY - vertexC.screenY;
    
    // If the denominator is zero, inv is infinite and alpha and beta become infinite or NaN. Every
    // comparison then fails and the second set of edges is drawn.
    float inv = 1.0f / (a2c * b2ad - a2ac * a2bd);
    float alpha = (a2ac * a2dd - a2c * a2ad) * inv;
    float beta = (b2ad * a2dd - a2bd * a2ad) * inv;
    
    // Inside this range A-D is the only left edge. Otherwise A-B and B-D form the left side and
    // A-C and C-D the right.
    if((alpha > -1) && (alpha < 0) && (beta > 0) && (beta < 1)) {
      
      drawEdge(vertexA, vertexD, true);
      drawEdge(vertexA, vertexB, false);
      drawEdge(vertexB, vertexC, false);
      drawEdge(vertexC, vertexD, false);
    }
    
    else
    {
      drawEdge(vertexA, vertexB, true);
      drawEdge(vertexB, vertexD, true);
      drawEdge(vertexA, vertexC, false);
      drawEdge(vertexC, vertexD, false);
    }
  }
  
  abstract void draw(Object3d object, int[] pixels,
      float[] depths, Light[] lights, boolean checkVisibility);
  
  abstract void drawEdge(Vertex A, Vertex B, boolean leftEdge);
  
  final void drawTriangle(Vertex a, Vertex b, Vertex c) {

      // This expects vertexA..vertexC sorted by screenY, so that A-C spans the full height and is
      // the left-flagged edge.
      drawEdge(vertexA, vertexC, true);
      drawEdge(vertexA, vertexB, false);
      drawEdge(vertexB, vertexC, false);
  }
  
  abstract void drawFace(int face);
  
  /**
   * Orders vertexA..vertexC by rising screenY. With doMax, one pass over all four first pushes the
   * largest into vertexD. For y values 5, 3, 9, 1 the pass gives 3, 5, 1, 9, and the last three
   * swaps leave 1, 3, 5, 9.
   */
  final void sortVerticesByY(boolean doMax) {
    
    if(doMax) {
      if(vertexA.screenY > vertexB.screenY) {
        Vertex temp = vertexA;
        vertexA = vertexB;
        vertexB = temp;
      }
      
      if(vertexB.screenY > vertexC.screenY) {
        Vertex temp = vertexB;
        vertexB = vertexC;
        vertexC = temp;
      }
      
      if(vertexC.screenY > vertexD.screenY) {
        Vertex temp = vertexC;
        vertexC = vertexD;
        vertexD = temp;
      }
    }
    
    if(vertexA.screenY > vertexB.screenY) {
      Vertex temp = vertexA;
      vertexA = vertexB;
      vertexB = temp;
    }
    
    if(vertexB.screenY > vertexC.screenY) {
      Vertex temp = vertexB;
      vertexB = vertexC;
      vertexC = temp;
    }
    
    if (vertexA.screenY > vertexB.screenY) {
      Vertex temp = vertexA;
      vertexA = vertexB;
      vertexB = temp;
    }
  }
  
  public abstract Render cloneRenderer();
  
  public final void setDrawingMode(int mode)
  {
    drawingMode = mode;
  }
  
  public final int getDrawingMode()
  {
    return drawingMode;
  }
  
  final Texture[] addTexture(Texture texture, Texture[] textures,
      int index)
  {
    // index becomes a slot count, and the array grows to exactly that size when it is too short.
    // For example, length 1 with index 1 gives a 2-slot copy holding texture in slot 1. Callers
    // must keep the returned array because it may be a new one.
    index++;
    
    if(index > textures.length)
    {
      Texture[] newTextures = new Texture[index];
      System.arraycopy(textures, 0, newTextures, 0, textures.length);
      textures = newTextures;
    }
    
    textures[index - 1] = texture;
    
    return textures;
  }
  
  // Resamples the source image into a 256x256 image in dest
  void resampleTexture(Texture source, Texture dest)
  {
    int w = source.getWidth();
    int h = source.getHeight();
    int destW = 256;
    int destH = 256;
    dest.image = new int[destW * destH];
    
    // Uses nearest-neighbour sampling. A 512x128 source gives xStep 2 and yStep 0.5, so
    // destination row 3 reads source row 1 and every second source column.
    double xStep = (double)w / destW;
    double yStep = (double)h / destH;
    double srcX = 0;
    double srcY = 0;
    int srcRow = 0;
    int destOffset = 0;
    int rowCount = 0;
    
    for(int i = 0; i < destH; i++)
    {
      srcRow = (int)(yStep * i) * w;
      srcX = 0.0;
      
      for(int j = 0; j < destW; j++)
      {
        int destIndex = j + destOffset;
        int srcIndex = (int)srcX + srcRow;
        dest.image[destIndex] = source.image[srcIndex];
        srcX += xStep;
      }
      
      destOffset += destW;
    }
  }
}
