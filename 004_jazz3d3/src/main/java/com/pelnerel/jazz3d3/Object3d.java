/*
 * Holds a mesh of vertices and faces (Shape, Triangle, Quad) with a world position, an orientation
 * matrix and a tree of child objects. A model is built with addVertex, addTriangle and addQuad,
 * which grow their arrays in steps of 100. prepForDisplay then computes face and vertex normals,
 * can append eight bounding-box corners, trims the arrays with cleanUp and records a radius. Each
 * frame, updateWorldCoords, projectVertices and updateScreenCoords fill per-vertex and per-face
 * values, and render hands the object to its Render before recursing into visible children.
 * Rotation, translation and picking recurse through the same child arrays, and picking reports
 * hits through the static HitPoint fields.
 */
package com.pelnerel.jazz3d3;

public class Object3d
{
  protected static final int NORMAL = 0;
  protected static final int SHIFTED = 1;
  protected static final int ABSOLUTE_SHIFT = 2; // vertex coordinates are used without adding the position

  /**
   * Only ABSOLUTE_SHIFT is ever tested; NORMAL and SHIFTED behave alike.
   */
  protected int mode = NORMAL;
  protected boolean smoothShading;
  protected boolean useVertexUVCoords;
  /**
   * Counts addVertex and addOffsetVertex calls; until cleanUp trims the array it is usually
   * smaller than vertices.length.
   */
  protected int vertexCount;
  protected Vertex[] vertices;
  /**
   * Counts added faces; growFaceArray and cleanUp compare it with faces.length to decide when to
   * grow or trim.
   */
  protected int faceCount;
  protected Shape[] faces;
  /**
   * addChild grows this array by exactly one slot per call, so its length always equals childCount
   * once a child exists.
   */
  protected Object3d[] children;
  protected int childCount;
  protected int id;
  /**
   * corner0 to corner3 are scratch references overwritten by every isBackFacing and isOnScreen
   * call.
   */
  Vertex corner0;
  Vertex corner1;
  Vertex corner2;
  Vertex corner3;
  /**
   * Screen-space edge components left behind by the last isBackFacing call.
   */
  float edgeX1;
  float edgeY1;
  float edgeX2;
  float edgeY2;
  String name = "";
  boolean culling = true;
  boolean visible = true;
  boolean dirty = false;
  boolean boundsAdded = false;
  boolean collidable = true;
  /**
   * Offset of this object inside its parent, set by addChild and turned with every rotation; the
   * no-pivot rotate methods add it to the position to find their pivot.
   */
  float localX;
  float localY;
  float localZ;
  float parentOffsetX;
  float parentOffsetY;
  float parentOffsetZ;
  /**
   * Offset given to addChild, copied back into localX, localY and localZ by resetLocal.
   */
  float baseX;
  float baseY;
  float baseZ;
  /**
   * Position passed to the constructor.
   */
  float originX;
  float originY;
  float originZ;
  /**
   * World position added to each vertex's x, y and z by updateWorldCoords, getWorldVertex and the
   * picking subtractions.
   */
  float posX;
  float posY;
  float posZ;
  /**
   * Accumulated rotation: each applied matrix is multiplied into it, and rotateLocal and
   * translateLocal read it back.
   */
  Matrix orientation;
  float[] sinTable = new float[360];
  float[] cosTable = new float[360];
  float extentX;
  float extentY;
  float extentZ;
  /**
   * Ambient colour components, 30 each until setAmbientColour replaces them.
   */
  int ambientRed = 30;
  int ambientGreen = 30;
  int ambientBlue = 30;
  Shape defaultFace = new Shape(0, 0, 0, 0, 0, 0);
  int sortKey;
  int drawCount;
  /**
   * Built from the angles in applyRotation and then passed down to every child.
   */
  Matrix rotationMatrix;
  /**
   * Receives the orientation product before it is copied into orientation.
   */
  Matrix scratchMatrix;
  /**
   * rotateLocal puts the normalized transpose of the current orientation here to turn the mesh
   * back to its unrotated pose.
   */
  Matrix tempMatrix;
  /**
   * rotateLocal keeps the orientation it had on entry here so it can be applied again at the end.
   */
  Matrix savedOrientation;
  /**
   * One pivot vertex reused by all rotate calls; only its base coordinates are read.
   */
  Vertex rotationPivot = new Vertex(0.0F, 0.0F, 0.0F);
  int hitCount;
  /**
   * Stays -1 until prepForDisplay or scaleObject stores the largest vertex distance from the local
   * origin.
   */
  double radius = -1.0D;
  /**
   * Scratch vectors for intersectTriangle, overwritten by every call.
   */
  Vertex edge1 = new Vertex();
  Vertex edge2 = new Vertex();
  Vertex pvec = new Vertex();
  Vertex tvec = new Vertex();
  Vertex qvec = new Vertex();
  /**
   * Each object starts with its own RenderOutline until setRenderer or a parent's
   * propagateRenderer replaces it.
   */
  Render renderer = new RenderOutline();
  /**
   * The view matrix from the latest projectVertices call.
   */
  Matrix cameraMatrix;
  /**
   * intersectTriangle treats a determinant closer to zero than this as a ray parallel to the face.
   */
  static final double EPSILON = 0.000001D;
  /**
   * Segment direction (end minus start) set by pick and pickClosest; a direct pickFace call uses
   * whatever direction is stored here.
   */
  Vertex pickDirection = new Vertex();
  /**
   * A field, not a local, serves as loop counter in several methods, so each of those loops
   * overwrites it.
   */
  int loopIndex;
  int spareIndex;

  /**
   * True when any corner of any face lies within distance of the point's world coordinates. The
   * point is moved into object space by subtracting the position, and squared lengths are compared
   * so no square root is needed. Example: distance 2 gives 4; a corner at offset (1,1,1) gives 3,
   * which is at most 4, so true. Only vertices reached through the first faceCount faces are
   * tested, and a shared vertex is tested once per face.
   */
  final boolean hasVertexWithin(Vertex point, double distance)
  {
    double x = point.worldX - this.posX;
    double y = point.worldY - this.posY;
    double z = point.worldZ - this.posZ;
    double distanceSquared = distance * distance;
    for (int i = 0; i < this.faceCount; i++)
    {
      Shape face = this.faces[i];
      Vertex vertex = this.vertices[face.vertexA];
      double dx = vertex.x - x;
      double dy = vertex.y - y;
      double dz = vertex.z - z;
      if (dx * dx + dy * dy + dz * dz <= distanceSquared)
        return true;
      vertex = this.vertices[face.vertexB];
      dx = vertex.x - x;
      dy = vertex.y - y;
      dz = vertex.z - z;
      if (dx * dx + dy * dy + dz * dz <= distanceSquared)
        return true;
      vertex = this.vertices[face.vertexC];
      dx = vertex.x - x;
      dy = vertex.y - y;
      dz = vertex.z - z;
      if (dx * dx + dy * dy + dz * dz <= distanceSquared)
        return true;
      // Only a four-cornered face has a fourth vertex to test.
      if (face.vertexD != Shape.NO_VERTEX)
      {
        vertex = this.vertices[face.vertexD];
        dx = vertex.x - x;
        dy = vertex.y - y;
        dz = vertex.z - z;
        if (dx * dx + dy * dy + dz * dz <= distanceSquared)
          return true;
      }
    }
    return false;
  }

  /**
   * Attaches a child and returns the new id from World.nextObjectId. The offset is written to the
   * child's local, parent-offset and base fields, but the child's position is not changed.
   * Example: the first call creates a one-slot array and childCount 1 fits it; the second call
   * makes childCount 2, which exceeds length 1, so a two-slot array is copied over.
   */
  public final int addChild(Object3d object3d, double offsetX, double offsetY, double offsetZ)
  {
    if (this.children == null)
      this.children = new Object3d[1];
    this.childCount += 1;
    if (this.childCount > this.children.length)
    {
      Object3d[] grown = new Object3d[this.childCount];
      System.arraycopy(this.children, 0, grown, 0, this.children.length);
      this.children = grown;
    }
    object3d.localX = (float) offsetX;
    object3d.localY = (float) offsetY;
    object3d.localZ = (float) offsetZ;
    object3d.parentOffsetX = (float) offsetX;
    object3d.parentOffsetY = (float) offsetY;
    object3d.parentOffsetZ = (float) offsetZ;
    object3d.baseX = (float) offsetX;
    object3d.baseY = (float) offsetY;
    object3d.baseZ = (float) offsetZ;
    object3d.id = World.nextObjectId();
    this.children[(this.childCount - 1)] = object3d;
    return object3d.id;
  }

