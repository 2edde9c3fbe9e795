package com.pelnerel.jazz3d3;

// This class handles everything to do with positioning, pointing and
// rotating a Camera3d in Jazz, as well as view matrix
// calculation/manipulation etc
public class Camera3d {

  // Focal length, position and orientation values
  double focalLength;

  Matrix orientation, viewMatrix, rotation,
    tempA, tempB, savedOrientation, tempC;
  Vertex position;
  
  Vertex pivot;

  // Create new cam at (0,0,0) with
  // an angle of view of 15 degrees
  public Camera3d() {
    // The constructor sets the view angle before anything else; 15 degrees gives focalLength = 1 /
    // (2 * tan(7.5)) ≈ 3.80.
    setViewingAngle(15);
    orientation = new Matrix();
    orientation.setIdentity();
    position = new Vertex(0, 0, 0);
    viewMatrix = new Matrix();
    rotation = new Matrix();
    tempA = new Matrix();
    tempB = new Matrix();
    savedOrientation = new Matrix();
    tempC = new Matrix();
  }

  // Wraps an angle into the range 0 (inclusive) to 360 (exclusive)
  final double normalizeAngle(double d) {
    double tmp = d % 360;
    // Java's % keeps the sign of the dividend, so -30 % 360 is -30; it is shifted here to 330. 720
    // gives 0.
    return (tmp < 0.0) ? 360 + tmp : tmp;
  }

  // Multiplies a Vertex by the orientation matrix of this Camera3d
  final Vertex transformByOrientation(Vertex p) {
    p.worldX = p.x * orientation.m00 + p.y * 
      orientation.m01 + p.z * orientation.m02;
    p.worldY = p.x * orientation.m10 + p.y * 
      orientation.m11 + p.z * orientation.m12;
    p.worldZ = p.x * orientation.m20 + p.y * 
      orientation.m21 + p.z * orientation.m22;
    return p;
  }

  // Returns a reference to the position Vertex
  // of this Camera3d
  public final Vertex getPosition() {
    return position;
  }

  // Returns the x coordinate of the position
  // Vertex of this Camera3d
  public final double getXPosition() {
    return position.worldX;
  }

  // Returns the y coordinate of the position
  // Vertex of this Camera3d
  public final double getYPosition() {
    return position.worldY;
  }

  // Returns the z coordinate of the position
  // Vertex of this Camera3d
  public final double getZPosition() {
    return position.worldZ;
  }

  // Points this Camera3d at the specified
  // point in space from its position
  public final void pointAt(double x, double y, double z) {
    pointAt(new Vertex((float) x, (float) y, (float) z));
  }

  // Points this Camera3d at the specified
  // point in space (as a Vertex) from its position
  public final void pointAt(Vertex p) {

    // Reset orientation
    orientation.setIdentity();

    // The camera side uses world coordinates and the target side uses the vertex's x, y and z
    // fields.
    float xdist = position.worldX - p.x, 
      ydist = position.worldY - p.y, 
      zdist = position.worldZ - p.z;

    // Angles converted from radians to degrees. The pitch is the height over the distance along
    // the ground, and the turn keeps its quadrant, so a target behind along z gives 180 degrees.
    double xang = Math.atan2(-ydist, Math.sqrt(xdist * xdist + zdist * zdist)) * World.RAD_TO_DEG;
    double yang = Math.atan2(-xdist, -zdist) * World.RAD_TO_DEG;

    // Roll is always 0. Because orientation was reset above, the result depends only on the
    // target, never on the previous orientation.
    rotation.setRotation(xang, -yang, 0.0);
    tempB.setProduct(orientation, rotation);
    orientation.set(tempB);
  }

  // Points this Camera3d at the
  // centre of the specified object
  public final void pointAt(Object3d o) {
    pointAt(o.getCenter());
  }

  // Rotates this Camera3d by the specified amounts around
  // the specified Vertex
  final void rotateAroundPoint(double xangle,
      double yangle, double zangle, Vertex centre) {
    
    // Angles are wrapped into 0..360 before the rotation matrix is built.
    xangle = normalizeAngle(xangle);
    yangle = normalizeAngle(yangle);
    zangle = normalizeAngle(zangle);

    float xdiff = position.worldX - centre.x,
      ydiff = position.worldY - centre.y,
      zdiff = position.worldZ - centre.z;

    rotation.setRotation(xangle, yangle, zangle);

    // The camera's offset from the centre is rotated, and the new position is the centre plus that
    // rotated offset.
    float x = xdiff * rotation.m00 + ydiff * 
      rotation.m01 + zdiff * rotation.m02;
    float y = xdiff * rotation.m10 + ydiff * 
      rotation.m11 + zdiff * rotation.m12;
    float z = xdiff * rotation.m20 + ydiff * 
      rotation.m21 + zdiff * rotation.m22;

    // The rotation is premultiplied here (rotation × orientation). The matrix variant below
    // postmultiplies (orientation × rot); swapping the order changes which frame the rotation acts
    // in.
    tempB.setProduct(rotation, orientation);
    orientation.set(tempB);

    position.worldX = x + centre.x;
    position.worldY = y + centre.y;
    position.worldZ = z + centre.z;
  }

