/*
 * An abstract scanline rasterizer base that subclasses finish by implementing edge walking, face
 * drawing, cloning and stream I/O. It keeps one set of per-row span arrays sized to the screen
 * height and sorts the current face vertices by screen y. It splits triangles and quads into
 * edges, each handed to drawEdge with a flag saying whether that edge draws spans. Screen size,
 * centre and fog settings are static, so every renderer instance shares them, while the output
 * buffers, lights and object come from setBuffers. setup must run after width and height are set,
 * because it sizes the span arrays from height.
 */
package com.pelnerel.jazz3d3;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class Render {

    /**
     * Span arrays hold one entry per screen row, indexed by y, for the start and end x and depth
     * that drawEdge calls fill in.
     */
    int[] spanStartX;
    int[] spanEndX;
    float[] spanStartZ;
    float[] spanEndZ;

    protected int[] sbuff;
    protected float[] zbuff;
    Light[] lights;
    static final int MAX_ITEMS = 20000000;
    /**
     * Static, so changing the size affects every renderer, and each one needs setup or reset
     * afterwards to resize its span arrays.
     */
    protected static int width;
    protected static int height;
    static int centerX;
    static int centerY;
    protected Object3d obj;
    protected Vertex v1, v2, v3, v4;
    protected boolean quad = false;
    boolean dirty = false;
    int counter = 0;
    protected int ymin;
    protected int ymax;
    static final int MODE_ZERO = 0;
    static final int MODE_ONE = 1;
    static final int MODE_TWO = 2;
    public static final int LINE = 0;
    public static final int PARTICLE = 1;
    public static final int IMAGE = 2;
    public static final int NOSHADE = 3;
    public static final int FLAT = 4;
    public static final int GOURAUD = 5;
    int fillCount = 0;
    int markIndex = 0;
    protected static boolean fog_on = false;
    protected static int fogr = 0;
    protected static int fogg = 0;
    protected static int fogb = 0;
    protected static double hither = 0;
    protected static double yon = 65536;
    /**
     * Masks for the red, green and blue bytes of a packed int pixel, for example 0x00ff0000 keeps
     * bits 16 to 23.
     */
    protected static final int rbit = 0x00ff0000;
    protected static final int gbit = 0x0000ff00;
    protected static final int bbit = 0x000000ff;
    int drawingMode = LINE;
    boolean textured = false;
    boolean shaded = false;
    int[] colorBuf;
    Texture[] textures = new Texture[1];
    int textureCount = 0;

    public Render() {
        // All four vertex fields start as one shared placeholder, so sorting and edge code never
        // see null before real vertices are assigned.
        v1 = new Vertex(0.0f, 0.0f, 0.0f);
        v2 = v1;
        v3 = v1;
        v4 = v1;
    }

    void reset() {
        setup();
    }

    public final void setDrawingMode(int drawingMode) {
        this.drawingMode = drawingMode;
    }

    public final int getDrawingMode() {
        return drawingMode;
    }

    final void setup() {
        // Integer halves, so a width of 641 gives centerX 320.
        centerX = width / 2;
        centerY = height / 2;

        // Reallocates only when the arrays are missing or the height changed, so repeated setup
        // calls at the same size keep the existing arrays.
        if ((spanStartX == null) || ((spanStartX != null) && spanStartX.length != height)) {
            spanStartX = new int[height];
            spanEndX = new int[height];
            spanStartZ = new float[height];
            spanEndZ = new float[height];
        }
    }

    protected abstract void draw_face(int depth);

    public abstract Render cloneRenderer();

    final void processFaces() {
        for (int a = 0; a < obj.num_faces; a++) {
        }
    }
    // least to greatest y value

    final void sortVertices(boolean sortQuad) {
        // For quads, one bubble pass pushes the largest screeny into v4, and the three-vertex pass
        // below then orders v1..v3. For example, 4,3,2,1 becomes 3,2,1,4 and then 1,2,3,4.
        if (sortQuad) {
            if (v1.screeny > v2.screeny) {
                Vertex v = v1;
                v1 = v2;
                v2 = v;
            }

            if (v2.screeny > v3.screeny) {
                Vertex v = v2;
                v2 = v3;
                v3 = v;
            }

            if (v3.screeny > v4.screeny) {
                Vertex v = v3;
                v3 = v4;
                v4 = v;
            }
        }
        if (v1.screeny > v2.screeny) {
            Vertex v = v1;
            v1 = v2;
            v2 = v;
        }

        if (v2.screeny > v3.screeny) {
            Vertex v = v2;
            v2 = v3;
            v3 = v;
        }

        if (v1.screeny > v2.screeny) {
            Vertex v = v1;
            v1 = v2;
            v2 = v;
        }
    }

    void setBuffers(Object3d obj, int[] sbuff, float[] zbuff, Light[] lights) {
        // Buffers and lights are replaced only when a different object, or the first object, is
        // passed, so calling again with the same object keeps the earlier buffers.
        if (this.obj != obj || this.obj == null) {
            this.obj = obj;
            this.sbuff = sbuff;
            this.zbuff = zbuff;
            this.lights = lights;
        }
    }

    /**
     * x equal to width and y equal to height are off screen and rejected.
     */
    final boolean inBounds(int x, int y) {
        if (x < 0) {
            return false;
        }
        if (y < 0) {
            return false;
        }
        if (x >= width) {
            return false;
        }
        if (y >= height) {
            return false;
        }
        return true;
    }

    // works on the current v1..v4 fields, not on the parameters
    final void drawQuad(Vertex v1, Vertex v2, Vertex v3, Vertex v4) {
        // Differences of screen coordinates form a 2x2 linear system solved by Cramer's rule. alf
        // and bta are its solution, and their range decides how the outline is split into edges.
        float a = this.v2.screeny - this.v4.screeny;
        float b = this.v2.screenx - this.v4.screenx;
        float c = this.v1.screeny - this.v4.screeny;
        float d = this.v1.screenx - this.v4.screenx;
        float e = this.v1.screeny - this.v3.screeny;
        float f = this.v1.screenx - this.v3.screenx;
        float invDet = 1.0f / (e * b - f * a);
        float alf = (f * c - e * d) * invDet;
        float bta = (b * c - a * d) * invDet;

        {
            // With alf in (-1,0) and bta in (0,1), v1 to v4 is the only edge walked with drawSpan
            // set, and the other three edges go around the outline.
            if ((alf > -1.0f) && (alf < 0.0f) && (bta > 0.0f) && (bta < 1.0f)) {
                // concave
                drawEdge(this.v1, this.v4, true);
                drawEdge(this.v1, this.v2, false);

                drawEdge(this.v2, this.v3, false);

                drawEdge(this.v3, this.v4, false);
                return;
            }

        }
        {

            // convex
            drawEdge(this.v1, this.v2, true);
            drawEdge(this.v2, this.v4, true);

            drawEdge(this.v1, this.v3, false);
            drawEdge(this.v3, this.v4, false);
        }

    }

    final void drawTriangle(Vertex v1, Vertex v2, Vertex v3) {
        // The v1 to v3 edge is passed first with drawSpan set, then the two shorter edges through
        // v2 follow without it.
        drawEdge(v1, v3, true);
        drawEdge(v1, v2, false);

        drawEdge(v2, v3, false);
    }

    abstract void drawEdge(Vertex v1, Vertex v2, boolean drawSpan);

    final Texture[] addTexture(Texture texture, Texture[] textures, int textureCount) {
        // textureCount is a local copy, so the caller must store both the returned array and its
        // own incremented count. An array of length 1 holding 1 texture grows to length 2, and the
        // new texture goes at index 1.
        textureCount++;
        if (textureCount > textures.length) {
            Texture[] newTextures = new Texture[textureCount];
            System.arraycopy(textures, 0, newTextures, 0, textures.length);
            textures = newTextures;
        }
        textures[textureCount - 1] = texture;
        return textures;
    }

    /**
     * Creates size independent texture by scaling all incoming textures to a
     * static, fixed value
     */
    void scaleTexture(Texture input, Texture output) {
        // Nearest-neighbour resampling into a fresh 256x256 pixel array. A 512-wide input gives
        // stepX 2.0, so output column 3 reads source column 6, and a 128-wide input gives 0.5, so
        // column 3 reads column 1.
        int inWidth = input.getWidth();
        int inHeight = input.getHeight();
        int outWidth = 256;
        int outHeight = 256;
        output.pixels = new int[outWidth * outHeight];
        double stepX = (double) inWidth / outWidth;
        double stepY = (double) inHeight / outHeight;
        double srcX = 0.0D;
        int srcRow = 0;
        int outRow = 0;

        for (int y = 0; y < outHeight; y++) {
            // Each output row maps to a source row by truncating stepY times y, then scales that
            // row index by the input width to get its start offset.
            srcRow = ((int) (stepY * y)) * inWidth;
            srcX = 0.0D;
            for (int x = 0; x < outWidth; x++) {
                output.pixels[x + outRow] = input.pixels[(int) srcX + srcRow];
                srcX += stepX;
            }
            outRow += outWidth;
        }

    }

    protected String getClassName() {
        return getClass().getName();
    }

    public abstract void write(FileOutputStream out) throws java.io.IOException;

    public abstract void read(FileInputStream in) throws java.io.IOException;

    protected String readString(FileInputStream in) throws java.io.IOException {
        byte[] bytes = new byte[1024];
        boolean reading = true;
        int i = 0;
        String output = "";

        while (reading) {
            // Reads up to and including the first newline, or to end of stream. The newline stays
            // in the result.
            int b = in.read();
            if (b == -1) {
                break;
            }
            if ((char) b == '\n') {
                reading = false;
            }

            bytes[i] = (byte) b;

            i++;

            // When the 1024-byte buffer fills, it is flushed into the output string and refilled
            // from index 0, so lines longer than the buffer are kept whole.
            if (i == 1024) {
                output += new String(bytes);
                i = 0;
            }
        }

        // Bytes become characters using the platform default charset.
        output += new String(bytes, 0, i);

        return output;
    }

    protected String readWord(FileInputStream in) throws java.io.IOException {
        byte[] bytes = new byte[1024];
        boolean reading = true;
        int i = 0;
        String output = "";

        while (reading) {
            int b = in.read();
            if (b == -1) {
                break;
            }
            // Works like readString but stops after a space, and the space is kept at the end of
            // the returned word.
            if ((char) b == ' ') {
                reading = false;
            }

            bytes[i] = (byte) b;

            i++;

            if (i == 1024) {
                output += new String(bytes);
                i = 0;
            }
        }

        output += new String(bytes, 0, i);

        return output;
    }
}