  /**
   * Stores a new vertex at index, moved by the offset and carrying the source's normal and view
   * coordinates. vertexCount goes up on every call, even when index reuses a slot, so writing one
   * index twice counts two vertices. When index is past the end, the array grows to index + 100.
   */
  final void addOffsetVertex(Vertex source, int index, float offsetX, float offsetY, float offsetZ)
  {
    this.vertexCount += 1;
    if (index >= this.vertices.length)
    {
      Vertex[] grown = new Vertex[index + 100];
      System.arraycopy(this.vertices, 0, grown, 0, this.vertices.length);
      this.vertices = grown;
    }
    Vertex vertex = new Vertex(source.x + offsetX, source.y + offsetY, source.z + offsetZ);
    vertex.normalX = source.normalX;
    vertex.normalY = source.normalY;
    vertex.normalZ = source.normalZ;
    vertex.viewX = source.viewX;
    vertex.viewY = source.viewY;
    vertex.viewZ = source.viewZ;
    this.vertices[index] = vertex;
  }

  /**
   * The four vertex indices must already hold vertices when the quad is double-sided, since each
   * one gets marked. faceCount rises before growFaceArray because that method grows only when the
   * count exceeds the length. Example: the constructor's one-slot array with faceCount 0 becomes
   * 1, which fits, so the quad replaces the placeholder at index 0; the next face makes 2, and the
   * array grows to 102.
   */
  public final void addQuad(Quad quad)
  {
    this.faceCount += 1;
    if (quad.doubleSided)
    {
      this.vertices[quad.vertexA].onDoubleSidedFace = true;
      this.vertices[quad.vertexB].onDoubleSidedFace = true;
      this.vertices[quad.vertexC].onDoubleSidedFace = true;
      this.vertices[quad.vertexD].onDoubleSidedFace = true;
    }
    growFaceArray();
    this.faces[(this.faceCount - 1)] = quad;
  }

  /**
   * Appends a copy of shape with the given transparency and with vertex indices shifted so the
   * copy can point at vertices appended after the existing ones. Colour and current normal are
   * copied.
   */
  final void addShapeCopy(Shape shape, int transparency, int vertexOffset)
  {
    this.faceCount += 1;
    growFaceArray();
    shape.setTransparency(transparency);
    // Vertex indices are shifted by vertexOffset. Example: a quad 0,1,2,3 with offset 10 becomes
    // 10,11,12,13. setTransparency has already changed the source shape as well as the copy.
    Shape copy = new Shape(shape.vertexA + vertexOffset, shape.vertexB + vertexOffset, shape.vertexC + vertexOffset, shape.red, shape.green, shape.blue);
    // Only a four-cornered source has a fourth index to shift.
    if (shape.vertexD != Shape.NO_VERTEX)
      copy.vertexD = (shape.vertexD + vertexOffset);
    copy.transparency = transparency;
    copy.normalX = shape.normalX;
    copy.normalY = shape.normalY;
    copy.normalZ = shape.normalZ;
    this.faces[(this.faceCount - 1)] = copy;
  }

  /**
   * The same rules as addQuad, but with three vertices to mark.
   */
  public final void addTriangle(Triangle triangle)
  {
    this.faceCount += 1;
    if (triangle.doubleSided)
    {
      this.vertices[triangle.vertexA].onDoubleSidedFace = true;
      this.vertices[triangle.vertexB].onDoubleSidedFace = true;
      this.vertices[triangle.vertexC].onDoubleSidedFace = true;
    }
    growFaceArray();
    this.faces[(this.faceCount - 1)] = triangle;
  }

  /**
   * Writes a new vertex at index and counts it. The constructor's placeholder at index 0 is
   * overwritten by the first addVertex(0, ...). An index past the end grows the array to index +
   * 100, so the slots in between stay null.
   */
  public final void addVertex(int index, float x, float y, float z)
  {
    this.vertexCount += 1;
    if (index >= this.vertices.length)
    {
      Vertex[] grown = new Vertex[index + 100];
      System.arraycopy(this.vertices, 0, grown, 0, this.vertices.length);
      this.vertices = grown;
    }
    this.vertices[index] = new Vertex(x, y, z);
  }

  /**
   * Refreshes per-vertex colour averages after face colours were changed without averaging, such
   * as through setFaceColourQuick.
   */
  public final void applyFaceChanges()
  {
    averageVertexColours();
  }

  final void applyRotation(double rotX, double rotY, double rotZ, Vertex pivot)
  {
    // dx, dy and dz hold the position's offset from the pivot, then the turned local offset.
    // Angles wrap into [0, 360) first.
    rotX = normalizeAngle(rotX);
    rotY = normalizeAngle(rotY);
    rotZ = normalizeAngle(rotZ);
    float dx = this.posX - pivot.baseX;
    float dy = this.posY - pivot.baseY;
    float dz = this.posZ - pivot.baseZ;
    // One matrix from the wrapped angles; every later step and every child uses this same matrix.
    this.rotationMatrix.setRotation(rotX, rotY, rotZ);
    // Mesh coordinates and normals are turned in place, while base coordinates stay unchanged.
    transformVertices(this.rotationMatrix);
    transformFaceNormals(this.rotationMatrix);
    // The position's offset from the pivot is turned, so the object swings around the pivot
    // instead of only spinning in place.
    float rx = dx * this.rotationMatrix.m00 + dy * this.rotationMatrix.m01 + dz * this.rotationMatrix.m02;
    float ry = dx * this.rotationMatrix.m10 + dy * this.rotationMatrix.m11 + dz * this.rotationMatrix.m12;
    float rz = dx * this.rotationMatrix.m20 + dy * this.rotationMatrix.m21 + dz * this.rotationMatrix.m22;
    // The local offset turns as well, so a later call with no pivot still finds the same point on
    // the object.
    dx = this.localX * this.rotationMatrix.m00 + this.localY * this.rotationMatrix.m01 + this.localZ * this.rotationMatrix.m02;
    dy = this.localX * this.rotationMatrix.m10 + this.localY * this.rotationMatrix.m11 + this.localZ * this.rotationMatrix.m12;
    dz = this.localX * this.rotationMatrix.m20 + this.localY * this.rotationMatrix.m21 + this.localZ * this.rotationMatrix.m22;
    this.localX = dx;
    this.localY = dy;
    this.localZ = dz;
    this.scratchMatrix.setProduct(this.orientation, this.rotationMatrix);
    this.orientation.set(this.scratchMatrix);
    // The new position is the pivot plus the turned offset.
    this.posX = (rx + pivot.baseX);
    this.posY = (ry + pivot.baseY);
    this.posZ = (rz + pivot.baseZ);
    // Children get the finished matrix rather than the angles, so the angles are wrapped and the
    // matrix built only once for the whole tree.
    if (this.children != null)
      for (int i = 0; i < this.childCount; i++)
        this.children[i].applyRotationMatrix(this.rotationMatrix, pivot);
  }

  /**
   * Does the same as applyRotation but with a given matrix: mesh, normals, position about the
   * pivot, local offset and orientation, then every child.
   */
  final void applyRotationMatrix(Matrix matrix, Vertex pivot)
  {
    float dx = this.posX - pivot.baseX;
    float dy = this.posY - pivot.baseY;
    float dz = this.posZ - pivot.baseZ;
    transformVertices(matrix);
    transformFaceNormals(matrix);
    float rx = dx * matrix.m00 + dy * matrix.m01 + dz * matrix.m02;
    float ry = dx * matrix.m10 + dy * matrix.m11 + dz * matrix.m12;
    float rz = dx * matrix.m20 + dy * matrix.m21 + dz * matrix.m22;
    dx = this.localX * matrix.m00 + this.localY * matrix.m01 + this.localZ * matrix.m02;
    dy = this.localX * matrix.m10 + this.localY * matrix.m11 + this.localZ * matrix.m12;
    dz = this.localX * matrix.m20 + this.localY * matrix.m21 + this.localZ * matrix.m22;
    this.localX = dx;
    this.localY = dy;
    this.localZ = dz;
    this.scratchMatrix.setProduct(this.orientation, matrix);
    this.orientation.set(this.scratchMatrix);
    this.posX = (rx + pivot.baseX);
    this.posY = (ry + pivot.baseY);
    this.posZ = (rz + pivot.baseZ);
    if (this.children != null)
      for (int i = 0; i < this.childCount; i++)
        this.children[i].applyRotationMatrix(matrix, pivot);
  }

