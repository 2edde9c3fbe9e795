package com.pelnerel.jazz3d3;

/**
 * An implementation of a concrete spotlight.
 *
 * <p> This class implements a spotlight.  The spot is positioned within
 * the 3D scene and is given a direction and angle of influence.  Intensity
 * falls off with the distance of the shaded point from the spot.
 *
 * The spot can shade individual triangles and vertices.
 */
public class Lightspot extends Light
{
  int falloff;
  int angle;
  float dirX, dirY, dirZ;
  double cutoff;
  float brightness;
  float targetX, targetY, targetZ;

  /**
   * Explicit spot creator.
   *<p>
   * Builds an instance of a Lightspot class object at the given position.
   *
   * @param x                 the x position of the spot
   * @param y                 the y position of the spot
   * @param z                 the z position of the spot
   */
  public Lightspot (double x, double y, double z)
  {
    super(x, y, z);
    // pointAt below reads posX..posZ, so the position must be set first.
    posX = (float)x; posY = (float)y; posZ = (float)z;
    pointAt(0.0,0.0,1.0);
    setAngle(45);
    setFalloff(20);
    setIntensity(1.0);
  }

  /**
   * Calculates the effect of this light upon the specified triangle.
   */
  final LightColor shade(Shape triangle, Object3d parent)
  {
    computeTarget(triangle, parent.vertices);
    // computeTarget leaves an object-local center, so the parent offset must be added afterwards to get
    // world space.
    targetX+=parent.posX;
    targetY+=parent.posY;
    targetZ+=parent.posZ;
    float scale;
    lightX = targetX-posX; lightY = targetY-posY; lightZ = targetZ-posZ;
    double offset = Math.sqrt(lightX*lightX+lightY*lightY+lightZ*lightZ);
    scale = (float)(1.0/offset);
    if (scale != 0.0)
    {
      lightX = lightX * scale;  lightY = lightY *scale;  lightZ = lightZ * scale;
    } else
    {
      lightX = 0.0f; lightY = 0.0f; lightZ = 0.0f;
    }
    this.shadeDirection();
    float diffuse = -dotLight(triangle);
    if (parent.culling == false)
    {
      // For an object with culling false, both faces are lit equally.
      diffuse=(diffuse<0.0f) ? -diffuse : diffuse;
    }
    color.reset();
    if (diffuse >= 0.0f)
    {
      // The cast applies before the shift. For example, 255*1.0*1.0*255 = 65025, and >> 8 gives 254.
      color.red = (int) (redIntensity*intensity*diffuse*triangle.red) >> 8;
      color.green = (int) (greenIntensity*intensity*diffuse*triangle.green) >> 8;
      color.blue = (int) (blueIntensity*intensity*diffuse*triangle.blue) >> 8;
    }
    return color;
  }

  /**
   * Calculates the effect of this light upon the specified vertex.
   */
  final LightColor shade(Vertex vertex, Object3d parent)
  {
    targetX = vertex.x+parent.posX; targetY = vertex.y+parent.posY; targetZ = vertex.z+parent.posZ;
    float scale;
    lightX = targetX-posX; lightY = targetY-posY; lightZ = targetZ-posZ;
    double offset = Math.sqrt(lightX*lightX+lightY*lightY+lightZ*lightZ);
    scale = (float)(1.0/offset);
    if (scale != 0.0)
    {
      lightX = lightX * scale;  lightY = lightY *scale;  lightZ = lightZ * scale;
    } else
    {
      lightX = 0.0f; lightY = 0.0f; lightZ = 0.0f;
    }
    this.shadeDirection();
    float diffuse = -dotLight(vertex.normalX, vertex.normalY, vertex.normalZ);
    if (parent.culling == false)
    {
      diffuse=(diffuse<0.0f) ? -diffuse : diffuse;
    }
    color.reset();
    if (diffuse >= 0.0f)
    {
      color.red = (int) (redIntensity*intensity*diffuse*vertex.maxRed) >> 8;
      color.green = (int) (greenIntensity*intensity*diffuse*vertex.maxGreen) >> 8;
      color.blue = (int) (blueIntensity*intensity*diffuse*vertex.maxBlue) >> 8;
    }
    return color;
  }

