package com.pelnerel.jazz3d3;

/**
 * Abstract rendering engine providing core constants, state, and utility methods. Subclasses implement the edge drawing and
 * rendering for specific drawing modes (line, particle, image, flat, gouraud). Vertices are projected to screen space and
 * quads and triangles are split into edges for the subclasses to draw.
 *
 * @see RenderTextured
 * @see RenderTexturedHQ
 */

public abstract class Render {

    /// Draw objects as lines.
    public static final int LINE = 0;

    /// Draw objects as particles.
    public static final int PARTICLE = 1;

    /// Draw objects as textured bitmaps.
    public static final int IMAGE = 2;

    /// Draw objects with flat-shaded lighting.
    public static final int FLAT = 4;

    /// Draw objects with Gouraud-shaded lighting.
    public static final int GOURAUD = 5;

    /// Draw objects without shading.
    public static final int NOSHADE = 3;
    /** Constant: zero. */
    static final int ZERO = 0;
    /** Constant: two. */
    static final int TWO = 2;
    /** Constant: one. */
    static final int ONE = 1;

    static final int MAX_DISTANCE = 20000000;
    /** 8-bit color channel maximum value. */
    static final int BYTE_MAX = 255;
    /** Mask for the red channel (bits 16-23). */
    static final int RED_MASK = 16711680; // 00000000111111110000000000000000
    /** Mask for the green channel (bits 8-15). */
    static final int GREEN_MASK = 65280; // 00000000000000001111111100000000

    int pixelCount;

    int texelCount;

    /// Left bounds, one entry per screen row.
    int[] leftBounds;

    /// Right bounds, one entry per screen row.
    int[] rightBounds;

    static int frameCount;

    int[] pixelBuffer;

    int[] texelData;

    /// Textures known to this renderer.
    Texture[] textures;

    int activeTexture;

    /// Object whose vertices are projected.
    Object3d object;

    Light[] lights;

    boolean clipped = false;

    boolean reversed;

    boolean twoTextures;

    boolean inverted;

    /// Drawing mode currently used.
    int drawingMode;

    int texX, texY;

    /// Screen width and height.
    static int width, height;

    /// Distance from camera to the view plane.
    static double viewDistance = 4;

    /// Screen center, half of the screen width and height.
    static int centerX, centerY;

    int sortCount;

    double[] depthBuffer, leftDepths, rightDepths;

    /// Vertices of the primitive being drawn.
    Vertex vertexA, vertexB, vertexC, vertexD;

    static boolean dirty;

    static int scale;

    static int lightCount;

    static double maximumDistance;

    /// Fixed-point one (16.16).
    static double FIXED_ONE = 1 << 16;

    /// Fog on or off, and its colour pre-shifted into place (red << 16, green << 8, blue), set by World.
    static boolean FOG;
    static int FOG_RED, FOG_GREEN, FOG_BLUE;

    /// Near clipping distance, set by World; maximumDistance is the far one.
    static double HITHER;

    /// 1 where this renderer draws transparent faces, which World then draws after the others.
    int TRANSPARENCY;

    /// Transparency of the faces, in percent.
    int TRANSPARENCY_PERCENT;

    /// Whether the face being drawn is a quad.
    boolean isQuad;

    /// Rows of the face being drawn: from minY up to, not including, maxY.
    int minY, maxY;

    /// Whether each face is drawn with its own texture (Shape.textureIndex).
    boolean useFaceTexture;

    /// Whether the faces' wrap UVs are used instead of their texture UVs.
    boolean wrapUv;

    /**
     * Projects all object vertices from view space to screen space using perspective projection. Updates {@link Vertex#screenX} and
     * {@link Vertex#screenY}.
     */
    final void projectVertices() {
        Vertex vertex;

        double scaleFactor, zDistance;

        for (int index = 0; index < object.vertexCount; index++) {
            vertex = object.vertices[index];

            /*
            Perspective scale factor for the vertex. A vertex at the view
            distance uses the screen width; a vertex at z=0 would divide by
            zero, so it gets a fixed large scale instead.
            */

            zDistance = vertex.viewZ - viewDistance;
            // Gives width, the same value the general formula would give, since
            // viewDistance/viewDistance is 1.
            if (zDistance == 0) {
                scaleFactor = width;
            } else if (zDistance == -viewDistance) {
                scaleFactor = 100000;
            } else {
                // Equals viewDistance / viewZ * width. Example: viewDistance 4, viewZ 8 and width
                // 320 give 160; viewZ 2 gives 640.
                scaleFactor = viewDistance / (viewDistance + zDistance) * width;

                // A vertex with negative viewZ would otherwise get a negative scale and be
                // mirrored through the centre. Taking the absolute value keeps it on the same
                // side.
                if (scaleFactor < 0) {
                    scaleFactor = -scaleFactor;
                }
            }

            vertex.screenX = (float) (vertex.viewX * scaleFactor) + centerX;
            // View y grows upward while screen rows grow downward, hence the negation.
            vertex.screenY = (float) (-vertex.viewY * scaleFactor) + centerY;
        }
    }