  // The last eight vertices are the bounding box corners; false when all lie off one screen edge
  final boolean isBoundsVisible()
  {
    // Needs addBoundingBox followed by cleanUp, so the corners fill the last eight of vertexCount
    // slots, and needs screen coordinates from the current frame.
    int first = this.vertexCount - 8;
    Vertex box1 = this.vertices[(first + 0)];
    Vertex box2 = this.vertices[(first + 1)];
    Vertex box3 = this.vertices[(first + 2)];
    Vertex box4 = this.vertices[(first + 3)];
    Vertex box5 = this.vertices[(first + 4)];
    Vertex box6 = this.vertices[(first + 5)];
    Vertex box7 = this.vertices[(first + 6)];
    Vertex box8 = this.vertices[(first + 7)];
    if ((box1.screenX < 0.0F) && (box2.screenX < 0.0F) && (box3.screenX < 0.0F) && (box4.screenX < 0.0F) && (box5.screenX < 0.0F) && (box6.screenX < 0.0F) && (box7.screenX < 0.0F) && (box8.screenX < 0.0F))
      return false;
    if ((box1.screenY < 0.0F) && (box2.screenY < 0.0F) && (box3.screenY < 0.0F) && (box4.screenY < 0.0F) && (box5.screenY < 0.0F) && (box6.screenY < 0.0F) && (box7.screenY < 0.0F) && (box8.screenY < 0.0F))
      return false;
    // Screen size comes from Render's static width and height; corners that straddle an edge keep
    // the object visible.
    int height = Render.height;
    int width = Render.width;
    if ((box1.screenX > width) && (box2.screenX > width) && (box3.screenX > width) && (box4.screenX > width) && (box5.screenX > width) && (box6.screenX > width) && (box7.screenX > width) && (box8.screenX > width))
      return false;
    if ((box1.screenY > height) && (box2.screenY > height) && (box3.screenY > height) && (box4.screenY > height) && (box5.screenY > height) && (box6.screenY > height) && (box7.screenY > height) && (box8.screenY > height))
      return false;
    return true;
  }

  /**
   * Each face's unit normal is the cross product of the edges from its first vertex to its second
   * and third, using base coordinates. It is stored as both the current normal and the reference
   * normal that resetLocal restores. Example: (0,0,0), (1,0,0), (0,1,0) give edges (1,0,0) and
   * (0,1,0) and normal (0,0,1). A zero-area face has length 0, so its components become NaN.
   * Vertex normals are recomputed from these afterwards.
   */
  final void computeFaceNormals()
  {
    // Runs over the whole array and skips null slots, so unused capacity past faceCount does no
    // harm.
    for (this.loopIndex = 0; this.loopIndex < this.faces.length; this.loopIndex += 1)
    {
      Shape face = this.faces[this.loopIndex];
      if (face != null)
      {
        Vertex v1 = this.vertices[face.vertexA];
        Vertex v2 = this.vertices[face.vertexB];
        Vertex v3 = this.vertices[face.vertexC];
        if ((v1 != null) && (v2 != null) && (v3 != null))
        {
          float ax = v2.baseX - v1.baseX;
          float ay = v2.baseY - v1.baseY;
          float az = v2.baseZ - v1.baseZ;
          float bx = v3.baseX - v1.baseX;
          float by = v3.baseY - v1.baseY;
          float bz = v3.baseZ - v1.baseZ;
          float nx = ay * bz - by * az;
          float ny = az * bx - bz * ax;
          float nz = ax * by - bx * ay;
          float invLength = (float) (1.0D / Math.sqrt(nx * nx + ny * ny + nz * nz));
          face.normalX = (face.faceNormalX = nx * invLength);
          face.normalY = (face.faceNormalY = ny * invLength);
          face.normalZ = (face.faceNormalZ = nz * invLength);
        }
      }
    }
    computeVertexNormals();
  }

  /**
   * Each vertex's values become the average over the faces that use it. Example: faces with 200
   * and 100 give 150. Every vertex's reset() first clears the sums and counts of an earlier
   * average.
   */
  final void averageVertexColours()
  {
    for (int i = 0; i < this.vertices.length; i++)
      if (this.vertices[i] != null)
        this.vertices[i].reset();
    for (int i = 0; i < this.faces.length; i++)
    {
      Shape face = this.faces[i];
      if (face != null)
      {
        Vertex vertex = this.vertices[face.vertexA];
        if (vertex != null)
        {
          vertex.maxRed += face.red;
          vertex.maxGreen += face.green;
          vertex.maxBlue += face.blue;
          vertex.faceCount += 1;
        }
        vertex = this.vertices[face.vertexB];
        if (vertex != null)
        {
          vertex.maxRed += face.red;
          vertex.maxGreen += face.green;
          vertex.maxBlue += face.blue;
          vertex.faceCount += 1;
        }
        vertex = this.vertices[face.vertexC];
        if (vertex != null)
        {
          vertex.maxRed += face.red;
          vertex.maxGreen += face.green;
          vertex.maxBlue += face.blue;
          vertex.faceCount += 1;
        }
        // Only a face with a fourth vertex adds to that vertex.
        if (face.vertexD != Shape.NO_VERTEX)
        {
          vertex = this.vertices[face.vertexD];
          if (vertex != null)
          {
            vertex.maxRed += face.red;
            vertex.maxGreen += face.green;
            vertex.maxBlue += face.blue;
            vertex.faceCount += 1;
          }
        }
      }
    }
    for (int i = 0; i < this.vertices.length; i++)
    {
      Vertex vertex = this.vertices[i];
      if (vertex != null)
      {
        // A vertex used by no face divides by 1, so it keeps the values reset() gave it.
        int divisor = vertex.faceCount == 0 ? 1 : vertex.faceCount;
        vertex.maxRed /= divisor;
        vertex.maxGreen /= divisor;
        vertex.maxBlue /= divisor;
      }
    }
  }

  /**
   * Java's % keeps the sign of the dividend, so negative angles need a full turn added. Example:
   * -30 gives remainder -30 and returns 330; 725 returns 5.
   */
  final double normalizeAngle(double angle)
  {
    double fullTurn = 360.0D;
    double remainder = angle % fullTurn;
    if (remainder < 0.0D)
      return fullTurn + remainder;
    return remainder;
  }

  /**
   * Shrinks both arrays to exactly the counts, dropping spare capacity. After this,
   * getNumberOfVertices and getNumberOfFaces match the counts, and the next add always grows its
   * array. Both counts must be no larger than their arrays.
   */
  public final void cleanUp()
  {
    if (this.vertexCount != this.vertices.length)
    {
      Vertex[] trimmed = new Vertex[this.vertexCount];
      System.arraycopy(this.vertices, 0, trimmed, 0, this.vertexCount);
      this.vertices = trimmed;
    }
    if (this.faceCount != this.faces.length)
    {
      Shape[] trimmed = new Shape[this.faceCount];
      System.arraycopy(this.faces, 0, trimmed, 0, this.faceCount);
      this.faces = trimmed;
    }
  }

  /**
   * Replaces the vertex array with vertexCount null slots; existing vertices are dropped.
   */
  final void allocateVertices()
  {
    this.vertices = new Vertex[this.vertexCount];
  }