  /**
   * Calculate the center coordinates of the given shape and store them
   * as the target point.
   */
  final void computeTarget(Shape triangle, Vertex[] vertices)
  {
    float midX, midY, midZ;
    Vertex vertex1 = vertices[triangle.vertexA];
    Vertex vertex2 = vertices[triangle.vertexB];
    Vertex vertex3 = vertices[triangle.vertexC];
    float third = (1.0f/3.0f);
    midX = vertex3.x - ((vertex3.x-vertex2.x)/2.0f);
    midY = vertex3.y - ((vertex3.y-vertex2.y)/2.0f);
    midZ = vertex3.z - ((vertex3.z-vertex2.z)/2.0f);
    // Moves one third of the way from the midpoint of vertex2 and vertex3 toward vertex1, which
    // gives the centroid. For x values 0, 3 and 6, the midpoint is 4.5 and the target is 4.5 -
    // 4.5/3 = 3.
    targetX = midX - ((midX-vertex1.x) * third);
    targetY = midY - ((midY-vertex1.y) * third);
    targetZ = midZ - ((midZ-vertex1.z) * third);
  }

  /**
   * Sets the fall off rate which is the distance it travels before it's
   * no longer an influence.
   * @param falloff             distance of effect.
   */
  public final void setFalloff(int falloff)
  {
    this.falloff = falloff;
  }

  /**
   * Sets the integer angle of effect of this light, in degrees.
   * @param angle               angle of opening
   */
  public final void setAngle(int angle)
  {
    this.angle = angle;
    // Converts degrees to radians.
    cutoff = Math.PI/180.0*this.angle;
  }

  /**
   * Causes the spot to face the given world coordinates.
   * @param x                 the x position in worldspace
   * @param y                 the y position in worldspace
   * @param z                 the z position in worldspace
   */
  public final void pointAt (double x, double y, double z)
  {
    dirX=(float)x; dirY=(float)y; dirZ=(float)z;
    float scale = 1.0f/(float)Math.sqrt((dirX-posX)*(dirX-posX)+(dirY-posY)*(dirY-posY)+(dirZ-posZ)*(dirZ-posZ));
    // This stores a unit direction from the current position, so a later translate does not re-aim
    // the spot.
    dirX = (dirX-posX)*scale; dirY = (dirY-posY)*scale; dirZ = (dirZ-posZ)*scale;
  }

  public final void translate(double x, double y, double z)
  {
    posX+=(float)x;
    posY+=(float)y;
    posZ+=(float)z;
  }

  public final void setIntensity(double value)
  {
    intensity=(float)value;
    // brightness keeps the base level, because shadeDirection overwrites intensity for each shaded
    // point.
    this.brightness = this.intensity;
  }

  public final void rotate(double x, double y, double z)
  {
  }

  /**
   * Rotates about the point (px, py, pz).
   */
  public final void rotate(double x, double y, double z,
                           double px, double py, double pz)
  {
    // The current matrix is saved here because it is reset to identity below.
    rotation.set(matrix);
    pivot.x=(float)px; pivot.y=(float)py; pivot.z=(float)pz;
    inverse.setNormalizedTranspose(matrix);
    transform(inverse, pivot);
    matrix.setIdentity();
    applyRotation(x, y, z, pivot);
    transform(rotation, pivot);
  }

  /**
   * Sets the current intensity for the target point from its distance
   * to the spot and its offset from the spot direction.
   */
  final void shadeDirection()
  {
    float x = targetX-posX;
    float y = targetY-posY;
    float z = targetZ-posZ;
    double offset = Math.sqrt(x*x+y*y+z*z);
    if (offset > falloff )
    {
      intensity=0.0f;
      return;
    }
    double scale = 1.0/offset;
    // cosine is the cosine of the angle off the spot axis divided by the distance, so sine below
    // is the sine over the distance. The test sine > edge then means tan(angle off axis) > cutoff.
    // With a 45 degree spot, cutoff is about 0.785, so a point 30 degrees off (tan 0.577) is lit.
    double cosine = ((float)(x*scale)*dirX + (float)(y*scale)*dirY + (float)(z*scale)*dirZ) * scale;
    double sine = Math.sqrt(scale*scale - cosine*cosine);
    double edge = cutoff*cosine;
    if ( sine > edge )
    {
      intensity = 0.0f;
      return;
    }
    // Linear distance fade: with falloff 20, a point at distance 10 gets half of brightness.
    intensity=(float)(brightness * ((falloff-offset) / falloff));
    // The angular fade is 1 - tan/cutoff, so it is full on the axis and zero at the edge.
    intensity=(float)(intensity * ((edge-sine)/edge));
  }
}
