package com.pelnerel.jazz3d3;

/**
 * A point, normal vector, and UV texture map coordinate, representing a vertex in 3D space.
 */
public class Vertex
{
    boolean clipped = false;
    boolean onDoubleSidedFace = false;
    int textureIndex;

    float x;
    float y;
    float z;

    /**
     * The base coordinates hold the position last set through a constructor or setter;
     * resetPosition copies them back into x, y and z.
     */
    float baseX;
    float baseY;
    float baseZ;

    float normalX;
    float normalY;
    float normalZ;

    float prevNormalX;
    float prevNormalY;
    float prevNormalZ;

    /**
     * Camera (view) coordinates, from Object3d.projectVertices.
     */
    float viewX;
    float viewY;
    float viewZ;

    /**
     * World coordinates: the position plus the object's position, from Object3d.updateWorldCoords.
     */
    float worldX;
    float worldY;
    float worldZ;

    float screenX;
    float screenY;
    float screenZ;
    float screenScale;

    /**
     * Fixed point with 20 fractional bits, as written by setUV.
     */
    int uvU;
    int uvV;

    /**
     * The averages of the face colours around this vertex (blue, green, red), which cap its lit
     * colour, and the number of faces averaged. reset clears them before they are summed again.
     */
    int maxBlue;
    int maxGreen;
    int maxRed;

    int faceCount;

    /**
     * Lit colour, 16.16 fixed point, for Gouraud shading.
     */
    int red;
    int green;
    int blue;

    /**
     * Texture coordinates of this corner for the face being drawn, 20-bit fixed point.
     */
    int texU;
    int texV;

    int shade;
    int lodA;
    int lodB;
    float radius;

    float tempX;
    float tempY;
    float tempZ;

    int edgeA;
    int edgeB;
    int edgeC;
    int edgeD;
    int edgeCount;

    float weight;

    float spareA;
    float spareB;

    /**
     * Reset this Vertex
     */
    final void reset()
    {
        // Only the colour caps, the face count and the previous normal are cleared; position,
        // normal and UV are kept.
        maxBlue = 0;
        maxGreen = 0;
        maxRed = 0;
        faceCount = 0;

        prevNormalX = 0;
        prevNormalY = 0;
        prevNormalZ = 0;
    }

    /**
     * Reset the position of this Vertex
     */
    final void resetPosition()
    {
        x = baseX;
        y = baseY;
        z = baseZ;
    }

    /**
     * Returns a Vertex representing the normal vector of this Vertex
     * @return a Vertex representing the normal vector of this Vertex
     */
    public final Vertex getVertexNormal()
    {
        // The result is a new Vertex whose coordinates are the normal; changing it does not alter
        // this Vertex.
        return new Vertex(normalX, normalY, normalZ);
    }

    /**
     * Returns the X coordinate of this Vertex
     * @return the X coordinate of this Vertex
     */
    public final double getX()
    {
        return x;
    }

    /**
     * Returns the Y coordinate of this Vertex
     * @return the Y coordinate of this Vertex
     */
    public final double getY()
    {
        return y;
    }

    /**
     * Returns the Z coordinate of this Vertex
     * @return the Z coordinate of this Vertex
     */
    public final double getZ()
    {
        return z;
    }

    /**
     * Sets the coordinates of this Vertex
     * @param newX the X coordinate
     * @param newY the Y coordinate
     * @param newZ the Z coordinate
     */
    public final void set(double newX, double newY, double newZ)
    {
        // Every setter writes both the current and the base coordinate, so a later resetPosition
        // returns to this point.
        x = (float) newX;
        baseX = x;

        y = (float) newY;
        baseY = y;

        z = (float) newZ;
        baseZ = z;
    }

    /**
     * Set the position of this Vertex to the position of the specified Vertex
     * @param vertex the Vertex to which this Vertex is set
     */
    public final void set(Vertex vertex)
    {
        x = (float) vertex.getX();
        baseX = x;

        y = (float) vertex.getY();
        baseY = y;

        z = (float) vertex.getZ();
        baseZ = z;
    }

    /**
     * Set the index of the texture drawn at this Vertex
     * @param index the index of the texture drawn at this Vertex
     */
    final void setTextureIndex(int index)
    {
        textureIndex = index;
    }

    /**
     * Sets the UV texture map coordinates of this Vertex
     * @param u the horizontal texture coordinate
     * @param v the vertical texture coordinate
     */
    public final void setUV(double u, double v)
    {
        // 20-bit fixed point: 0.5 becomes 524288 and 1.0 becomes 1048576. The cast truncates
        // toward zero, and values of 2048 or more in magnitude clamp to the int range.
        uvU = (int) (u * 1048576D);
        uvV = (int) (v * 1048576D);
    }

    /**
     * Sets the normal vector of this Vertex
     * @param vertex the Vertex representing a normal vector
     */
    public final void setVertexNormal(Vertex vertex)
    {
        // Reads the current x, y and z of the argument, not its base values. The previous normal
        // starts out equal to the new one.
        normalX = vertex.x;
        prevNormalX = normalX;

        normalY = vertex.y;
        prevNormalY = normalY;

        normalZ = vertex.z;
        prevNormalZ = normalZ;
    }

    /**
     * Sets the X position of this Vertex
     * @param value the X coordinate of this Vertex
     */
    public final void setX(double value)
    {
        x = (float) value;
        baseX = x;
    }

    /**
     * Sets the Y position of this Vertex
     * @param value the Y coordinate of this Vertex
     */
    public final void setY(double value)
    {
        y = (float) value;
        baseY = y;
    }

    /**
     * Sets the Z position of this Vertex
     * @param value the Z coordinate of this Vertex
     */
    public final void setZ(double value)
    {
        z = (float) value;
        baseZ = z;
    }

    /**
     * @param px the X coordinate of this Vertex
     * @param py the Y coordinate of this Vertex
     * @param pz the Z coordinate of this Vertex
     */
    public Vertex(float px, float py, float pz)
    {
        baseX = px;
        x = px;

        baseY = py;
        y = py;

        baseZ = pz;
        z = pz;
    }

    /**
     * Constructor for a Vertex
     * @param x the X coordinate of this Vertex
     * @param y the Y coordinate of this Vertex
     * @param z the Z coordinate of this Vertex
     */
    public Vertex(double x, double y, double z)
    {
        // Coordinates are narrowed to float here and by every setter, so any precision beyond
        // float is lost.
        this((float) x, (float) y, (float) z);
    }

    /**
     * Constructor for a Vertex
     */
    public Vertex()
    {
        this(0, 0, 0);
    }
}