  final void computeVertexNormals()
  {
    int i;
    // Every vertex's reset() runs before any face is accumulated onto it.
    for (i = 0; i < this.vertices.length; i++)
    {
      Vertex vertex = this.vertices[i];
      if (vertex != null)
        vertex.reset();
    }
    // Each face adds its colour and reference normal to every vertex it uses, so shared vertices
    // get a normal blended from all their faces.
    for (i = 0; i < this.faces.length; i++)
    {
      Shape face = this.faces[i];
      if (face != null)
      {
        Vertex vertex = this.vertices[face.vertexA];
        if (vertex != null)
        {
          vertex.maxRed += face.red;
          vertex.maxGreen += face.green;
          vertex.maxBlue += face.blue;
          vertex.faceCount += 1;
          vertex.prevNormalX += face.faceNormalX;
          vertex.prevNormalY += face.faceNormalY;
          vertex.prevNormalZ += face.faceNormalZ;
        }
        vertex = this.vertices[face.vertexB];
        if (vertex != null)
        {
          vertex.maxRed += face.red;
          vertex.maxGreen += face.green;
          vertex.maxBlue += face.blue;
          vertex.faceCount += 1;
          vertex.prevNormalX += face.faceNormalX;
          vertex.prevNormalY += face.faceNormalY;
          vertex.prevNormalZ += face.faceNormalZ;
        }
        vertex = this.vertices[face.vertexC];
        if (vertex != null)
        {
          vertex.maxRed += face.red;
          vertex.maxGreen += face.green;
          vertex.maxBlue += face.blue;
          vertex.faceCount += 1;
          vertex.prevNormalX += face.faceNormalX;
          vertex.prevNormalY += face.faceNormalY;
          vertex.prevNormalZ += face.faceNormalZ;
        }
        if (face.vertexD != Shape.NO_VERTEX)
        {
          vertex = this.vertices[face.vertexD];
          if (vertex != null)
          {
            vertex.maxRed += face.red;
            vertex.maxGreen += face.green;
            vertex.maxBlue += face.blue;
            vertex.faceCount += 1;
            vertex.prevNormalX += face.faceNormalX;
            vertex.prevNormalY += face.faceNormalY;
            vertex.prevNormalZ += face.faceNormalZ;
          }
        }
      }
    }
    for (i = 0; i < this.vertices.length; i++)
    {
      Vertex vertex = this.vertices[i];
      if (vertex != null)
      {
        // Averaging divides by the face count, then the normal is rescaled to unit length. Normals
        // that cancel out, such as those of two opposite faces, leave length 0 and NaN components.
        int divisor = vertex.faceCount == 0 ? 1 : vertex.faceCount;
        vertex.maxRed /= divisor;
        vertex.maxGreen /= divisor;
        vertex.maxBlue /= divisor;
        vertex.prevNormalX /= (float) divisor;
        vertex.prevNormalY /= (float) divisor;
        vertex.prevNormalZ /= (float) divisor;
        float invLength = (float) (1.0D / Math.sqrt(vertex.prevNormalX * vertex.prevNormalX + vertex.prevNormalY * vertex.prevNormalY + vertex.prevNormalZ * vertex.prevNormalZ));
        vertex.prevNormalX *= invLength;
        vertex.prevNormalY *= invLength;
        vertex.prevNormalZ *= invLength;
        // The smoothed normal is written to the current normal too, undoing any earlier rotation
        // of it.
        vertex.normalX = vertex.prevNormalX;
        vertex.normalY = vertex.prevNormalY;
        vertex.normalZ = vertex.prevNormalZ;
      }
    }
  }

  /**
   * dest must differ from a and b, because dest.x is written before a.x and b.x are read
   * again.
   */
  private final void cross(Vertex dest, Vertex a, Vertex b)
  {
    dest.x = (a.y * b.z - a.z * b.y);
    dest.y = (a.z * b.x - a.x * b.z);
    dest.z = (a.x * b.y - a.y * b.x);
  }

  /**
   * True for a face that culling hides because it turns away from the viewer; renderers skip it.
   * False when the face's flag is set or culling is off. Otherwise true only for a positive 2D
   * cross product of two edges. Example: corner1 (0,0), corner0 (1,0) and corner2 (0,1) give 1, so
   * true; a zero-area face gives false.
   */
  final boolean isBackFacing(Shape face)
  {
    if (face.doubleSided)
      return false;
    float crossZ;
    if (this.culling)
    {
      this.corner0 = this.vertices[face.vertexA];
      this.corner1 = this.vertices[face.vertexB];
      this.corner2 = this.vertices[face.vertexC];
      // The triangle branch is taken when vertexD is at or above Shape.NO_VERTEX. It uses the two
      // edges that leave the second vertex.
      if (face.vertexD >= Shape.NO_VERTEX)
      {
        this.edgeX1 = (this.corner0.screenX - this.corner1.screenX);
        this.edgeX2 = (this.corner2.screenX - this.corner1.screenX);
        this.edgeY1 = (this.corner0.screenY - this.corner1.screenY);
        this.edgeY2 = (this.corner2.screenY - this.corner1.screenY);
        crossZ = this.edgeX1 * this.edgeY2 - this.edgeY1 * this.edgeX2;
        if (crossZ > 0.0F)
          return true;
        return false;
      }
      // A four-cornered face uses the edges from its third vertex to its first and fourth.
      this.corner3 = this.vertices[((Quad) face).vertexD];
      this.edgeX1 = (this.corner0.screenX - this.corner2.screenX);
      this.edgeX2 = (this.corner3.screenX - this.corner2.screenX);
      this.edgeY1 = (this.corner0.screenY - this.corner2.screenY);
      this.edgeY2 = (this.corner3.screenY - this.corner2.screenY);
      crossZ = this.edgeX1 * this.edgeY2 - this.edgeY1 * this.edgeX2;
      if (crossZ > 0.0F)
        return true;
      return false;
    }
    return false;
  }

  /**
   * Drops the renderer, scratch vectors and all matrices for this object and its whole subtree,
   * and empties the child slots. After this, any method that uses the renderer, a matrix or a
   * child throws NullPointerException.
   */
  final void clearReferences()
  {
    this.renderer = null;
    this.defaultFace = null;
    this.rotationPivot = null;
    this.corner0 = null;
    this.corner1 = null;
    this.corner2 = null;
    this.corner3 = null;
    this.edge1 = null;
    this.edge2 = null;
    this.pvec = null;
    this.tvec = null;
    this.qvec = null;
    this.rotationMatrix = null;
    this.tempMatrix = null;
    this.savedOrientation = null;
    this.scratchMatrix = null;
    this.cameraMatrix = null;
    this.orientation = null;
    if (this.children == null)
      return;
    for (int i = 0; i < this.children.length; i++)
    {
      this.children[i].clearReferences();
      this.children[i] = null;
    }
  }

  private final double dot(Vertex v1, Vertex v2)
  {
    return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
  }

  /**
   * Asks every four-cornered face in this object and its descendants to triangulate against the
   * current vertices. pickFace reads the Quad's triangle and otherTriangle index triples.
   */
  final void updateQuads()
  {
    for (int i = 0; i < this.faceCount; i++)
    {
      Shape face = this.faces[i];
      if ((face != null) && (face.vertexD != Shape.NO_VERTEX))
        ((Quad) face).triangulate(this.vertices);
    }
    for (int i = 0; i < this.childCount; i++)
      this.children[i].updateQuads();
  }

  /**
   * Grows only when faceCount already exceeds the length, leaving 100 spare slots, so callers must
   * raise faceCount first.
   */
  final void growFaceArray()
  {
    if (this.faceCount > this.faces.length)
    {
      Shape[] grown = new Shape[this.faceCount + 100];
      System.arraycopy(this.faces, 0, grown, 0, this.faces.length);
      this.faces = grown;
    }
  }

  /**
   * Returns a new vertex at the position only; the local offset used as a default pivot is not
   * added.
   */
  public final Vertex getCenter()
  {
    return new Vertex(this.posX, this.posY, this.posZ);
  }

  /**
   * Depth-first search of the subtree for the first descendant with the id; this object itself is
   * not checked. Returns null when nothing matches or there are no children.
   */
  final Object3d findChildById(int childId)
  {
    Object3d found = null;
    if (this.children == null)
      return found;
    for (int i = 0; i < this.children.length; i++)
    {
      if (this.children[i].id == childId)
        return this.children[i];
      found = this.children[i].findChildById(childId);
      if (found != null)
        return found;
    }
    return found;
  }

  /**
   * The same depth-first search as findChildById, matching with equals against each descendant's
   * name.
   */
  final Object3d findChildByName(String childName)
  {
    Object3d found = null;
    if (this.children == null)
      return found;
    for (int i = 0; i < this.children.length; i++)
    {
      if (this.children[i].name.equals(childName))
        return this.children[i];
      found = this.children[i].findChildByName(childName);
      if (found != null)
        return found;
    }
    return found;
  }

  public final Object3d[] getChildObjects()
  {
    return this.children;
  }

  public final boolean getCollidable()
  {
    return this.collidable;
  }

  public final boolean getCulling()
  {
    return this.culling;
  }

  public final Shape getFace(int index)
  {
    if ((index >= 0) && (index < this.faces.length))
      return this.faces[index];
    return null;
  }

  /**
   * Packs the face colour as 0xRRGGBB. Example: red 255, green 128, blue 0 give 255<<16 | 128<<8 =
   * 16744448. Returns -1 for a null slot or an index at or past the array length; a negative index
   * throws instead.
   */
  public final int getFaceColour(int index)
  {
    if (index < this.faces.length)
    {
      Shape face = this.faces[index];
      if (face != null)
        return face.red << 16 | face.green << 8 | face.blue;
      return -1;
    }
    return -1;
  }