    /**
     * Create an exact duplicate of this renderer.
     *
     * @return An exact duplicate of the caller.
     */
    public abstract Render cloneRenderer();

    /**
     * Renders an object. Must be implemented by subclasses.
     */
    abstract void render(Object3d object, int[] pixels, double[] depths, Light[] lights, boolean checkBounds);

    /**
     * Draws the face with the given index. Must be implemented by subclasses.
     *
     * @param faceIndex the index of the face to draw
     */
    abstract void drawFace(int faceIndex);

    /**
     * Returns the current drawing mode.
     *
     * @return the drawing mode constant
     */
    public final int getDrawingMode() {
        return drawingMode;
    }

    /**
     * Initializes the rendering engine by allocating necessary buffer arrays.
     */
    void init() {
        allocateBuffers();
    }

    /**
     * Allocates the per-row buffers and computes the center coordinates.
     */
    final void allocateBuffers() {
        // Integer division: an odd width of 321 gives centerX 160.
        centerX = width / TWO;
        centerY = height / TWO;

        // Sized by the current height, so width and height must be set before this runs, and it
        // must run again after they change.
        leftBounds = new int[height];
        rightBounds = new int[height];

        leftDepths = new double[height];
        rightDepths = new double[height];
    }

    /**
     * Checks if the given point is within the screen bounds.
     *
     * @param x horizontal screen coordinate
     * @param y vertical screen coordinate
     * @return {@code true} if the point is within bounds
     */
    final boolean inBounds(int x, int y) {
        // Both upper limits are exclusive: x equal to width and y equal to height are off screen.
        if (x < 0) {
            return false;
        } else if (y < 0) {
            return false;
        } else if (x >= width) {
            return false;
        } else if (y >= height) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Constructs a Render engine with default settings and four vertex references.
     */
    public Render() {
        reversed = false;
        twoTextures = false;
        inverted = false;

        textures = new Texture[ONE];

        // All four fields start as one shared Vertex until they are assigned separately.
        vertexA = vertexB = vertexC = vertexD = new Vertex(0.0F, 0.0F, 0.0F);
    }

    /**
     * Draws the quad held in {@link #vertexA} to {@link #vertexD} as edges, choosing how to split it from the relative
     * position of its vertices. The parameters are not used.
     */
    final void drawQuad(Vertex vertexA, Vertex vertexB, Vertex vertexC, Vertex vertexD) {
        float bdX, bdY, adX, adY, acX, acY;
        float x, y, m;

        bdX = this.vertexB.screenX - this.vertexD.screenX;
        bdY = this.vertexB.screenY - this.vertexD.screenY;
        adX = this.vertexA.screenX - this.vertexD.screenX;
        adY = this.vertexA.screenY - this.vertexD.screenY;
        acX = this.vertexA.screenX - this.vertexC.screenX;
        acY = this.vertexA.screenY - this.vertexC.screenY;

        // If A-C and B-D are parallel the divisor is zero. Float division then yields infinity or
        // NaN instead of throwing, every range test below fails, and the second split is used.
        m = 1 / (acY * bdX - acX * bdY);
        x = (acX * adY - acY * adX) * m;
        y = (bdX * adY - bdY * adX) * m;

        /*
          x and y express A-D in terms of the edges A-C and B-D; their range decides which edges form the sides of the quad.
         */

        if ((x > -1) && (x < 0) && (y > 0) && (y < 1)) {
            drawEdge(this.vertexA, this.vertexD, true);
            drawEdge(this.vertexA, this.vertexB, false);
            drawEdge(this.vertexB, this.vertexC, false);
            drawEdge(this.vertexC, this.vertexD, false);

        } else {
            // Outside that range the split pairs A with B and C and joins both to D.
            drawEdge(this.vertexA, this.vertexB, true);
            drawEdge(this.vertexB, this.vertexD, true);
            drawEdge(this.vertexA, this.vertexC, false);
            drawEdge(this.vertexC, this.vertexD, false);
        }
    }

    /**
     * Draws a single edge of a primitive. Must be implemented by subclasses.
     *
     * @param start first edge vertex
     * @param end second edge vertex
     * @param left edge flag
     */
    abstract void drawEdge(Vertex start, Vertex end, boolean left);

    /**
     * Draws a triangle by drawing its three edges.
     */
    final void drawTriangle(Vertex vertexA, Vertex vertexB, Vertex vertexC) {
        drawEdge(vertexA, vertexC, true);
        drawEdge(vertexA, vertexB, false);
        drawEdge(vertexB, vertexC, false);
    }

    /**
     * Sets the drawing mode for the render engine.
     */
    public final void setDrawingMode(int mode) {
        drawingMode = mode;
    }

    /**
     * Appends a texture to the texture array.
     */
    final Texture[] appendTexture(Texture texture_to_append, Texture[] texture_list, int list_size) {
        // list_size is the count before this append. The increment is local, so the caller keeps
        // its own count.
        list_size++;

        // If the texture won't fit in the current array, create a new
        // array that is large enough.

        if (list_size > texture_list.length) {
            // Grows by exactly one slot. Example: length 1 and list_size 1 become 2, a new array
            // of 2 is made, and the texture lands at index 1. The caller must keep the returned
            // array, which may differ from the one passed in.
            Texture[] larger_texture_list;
            larger_texture_list = new Texture[list_size];
            System.arraycopy(texture_list, 0, larger_texture_list, 0, texture_list.length);
            texture_list = larger_texture_list;
        }

        // The new texture goes into the slot at the new list size.

        texture_list[list_size - 1] = texture_to_append;
        return texture_list;
    }

    /**
     * Resizes a texture to 256x256 pixels.
     */
    void resizeTexture(Texture source, Texture target) {
        double source_width, source_height, y_step, x_step, source_x;
        int texel_offset;
        int x, size, row_offset;

        /*
        Resample the source texels into a 256x256 texel map by nearest
        texel.
        */

        source_width = source.getWidth();
        source_height = source.getHeight();
        size = Texture.MEDIUM;
        // The target always gets a fresh 65536-texel array, replacing whatever it held.
        target.pixels = new int[size * size];
        // x_step is the source column step per target texel and y_step the source row step. Example:
        // a 128-wide source gives 0.5, so each source column is used twice.
        x_step = source_width / size;
        y_step = source_height / size;
        texel_offset = 0;
        for (int y = 0; y < size; y++) {
            // Offset of the start of the source row. The row number is truncated before it is
            // multiplied by the source width.
            row_offset = (int) (y_step * y) * (int) source_width;
            source_x = 0;
            for (x = 0; x < size; x++) {
                target.pixels[x + texel_offset] = source.pixels[(int) source_x + row_offset];
                source_x += x_step;
            }

            texel_offset += size;
        }
    }

    /**
     * Sorts the primitive vertices by screen y coordinate using a bubble sort. Without the flag only A, B and C are sorted.
     *
     * @param flat if true, vertex D is included in the sort
     */
    final void sortByY(boolean flat) {
        // With the flag, one bubble pass first moves the largest of the four into D, then the
        // three-way sort below orders A to C. Strict comparisons leave equal rows in their current
        // order. Without the flag, D is not touched.
        if (flat) {
            if (vertexA.screenY > vertexB.screenY) {
                Vertex temp = vertexA;
                vertexA = vertexB;
                vertexB = temp;
            }
            if (vertexB.screenY > vertexC.screenY) {
                Vertex temp = vertexB;
                vertexB = vertexC;
                vertexC = temp;
            }
            if (vertexC.screenY > vertexD.screenY) {
                Vertex temp = vertexC;
                vertexC = vertexD;
                vertexD = temp;
            }
        }
        if (vertexA.screenY > vertexB.screenY) {
            Vertex temp = vertexA;
            vertexA = vertexB;
            vertexB = temp;
        }
        if (vertexB.screenY > vertexC.screenY) {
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
}