  // Performs the same function as the method above, except
  // the rotation is specified by a matrix
  final void rotateAroundPointByMatrix(Matrix rot, 
      Vertex centre) {

    float xdiff = position.worldX - centre.x,
      ydiff = position.worldY - centre.y,
      zdiff = position.worldZ - centre.z;

    float x = xdiff * rot.m00 + ydiff *
      rot.m01 + zdiff * rot.m02;
    float y = xdiff * rot.m10 + ydiff * 
      rot.m11 + zdiff * rot.m12;
    float z = xdiff * rot.m20 + ydiff * 
      rot.m21 + zdiff * rot.m22;

    // This uses the order orientation × rot, the opposite of rotateAroundPoint.
    tempA.setProduct(orientation, rot);
    orientation.set(tempA);

    position.worldX = x + centre.x;
    position.worldY = y + centre.y;
    position.worldZ = z + centre.z;
  }

  // Rotates this Camera3d by the specified amounts
  // around the specified point in local space
  public final void rotateLocal(double xangle, 
      double yangle, double zangle,
      double x, double y, double z) {

    // Order matters. Rotating by the transpose (the inverse of an orthonormal orientation) undoes
    // the orientation. Orientation is then reset to exact identity, the axis rotation is applied,
    // and the saved orientation is re-applied.
    savedOrientation.set(orientation);
    // A new pivot object replaces the field on every call.
    pivot = new Vertex(0, 0, 0);
    pivot.x = (float)x;
    pivot.y = (float)y;
    pivot.z = (float)z;
    tempC.clear();
    tempC.setNormalizedTranspose(orientation);

    rotateAroundPointByMatrix(tempC, pivot);

    orientation.setIdentity();

    rotateAroundPoint(xangle, yangle, 
        zangle, pivot);

    rotateAroundPointByMatrix(savedOrientation, pivot);
  }

  // Rotates this Camera3d by the specified amounts
  // around its centre point
  public final void rotateLocal(double xangle,
      double yangle, double zangle) {

    // Pivoting on its own position leaves the offset at zero, so only orientation changes.
    rotateLocal(xangle, yangle, zangle, 
      position.worldX, position.worldY, position.worldZ);
  }

  // Alters the pointing direction of this Camera3d by the 
  // specified amounts
  public final void rotatePointAt(double xangle,
      double yangle, double zangle) {

    // The previous orientation is discarded, so the result is absolute, not cumulative.
    orientation.setIdentity();
    rotation.setRotation(xangle, yangle, zangle);
    tempB.setProduct(orientation, rotation);
    orientation.set(tempB);
  }

  // Rotates this Camera3d by the specified amounts around 
  // it's current position, in world space
  public final void rotateWorld(double xangle, 
      double yangle, double zangle) {
  
    rotateWorld(xangle, yangle, zangle, 
      position.worldX, position.worldY, position.worldZ);
  }

  // Rotates this Camera3d by the specified amounts around
  // the specified point in world space
  public final void rotateWorld(double xangle,
      double yangle, double zangle, double x,
      double y, double z) {
  
    rotateAroundPoint(xangle, yangle, zangle, 
      new Vertex((float)x, (float)y, (float)z));
  }

  // Sets the position of this Camera3d to the
  // specified Vertex values
  public final void setPosition(Vertex p) {
    
    // The local and world copies are both set so they stay equal; translateWorld keeps the same
    // rule.
    position.x = position.worldX = p.x;
    position.y = position.worldY = p.y;
    position.z = position.worldZ = p.z;
  }

  // Sets the position of this Camera3d to the
  // specified x, y, z coordinates
  public final void setPosition(double x, double y, double z) {
    position.x = position.worldX = (float)x;
    position.y = position.worldY = (float)y;
    position.z = position.worldZ = (float)z;
  }

  // Sets the angle of view of this Camera3d
  public final void setViewingAngle(double degrees) {
    
    // Check we have a valid angle
    if(degrees >= 180) return;
    // Angles outside the open range 0..180 are ignored, and the previous focalLength stays.
    if(degrees <= 0) return;
    
    // Do the calculation (degrees converted to radians)
    focalLength = Math.tan((degrees * 
      World.DEG_TO_RAD) / 2);
    
    focalLength *= 2;
    // The result is focalLength = 1 / (2 * tan(angle / 2)); for example, 90 degrees gives 1 / (2 *
    // 1) = 0.5.
    focalLength = 1.0 / focalLength;
  }

  // Translates this Camera3d by the specified amounts,
  // along the specified axes of it's local coordinate system
  public final void translateLocal(double x, 
      double y, double z) {
  
    // The local offset is turned into world axes by the orientation, then applied as a world
    // translation.
    Vertex p = transformByOrientation(new Vertex(
      (float)x, (float)y, (float)z));
    
    translateWorld(p.worldX, p.worldY, p.worldZ);
  }

  // Translates this Camera3d by the specified amounts,
  // along the specified axes of the world's coordinate system
  public final void translateWorld(double x, 
      double y, double z) {
    
    position.worldX += (float)x;
    position.worldY += (float)y; 
    position.worldZ += (float)z;

    position.x = position.worldX;
    position.y = position.worldY; 
    position.z = position.worldZ;
  }

  // Updates the view matrix of this Camera3d. The view matrix
  // of a Camera3d is the product of the matrix that translates
  // the position of the Camera3d and the transposed orientation matrix
  final void updateViewMatrix() {

    rotation.setIdentity();

    // The translation moves the camera position to the origin; the transposed orientation then
    // undoes the camera's rotation.
    rotation.m03 = -position.worldX;
    rotation.m13 = -position.worldY; 
    rotation.m23 = -position.worldZ;

    tempA.setNormalizedTranspose(orientation);
    viewMatrix.setProduct(rotation, tempA);
  }
}