  public final int getID()
  {
    return this.id;
  }

  /**
   * Overwrites the vertex's x, y and z with its base coordinates turned by orientation, and
   * returns the same vertex.
   */
  final Vertex rotateVertex(Vertex vertex)
  {
    float rx = vertex.baseX * this.orientation.m00 + vertex.baseY * this.orientation.m01 + vertex.baseZ * this.orientation.m02;
    float ry = vertex.baseX * this.orientation.m10 + vertex.baseY * this.orientation.m11 + vertex.baseZ * this.orientation.m12;
    float rz = vertex.baseX * this.orientation.m20 + vertex.baseY * this.orientation.m21 + vertex.baseZ * this.orientation.m22;
    vertex.x = rx;
    vertex.y = ry;
    vertex.z = rz;
    return vertex;
  }

  public final String getName()
  {
    return new String(this.name);
  }

  /**
   * Reports the array length, which counts null spare slots until cleanUp has run.
   */
  public final int getNumberOfFaces()
  {
    return this.faces.length;
  }

  /**
   * Array lengths of this object plus all descendants, found recursively.
   */
  public final int getNumberOfSubFaces()
  {
    int total = this.faces.length;
    for (int i = 0; i < this.childCount; i++)
      total += this.children[i].getNumberOfSubFaces();
    return total;
  }

  public final int getNumberOfSubVertices()
  {
    int total = this.vertices.length;
    for (int i = 0; i < this.childCount; i++)
      total += this.children[i].getNumberOfSubVertices();
    return total;
  }

  public final int getNumberOfVertices()
  {
    return this.vertices.length;
  }

  public final Render getRenderer()
  {
    return this.renderer;
  }

  public final Shape[] getShapeArray()
  {
    return this.faces;
  }

  public final boolean getUseVertexUVCoords()
  {
    return this.useVertexUVCoords;
  }

  public final Vertex getVertex(int index)
  {
    if ((index >= 0) && (index < this.vertices.length))
      return this.vertices[index];
    return null;
  }

  public final Vertex[] getVertexArray()
  {
    return this.vertices;
  }

  public final boolean getVisible()
  {
    return this.visible;
  }

  /**
   * Returns a new vertex at the mesh coordinates plus the position, or null for an index out of
   * range or an empty slot.
   */
  public Vertex getWorldVertex(int index)
  {
    Vertex vertex = null;
    if ((index >= 0) && (index < this.vertices.length))
      vertex = this.vertices[index];
    if (vertex != null)
    {
      Vertex worldVertex = new Vertex();
      worldVertex.x = (vertex.x + this.posX);
      worldVertex.y = (vertex.y + this.posY);
      worldVertex.z = (vertex.z + this.posZ);
      return worldVertex;
    }
    return null;
  }

  /**
   * Initializes this object's renderer, then each child's.
   */
  final void prepareRenderer()
  {
    this.renderer.init();
    for (int i = 0; i < this.childCount; i++)
      this.children[i].prepareRenderer();
  }

  // Ray/triangle intersection; on a hit the result is stored in HitPoint
  final boolean intersectTriangle(Vertex v1, Vertex v2, Vertex v3, Vertex origin, Vertex direction, int faceIndex, Shape face)
  {
    // The position is added to both points and then cancels, so the edges are plain mesh
    // differences.
    subtractPositions(this.edge1, v2, v1);
    subtractPositions(this.edge2, v3, v1);
    cross(this.pvec, direction, this.edge2);
    double det = dot(this.edge1, this.pvec);
    // A determinant this close to zero means the ray is parallel to the triangle's plane.
    if ((det < EPSILON) && (det > -EPSILON))
      return false;
    // Example: triangle (0,0,0), (1,0,0), (0,1,0) at position 0, start (0.2,0.2,1), end
    // (0.2,0.2,-1). Direction (0,0,-2) gives pvec (2,0,0), det 2, u 0.2, v 0.2 and t 0.5, so the
    // hit is (0.2,0.2,0).
    double invDet = 1.0D / det;
    // The origin is already in world space, so only the triangle's vertex gets the position added.
    subtractFromPosition(this.tvec, origin, v1);
    double u = dot(this.tvec, this.pvec) * invDet;
    if ((u < 0.0D) || (u > 1.0D))
      return false;
    cross(this.qvec, this.tvec, this.edge1);
    double v = dot(direction, this.qvec) * invDet;
    if ((v < 0.0D) || (u + v > 1.0D))
      return false;
    // The direction spans from start to end, so t from 0 to 1 limits hits to the segment between
    // the two points.
    double t = dot(this.edge2, this.qvec) * invDet;
    if ((t < 0.0D) || (t > 1.0D))
      return false;
    // Every hit overwrites the static HitPoint, so only the latest successful test stays there.
    HitPoint.x = (origin.x + t * direction.x);
    HitPoint.y = (origin.y + t * direction.y);
    HitPoint.z = (origin.z + t * direction.z);
    HitPoint.pointDistance = t;
    HitPoint.faceId = faceIndex;
    HitPoint.worldPos = this.id;
    HitPoint.objectName = this.name;
    if (HitPoint.recordNormal)
    {
      HitPoint.normalX = face.normalX;
      HitPoint.normalY = face.normalY;
      HitPoint.normalZ = face.normalZ;
    }
    return true;
  }

  /**
   * World coordinates are the turned mesh coordinates plus the position, or the mesh coordinates
   * alone in ABSOLUTE_SHIFT mode. Every slot is read without a null check, so the array must hold
   * no null entries, as after cleanUp.
   */
  final void updateWorldCoords()
  {
    int i;
    if (this.mode != ABSOLUTE_SHIFT)
      for (i = 0; i < this.vertices.length; i++)
      {
        Vertex vertex = this.vertices[i];
        vertex.worldX = vertex.x + this.posX;
        vertex.worldY = vertex.y + this.posY;
        vertex.worldZ = vertex.z + this.posZ;
      }
    else
      for (i = 0; i < this.vertices.length; i++)
      {
        Vertex vertex = this.vertices[i];
        vertex.worldX = vertex.x;
        vertex.worldY = vertex.y;
        vertex.worldZ = vertex.z;
      }
    for (i = 0; i < this.childCount; i++)
      this.children[i].updateWorldCoords();
  }

  // Appends the eight corners of the local bounding box (which always contains the origin) as vertices
  final void addBoundingBox()
  {
    // Min and max start at 0, so the box always contains the origin. Example: base x from 2 to 5
    // gives minX 0 and maxX 5.
    float minX = 0.0F;
    float minY = 0.0F;
    float minZ = 0.0F;
    float maxX = 0.0F;
    float maxY = 0.0F;
    float maxZ = 0.0F;
    for (int i = 0; i < this.vertices.length; i++)
    {
      Vertex vertex = this.vertices[i];
      if (vertex != null)
      {
        if (vertex.baseX < minX)
          minX = vertex.baseX;
        if (vertex.baseX > maxX)
          maxX = vertex.baseX;
        if (vertex.baseY < minY)
          minY = vertex.baseY;
        if (vertex.baseY > maxY)
          maxY = vertex.baseY;
        if (vertex.baseZ < minZ)
          minZ = vertex.baseZ;
        if (vertex.baseZ > maxZ)
          maxZ = vertex.baseZ;
      }
    }
    // A mesh whose base coordinates are all zero gets no corners, and boundsAdded stays false.
    if ((minX != 0.0F) || (minY != 0.0F) || (minZ != 0.0F) || (maxX != 0.0F) || (maxY != 0.0F) || (maxZ != 0.0F))
    {
      // The first four corners lie on the minZ side and the last four on the maxZ side, each side
      // going around from min/min.
      addVertex(this.vertexCount, minX, minY, minZ);
      addVertex(this.vertexCount, maxX, minY, minZ);
      addVertex(this.vertexCount, maxX, maxY, minZ);
      addVertex(this.vertexCount, minX, maxY, minZ);
      addVertex(this.vertexCount, minX, minY, maxZ);
      addVertex(this.vertexCount, maxX, minY, maxZ);
      addVertex(this.vertexCount, maxX, maxY, maxZ);
      addVertex(this.vertexCount, minX, maxY, maxZ);
      this.boundsAdded = true;
    }
  }

  /**
   * Slot 0 holds a placeholder vertex and triangle while both counts start at 0, so the first
   * vertex and face added at index 0 replace them. Position and origin both start at the given
   * point, and orientation starts as the identity.
   */
  public Object3d(double x, double y, double z)
  {
    this.faces = new Shape[1];
    this.vertices = new Vertex[1];
    this.smoothShading = true;
    this.useVertexUVCoords = false;
    this.hitCount = 0;
    this.drawCount = 0;
    this.sortKey = 0;
    this.localX = 0.0F;
    this.localY = 0.0F;
    this.localZ = 0.0F;
    this.parentOffsetX = 0.0F;
    this.posX = this.originX = (float) x;
    this.posY = this.originY = (float) y;
    this.posZ = this.originZ = (float) z;
    this.orientation = new Matrix();
    this.orientation.setIdentity();
    this.tempMatrix = new Matrix();
    this.savedOrientation = new Matrix();
    this.rotationMatrix = new Matrix();
    this.scratchMatrix = new Matrix();
    this.cameraMatrix = new Matrix();
    this.vertices[0] = new Vertex(0.0F, 0.0F, 0.0F);
    this.faces[0] = new Triangle(0, 0, 0, 0, 0, 0);
    this.vertexCount = 0;
    this.faceCount = 0;
  }

  /**
   * Calls orthonormalize on the orientation of this object and of every descendant.
   */
  final void resetOrientation()
  {
    this.orientation.orthonormalize();
    if (this.children == null)
      return;
    for (int i = 0; i < this.childCount; i++)
      this.children[i].resetOrientation();
  }

  /**
   * Stops at the first face hit, testing this object's faces in order before its children, so the
   * result is any hit, not the nearest; HitPoint then describes that hit.
   */
  public final boolean pick(Vertex start, Vertex end)
  {
    subtractVectors(this.pickDirection, end, start);
    for (int i = 0; i < this.faceCount; i++)
      if (pickFace(start, end, i))
        return true;
    for (int i = 0; i < this.childCount; i++)
      if (this.children[i].pick(start, end))
        return true;
    return false;
  }

  public final boolean pickClosest(Vertex start, Vertex end)
  {
    int found = 0;
    int foundInChild = 0;
    int nearestFace = -1;
    int nearestChild = -1;
    double nearestDistance = Double.MAX_VALUE;
    subtractVectors(this.pickDirection, end, start);
    // Keeps only the hit with the smallest ray parameter. Example: hits at 0.7 and then 0.3 leave
    // nearestDistance = 0.3.
    for (int n = 0; n < this.faceCount; n++)
      if ((pickFace(start, end, n)) && (HitPoint.pointDistance < nearestDistance))
      {
        nearestDistance = HitPoint.pointDistance;
        nearestFace = n;
        found = 1;
      }
    for (int n = 0; n < this.childCount; n++)
      if ((this.children[n].pickClosest(start, end)) && (HitPoint.pointDistance < nearestDistance))
      {
        nearestDistance = HitPoint.pointDistance;
        nearestChild = n;
        found = 1;
        foundInChild = 1;
      }
    // Every later test overwrites HitPoint, so the winning face is tested once more to leave its
    // data there; a winning child finds its own nearest face again.
    if (found != 0)
    {
      if (foundInChild != 0)
        return this.children[nearestChild].pickClosest(start, end);
      return pickFace(start, end, nearestFace);
    }
    return false;
  }

  /**
   * faceIndex must be within faces.length. A quad is tested as two triangles, using the Quad's
   * two index triples.
   */
  public final boolean pickFace(Vertex start, Vertex end, int faceIndex)
  {
    Shape face = this.faces[faceIndex];
    if (face == null)
      return false;
    Vertex v1 = this.vertices[face.vertexA];
    Vertex v2 = this.vertices[face.vertexB];
    Vertex v3 = this.vertices[face.vertexC];
    if (face.vertexD != Shape.NO_VERTEX)
    {
      v1 = this.vertices[((Quad) face).triangle[0]];
      v2 = this.vertices[((Quad) face).triangle[1]];
      v3 = this.vertices[((Quad) face).triangle[2]];
      if (intersectTriangle(v1, v2, v3, start, this.pickDirection, faceIndex, face))
        return true;
      v1 = this.vertices[((Quad) face).otherTriangle[0]];
      v2 = this.vertices[((Quad) face).otherTriangle[1]];
      v3 = this.vertices[((Quad) face).otherTriangle[2]];
      if (intersectTriangle(v1, v2, v3, start, this.pickDirection, faceIndex, face))
        return true;
    }
    else
    {
      if (intersectTriangle(v1, v2, v3, start, this.pickDirection, faceIndex, face))
        return true;
    }
    return false;
  }

  /**
   * Call after the mesh is built: it computes normals, then adds bounding corners at most once,
   * because boundsAdded blocks a second box. The following cleanUp leaves the corners as the last
   * eight vertices, which isBoundsVisible relies on. The radius is the largest base-coordinate
   * distance from the local origin, corners included. Example: a vertex at (3,4,0) gives 5.
   */
  public final void prepForDisplay(boolean addBounds)
  {
    computeFaceNormals();
    if ((addBounds) && (!this.boundsAdded))
    {
      addBoundingBox();
      cleanUp();
    }
    this.radius = 0.0D;
    for (this.loopIndex = 0; this.loopIndex < this.vertices.length; this.loopIndex += 1)
    {
      Vertex vertex = this.vertices[this.loopIndex];
      if (vertex != null)
      {
        double distance = Math.sqrt(vertex.baseX * vertex.baseX + vertex.baseY * vertex.baseY + vertex.baseZ * vertex.baseZ);
        if (distance > this.radius)
          this.radius = distance;
      }
    }
  }

  /**
   * Recomputes vertex colour averages and normals from the faces' stored reference normals,
   * without recomputing those face normals.
   */
  public final void recreateVertexNormals()
  {
    computeVertexNormals();
  }

  final void render(int[] pixels, double[] depthBuffer, Light[] lights, boolean boundingBoxes)
  {
    this.renderer.render(this, pixels, depthBuffer, lights, boundingBoxes);
    // A renderer whose TRANSPARENCY is 1 stops the recursion, so children are not drawn by this
    // call. This object's own visible flag is not checked here; only the children's are.
    if ((this.children == null) || (this.renderer.TRANSPARENCY == 1))
      return;
    for (int i = 0; i < this.childCount; i++)
    {
      Object3d child = this.children[i];
      if (!child.visible)
        continue;
      child.render(pixels, depthBuffer, lights, boundingBoxes);
    }
  }

  /**
   * Puts the local offset and face normals back to their values before any rotation; vertex
   * positions and vertex normals are left as they are.
   */
  final void resetLocal()
  {
    this.localX = this.baseX;
    this.localY = this.baseY;
    this.localZ = this.baseZ;
    for (this.loopIndex = 0; this.loopIndex < this.faces.length; this.loopIndex += 1)
    {
      Shape face = this.faces[this.loopIndex];
      if (face != null)
      {
        face.normalX = face.faceNormalX;
        face.normalY = face.faceNormalY;
        face.normalZ = face.faceNormalZ;
      }
    }
  }

  /**
   * Multiplies each face's current normal by the 3x3 part of the matrix; the reference normals
   * stay unchanged.
   */
  final void transformFaceNormals(Matrix matrix)
  {
    for (this.loopIndex = 0; this.loopIndex < this.faces.length; this.loopIndex += 1)
    {
      Shape face = this.faces[this.loopIndex];
      if (face != null)
      {
        float rx = face.normalX * matrix.m00 + face.normalY * matrix.m01 + face.normalZ * matrix.m02;
        float ry = face.normalX * matrix.m10 + face.normalY * matrix.m11 + face.normalZ * matrix.m12;
        float rz = face.normalX * matrix.m20 + face.normalY * matrix.m21 + face.normalZ * matrix.m22;
        face.normalX = rx;
        face.normalY = ry;
        face.normalZ = rz;
      }
    }
  }

  /**
   * Turns the object about its own axes. The current orientation is first undone with its
   * normalized transpose, the inverse of a pure rotation, and the orientation and local values are
   * reset. The new rotation is then applied to the unrotated mesh, and the saved orientation is
   * applied again. Children follow each of the three steps through applyRotationMatrix.
   */
  public final void rotateLocal(double rotX, double rotY, double rotZ, double pivotX, double pivotY, double pivotZ)
  {
    this.savedOrientation.set(this.orientation);
    this.rotationPivot.baseX = (float) pivotX;
    this.rotationPivot.baseY = (float) pivotY;
    this.rotationPivot.baseZ = (float) pivotZ;
    this.tempMatrix.clear();
    this.tempMatrix.setNormalizedTranspose(this.orientation);
    applyRotationMatrix(this.tempMatrix, this.rotationPivot);
    this.orientation.setIdentity();
    resetLocal();
    applyRotation(rotX, rotY, rotZ, this.rotationPivot);
    applyRotationMatrix(this.savedOrientation, this.rotationPivot);
  }

  /**
   * The pivot defaults to the position plus the local offset.
   */
  public final void rotateLocal(double rotX, double rotY, double rotZ)
  {
    rotateLocal(rotX, rotY, rotZ, this.posX + this.localX, this.posY + this.localY, this.posZ + this.localZ);
  }

  /**
   * Turns each vertex's mesh coordinates and its normal in place; base coordinates stay unchanged,
   * so a vertex can later be rebuilt from them with rotateVertex.
   */
  final void transformVertices(Matrix matrix)
  {
    for (this.loopIndex = 0; this.loopIndex < this.vertices.length; this.loopIndex += 1)
    {
      Vertex vertex = this.vertices[this.loopIndex];
      if (vertex != null)
      {
        float rx = vertex.x * matrix.m00 + vertex.y * matrix.m01 + vertex.z * matrix.m02;
        float ry = vertex.x * matrix.m10 + vertex.y * matrix.m11 + vertex.z * matrix.m12;
        float rz = vertex.x * matrix.m20 + vertex.y * matrix.m21 + vertex.z * matrix.m22;
        vertex.x = rx;
        vertex.y = ry;
        vertex.z = rz;
        rx = vertex.normalX * matrix.m00 + vertex.normalY * matrix.m01 + vertex.normalZ * matrix.m02;
        ry = vertex.normalX * matrix.m10 + vertex.normalY * matrix.m11 + vertex.normalZ * matrix.m12;
        rz = vertex.normalX * matrix.m20 + vertex.normalY * matrix.m21 + vertex.normalZ * matrix.m22;
        vertex.normalX = rx;
        vertex.normalY = ry;
        vertex.normalZ = rz;
      }
    }
  }

  /**
   * The pivot is a world point; the angles turn the whole subtree about it through applyRotation.
   */
  public final void rotateWorld(double rotX, double rotY, double rotZ, double pivotX, double pivotY, double pivotZ)
  {
    this.rotationPivot.baseX = (float) pivotX;
    this.rotationPivot.baseY = (float) pivotY;
    this.rotationPivot.baseZ = (float) pivotZ;
    applyRotation(rotX, rotY, rotZ, this.rotationPivot);
  }

  /**
   * The pivot defaults to the position plus the local offset.
   */
  public final void rotateWorld(double rotX, double rotY, double rotZ)
  {
    rotateWorld(rotX, rotY, rotZ, this.posX + this.localX, this.posY + this.localY, this.posZ + this.localZ);
  }

  /**
   * Scales base and current coordinates of every vertex about the local origin, then does the same
   * for each child about that child's own origin. Positions and normals are left unchanged. The
   * radius is rebuilt from the scaled current coordinates; example: scale 2 moves (1,0,0) to
   * (2,0,0), giving radius 2.
   */
  public final void scaleObject(double scaleX, double scaleY, double scaleZ)
  {
    this.radius = 0.0D;
    for (this.loopIndex = 0; this.loopIndex < this.vertices.length; this.loopIndex += 1)
    {
      Vertex vertex = this.vertices[this.loopIndex];
      if (vertex != null)
      {
        vertex.baseX = ((float) (vertex.baseX * scaleX));
        vertex.baseY = ((float) (vertex.baseY * scaleY));
        vertex.baseZ = ((float) (vertex.baseZ * scaleZ));
        vertex.x = ((float) (vertex.x * scaleX));
        vertex.y = ((float) (vertex.y * scaleY));
        vertex.z = ((float) (vertex.z * scaleZ));
        double distance = Math.sqrt(vertex.x * vertex.x + vertex.y * vertex.y + vertex.z * vertex.z);
        if (distance > this.radius)
          this.radius = distance;
      }
    }
    if (this.children != null)
      for (int i = 0; i < this.childCount; i++)
        this.children[i].scaleObject(scaleX, scaleY, scaleZ);
  }

  /**
   * Gives every face the same texture index without changing the renderer's flags.
   */
  public final void setAllTextures(int textureIndex)
  {
    for (int i = 0; i < this.faces.length; i++)
      if (this.faces[i] != null)
        this.faces[i].textureIndex = textureIndex;
  }

  public final void setAmbientColour(int ambientRed, int ambientGreen, int ambientBlue)
  {
    this.ambientRed = ambientRed;
    this.ambientGreen = ambientGreen;
    this.ambientBlue = ambientBlue;
  }

  public final void setCollidable(boolean collidable)
  {
    this.collidable = collidable;
  }

  /**
   * Recolours every face, then averages the colours into the vertices once.
   */
  public final void setColour(int red, int green, int blue)
  {
    for (int i = 0; i < this.faces.length; i++)
      if (this.faces[i] != null)
        this.faces[i].setColour(red, green, blue);
    averageVertexColours();
  }

  public final void setCulling(boolean culling)
  {
    this.culling = culling;
  }

  /**
   * Colours one face and then re-averages every vertex; setFaceColourQuick skips that averaging,
   * and applyFaceChanges can run it once after a batch.
   */
  public final void setFaceColour(int faceIndex, int red, int green, int blue)
  {
    setFaceColourQuick(faceIndex, red, green, blue);
    averageVertexColours();
  }

  /**
   * Ignores indices at or past the array length and empty slots; a negative index throws.
   */
  public final void setFaceColourQuick(int faceIndex, int red, int green, int blue)
  {
    if (faceIndex < this.faces.length)
      if (this.faces[faceIndex] != null)
        this.faces[faceIndex].setColour(red, green, blue);
  }

  public final void setName(String newName)
  {
    this.name = new String(newName);
  }

  public final void setPosition(double x, double y, double z)
  {
    this.posX = (float) x;
    this.posY = (float) y;
    this.posZ = (float) z;
  }

  public final void setRenderer(Render newRenderer)
  {
    // Ignored in ABSOLUTE_SHIFT mode. Children keep their own renderer; propagateRenderer sets it on all
    // descendants.
    if (this.mode == ABSOLUTE_SHIFT)
      return;
    this.renderer = newRenderer;
  }

  /**
   * Replaces the array but leaves faceCount unchanged, so callers must keep the two consistent.
   */
  public final void setShapeArray(Shape[] shapes)
  {
    this.faces = shapes;
  }

  /**
   * Switches the renderer to per-face textures before storing this face's texture index.
   */
  public final void setTexture(int faceIndex, int textureIndex)
  {
    if (!this.renderer.useFaceTexture)
      this.renderer.useFaceTexture = true;
    if (this.faces[faceIndex] != null)
      this.faces[faceIndex].textureIndex = textureIndex;
  }

  /**
   * Switches the renderer to one texture for the whole object.
   */
  public final void setTexture(int textureIndex)
  {
    if (this.renderer.useFaceTexture)
      this.renderer.useFaceTexture = false;
    this.renderer.activeTexture = textureIndex;
  }

  public final void setUseVertexUVCoords(boolean useVertexUVCoords)
  {
    this.useVertexUVCoords = useVertexUVCoords;
  }

  /**
   * faceNumber counts from 1. A face whose vertexD is below Shape.NO_VERTEX gets the full unit
   * square at its four corners. Any other face gets a triangle over half the square, chosen by
   * variant 1 or 2; other variants leave its UVs as they were.
   */
  protected final void setFaceUVs(int faceNumber, int variant)
  {
    Shape face = this.faces[(faceNumber - 1)];
    if (face != null)
    {
      if (face.vertexD < Shape.NO_VERTEX)
      {
        face.setUV(0.0D, 0.0D, 1.0D, 0.0D, 1.0D, 1.0D, 0.0D, 1.0D);
      }
      else
        switch (variant)
        {
        case 1:
          face.setUV(0.5D, 0.0D, 1.0D, 1.0D, 0.0D, 1.0D, 0.0D, 0.0D);
          break;
        case 2:
          face.setUV(0.0D, 0.0D, 1.0D, 0.0D, 0.5D, 1.0D, 0.0D, 0.0D);
        }
      this.faces[(faceNumber - 1)] = face;
    }
  }

  public final void setVertexArray(Vertex[] vertexArray)
  {
    this.vertices = vertexArray;
  }

  public final void setVertexTexture(int vertexIndex, int textureIndex)
  {
    if (this.vertices[vertexIndex] != null)
      this.vertices[vertexIndex].setTextureIndex(textureIndex);
  }

  public final void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  /**
   * Same scheme as setFaceUVs but within the rectangle from left to right and top to bottom, with
   * variants 0 to 3 for the second kind of face. Example: left 0 and right 64 put the apex of
   * variants 1 and 2 at 32.
   */
  protected final void setFaceWrapUVs(int faceNumber, int variant, float left, float right, float top, float bottom)
  {
    Shape face = this.faces[(faceNumber - 1)];
    if (face != null)
    {
      if (face.vertexD < Shape.NO_VERTEX)
      {
        face.setWrapUV(left, top, right, top, right, bottom, left, bottom);
      }
      else
        switch (variant)
        {
        case 0:
          face.setWrapUV(left, top, right, top, right, bottom, 0.0D, 0.0D);
          break;
        case 1:
          face.setWrapUV((left + right) / 2.0F, top, right, bottom, left, bottom, 0.0D, 0.0D);
          break;
        case 2:
          face.setWrapUV(left, top, right, top, (left + right) / 2.0F, bottom, 0.0D, 0.0D);
          break;
        case 3:
          face.setWrapUV(left, top, left, bottom, right, bottom, 0.0D, 0.0D);
        }
      this.faces[(faceNumber - 1)] = face;
    }
  }

  /**
   * Sets the renderer on every descendant but not on this object, and skips the ABSOLUTE_SHIFT
   * check that setRenderer makes.
   */
  final void propagateRenderer(Render newRenderer)
  {
    for (int i = 0; i < this.childCount; i++)
    {
      this.children[i].renderer = newRenderer;
      this.children[i].propagateRenderer(newRenderer);
    }
  }

  final void updateScreenCoords()
  {
    int i;
    // The renderer's wrapUv flag picks which UV set is copied into the integer fields.
    if (this.renderer.wrapUv)
      for (i = 0; i < this.faces.length; i++)
      {
        Shape face = this.faces[i];
        if (face != null)
        {
          // The int cast drops the fraction toward zero. Example: 12.9 becomes 12 and -0.5 becomes
          // 0.
          face.u1Fixed = ((int) face.wrapU1);
          face.u2Fixed = ((int) face.wrapU2);
          face.u3Fixed = ((int) face.wrapU3);
          face.u4Fixed = ((int) face.wrapU4);
          face.v1Fixed = ((int) face.wrapV1);
          face.v2Fixed = ((int) face.wrapV2);
          face.v3Fixed = ((int) face.wrapV3);
          face.v4Fixed = ((int) face.wrapV4);
        }
      }
    else
      for (i = 0; i < this.faces.length; i++)
      {
        Shape face = this.faces[i];
        if (face != null)
        {
          face.u1Fixed = ((int) face.u1);
          face.u2Fixed = ((int) face.u2);
          face.u3Fixed = ((int) face.u3);
          face.u4Fixed = ((int) face.u4);
          face.v1Fixed = ((int) face.v1);
          face.v2Fixed = ((int) face.v2);
          face.v3Fixed = ((int) face.v3);
          face.v4Fixed = ((int) face.v4);
        }
      }
    if (this.children != null)
      for (i = 0; i < this.childCount; i++)
        this.children[i].updateScreenCoords();
  }

  /**
   * Difference of two mesh points after both are moved into world space; the position cancels,
   * apart from float rounding.
   */
  private final void subtractPositions(Vertex dest, Vertex a, Vertex b)
  {
    dest.x = (a.x + this.posX - (b.x + this.posX));
    dest.y = (a.y + this.posY - (b.y + this.posY));
    dest.z = (a.z + this.posZ - (b.z + this.posZ));
  }

  /**
   * The first point is taken as already in world space; only the second gets the position added.
   */
  private final void subtractFromPosition(Vertex dest, Vertex a, Vertex b)
  {
    dest.x = (a.x - (b.x + this.posX));
    dest.y = (a.y - (b.y + this.posY));
    dest.z = (a.z - (b.z + this.posZ));
  }

  private final void subtractVectors(Vertex dest, Vertex a, Vertex b)
  {
    dest.x = (a.x - b.x);
    dest.y = (a.y - b.y);
    dest.z = (a.z - b.z);
  }

  /**
   * The offset is passed through rotateVertex, and its x, y and z become the shift. Each child
   * then receives the same offset and turns it with its own orientation.
   */
  public final void translateLocal(double dx, double dy, double dz)
  {
    Vertex offset = rotateVertex(new Vertex((float) dx, (float) dy, (float) dz));
    shiftX(offset.x);
    shiftY(offset.y);
    shiftZ(offset.z);
    if (this.children != null)
      for (int i = 0; i < this.childCount; i++)
        this.children[i].translateLocal(dx, dy, dz);
  }

  /**
   * Moves this object and every descendant by the same world offset; no vertices change, only
   * positions.
   */
  public final void translateWorld(double dx, double dy, double dz)
  {
    shiftX(dx);
    shiftY(dy);
    shiftZ(dz);
    if (this.children != null)
      for (int i = 0; i < this.childCount; i++)
        this.children[i].translateWorld(dx, dy, dz);
  }

  /**
   * Protected and non-final, so a subclass can change what a shift does for both translate
   * methods.
   */
  protected void shiftX(double amount)
  {
    this.posX += (float) amount;
  }

  protected void shiftY(double amount)
  {
    this.posY += (float) amount;
  }

  protected void shiftZ(double amount)
  {
    this.posZ += (float) amount;
  }

  /**
   * Keeps a face unless all its corners lie past the same screen edge or all are behind the viewer
   * (negative viewZ). A face with no fourth vertex reuses its first corner in the fourth place.
   * The corner fields are overwritten as a side effect.
   */
  final boolean isOnScreen(Shape face)
  {
    this.corner0 = this.vertices[face.vertexA];
    this.corner1 = this.vertices[face.vertexB];
    this.corner2 = this.vertices[face.vertexC];
    int height = Render.height;
    int width = Render.width;
    this.corner3 = (face.vertexD < Shape.NO_VERTEX ? this.vertices[face.vertexD] : this.corner0);
    if ((this.corner0.screenX < 0.0F) && (this.corner1.screenX < 0.0F) && (this.corner2.screenX < 0.0F) && (this.corner3.screenX < 0.0F))
      return false;
    if ((this.corner0.screenY < 0.0F) && (this.corner1.screenY < 0.0F) && (this.corner2.screenY < 0.0F) && (this.corner3.screenY < 0.0F))
      return false;
    if ((this.corner0.screenX > width) && (this.corner1.screenX > width) && (this.corner2.screenX > width) && (this.corner3.screenX > width))
      return false;
    if ((this.corner0.screenY > height) && (this.corner1.screenY > height) && (this.corner2.screenY > height) && (this.corner3.screenY > height))
      return false;
    if ((this.corner0.viewZ < 0.0F) && (this.corner1.viewZ < 0.0F) && (this.corner2.viewZ < 0.0F) && (this.corner3.viewZ < 0.0F))
      return false;
    return true;
  }

  /**
   * Transforms every world coordinate by the view matrix, translation column included, for this
   * object and all descendants. The world coordinates must come from this frame's
   * updateWorldCoords, and no slot may be null.
   */
  final void projectVertices(Matrix viewMatrix)
  {
    this.cameraMatrix = viewMatrix;
    for (int i = 0; i < this.vertices.length; i++)
    {
      Vertex vertex = this.vertices[i];
      vertex.viewX = vertex.worldX * this.cameraMatrix.m00 + vertex.worldY * this.cameraMatrix.m01 + vertex.worldZ * this.cameraMatrix.m02 + this.cameraMatrix.m03;
      vertex.viewY = vertex.worldX * this.cameraMatrix.m10 + vertex.worldY * this.cameraMatrix.m11 + vertex.worldZ * this.cameraMatrix.m12 + this.cameraMatrix.m13;
      vertex.viewZ = vertex.worldX * this.cameraMatrix.m20 + vertex.worldY * this.cameraMatrix.m21 + vertex.worldZ * this.cameraMatrix.m22 + this.cameraMatrix.m23;
    }
    for (int j = 0; j < this.childCount; j++)
      this.children[j].projectVertices(viewMatrix);
  }
}
