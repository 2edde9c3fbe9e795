package com.pelnerel.jazz3d3;

/**
 * RenderOutline draws outline (not filled) images of objects, with a choice of line, point, or stamp drawing modes:
 * <UL>
 * <LI>        in line mode, lines are drawn using vertices</LI>
 * <LI>        in point mode, pixels are set to the colour of the renderer</LI>
 * <LI>        in stamp mode, a small image is drawn at each vertex</LI>
 * </UL>
 */
public class RenderOutline extends Render {
    int lineColour;
    double depthFar;
    double depthNear;
    double clipNear;
    private boolean hiddenLineRemoval = false;
    int penColourR = 255;
    int penColourG = 255;
    int penColourB = 255;
    int unused0;
    int unused1;
    int unused2;
    int unused3;
    int unused4;
    int unused5;
    int unused6;
    int unused7;
    int imageShiftX;
    int imageShiftY;
    public static final int SIXTEEN = 0;
    public static final int SIXTYFOUR = 2;
    int imageWidth = 16;
    int imageHeight = 16;
    double unused8;
    int transparentKey;
    int red;
    int alpha;
    int green;
    int blue;
    double depthScale;
    double depthScaleFixed;
    public static final int THIRTYTWO = 1;
    double clipFar;

    /**
     * @return an instance of RenderOutline
     */
    @Override
    public Render cloneRenderer() {
        Render r = new RenderOutline();
        // Only the drawing mode carries over. Pen colour, hidden-line state and image size start
        // at their constructor defaults.
        r.setDrawingMode(super.drawingMode);
        return r;
    }

    /**
     * Draws an outline representation of the Object3d, using the currently selected drawing mode
     */
    @Override
    final void draw(Object3d object, int[] frame, float[] depthBuffer, Light[] lights, boolean hiddenLineRemoval) {
        super.object3d = object;
        super.framePixels = frame;
        super.depthBuffer = depthBuffer;
        super.lights = lights;
        super.reset();
        // This early return uses the parameter, while the per-shape test below reads the field of
        // the same name set by setHiddenLineRemoval.
        if (hiddenLineRemoval && !super.object3d.isVisible()) return;
        for (int shapeIndex = 0; shapeIndex < super.object3d.shapeCount; shapeIndex++) {
            // Stamp mode skips the extra back-facing test, so stamps depend on the front-facing
            // test alone.
            if ((this.hiddenLineRemoval) && (super.drawingMode != 2)) {
                if (!super.object3d.isBackFacing(super.object3d.shapes[shapeIndex]) && (super.object3d.isFrontFacing(super.object3d.shapes[shapeIndex]))) {
                    drawShape(shapeIndex);
                }
            } else if (super.object3d.isFrontFacing(super.object3d.shapes[shapeIndex])) {
                drawShape(shapeIndex);
            }
        }
    }

    final void drawShape(int shapeIndex) {
        super.clipLeft = 0;
        super.clipBottom = height;
        Shape shape = super.object3d.shapes[shapeIndex];
        // Packs the pen colour as 0xRRGGBB. Components outside 0-255 carry into the neighbouring
        // channel.
        this.lineColour = (this.penColourR << 16) + (this.penColourG << 8) + this.penColourB;
        this.depthScale = 1.0 / (World.farDepth - World.nearDepth);
        // The scale in 1/256 units, kept with its fraction, so a near-to-far range wider than 256
        // gives a scale below 1.
        this.depthScaleFixed = this.depthScale * 256.0;
        this.vertex0 = super.object3d.vertices[shape.vertex0Index];
        this.vertex1 = super.object3d.vertices[shape.vertex1Index];
        // Extra edge between the first two vertices, drawn whatever the drawing mode is.
        if (super.object3d.fillMode == 2) drawLine(this.vertex0, this.vertex1);
        this.vertex2 = super.object3d.vertices[shape.vertex2Index];
        this.hasQuad = false;
        // Shapes below this fourthVertex value are treated as quads and must be Quad instances, or
        // the cast throws ClassCastException.
        if (shape.fourthVertex < 20000000) {
            this.vertex3 = super.object3d.vertices[((Quad) shape).fourthVertex];
            this.hasQuad = true;
        }
        this.clipNear = Render.nearClip;
        this.clipFar = Render.farClip;
        this.depthNear = World.nearDepth;
        this.depthFar = World.farDepth;
        if (this.hasQuad) {
            drawQuad();
        } else {
            drawTriangle();
        }
    }

    /*
     * Drawing method for quads.  This routine takes each vertex of the quad, and calls the relevant routine specific to
     * the currently selected drawing mode.
     */
    final void drawQuad() {
        switch (super.drawingMode) {
            //lines
            case 0:
                drawLine(this.vertex0, this.vertex1);
                drawLine(this.vertex1, this.vertex2);
                drawLine(this.vertex2, this.vertex3);
                drawLine(this.vertex3, this.vertex0);
                break;
            //points
            case 1:
                plotPoint((int) this.vertex0.x, (int) this.vertex0.y, this.vertex0.depth, this.lineColour);
                plotPoint((int) this.vertex1.x, (int) this.vertex1.y, this.vertex1.depth, this.lineColour);
                plotPoint((int) this.vertex2.x, (int) this.vertex2.y, this.vertex2.depth, this.lineColour);
                plotPoint((int) this.vertex3.x, (int) this.vertex3.y, this.vertex3.depth, this.lineColour);
                break;
            //stamps
            case 2:
                plotStamp((int) this.vertex0.x, (int) this.vertex0.y, this.vertex0.depth, this.vertex0.imageIndex);
                plotStamp((int) this.vertex1.x, (int) this.vertex1.y, this.vertex1.depth, this.vertex1.imageIndex);
                plotStamp((int) this.vertex2.x, (int) this.vertex2.y, this.vertex2.depth, this.vertex2.imageIndex);
                plotStamp((int) this.vertex3.x, (int) this.vertex3.y, this.vertex3.depth, this.vertex3.imageIndex);
        }
    }

    /*
     * This plots the given pixel to the screen if it is nearer than the stored depth.  If depth blending is enabled,
     * the colour is blended towards the fog colour according to its depth.  If disabled, pixels are set to the given colour.
     */
    @Override
    final void plotPixel(int colourI, int index, float depth) {
        // Only depths strictly between the world near and far depths are blended. Any other depth,
        // or any depth with blending off, takes the plain path below, which tests clipNear
        // instead.
        if (Render.depthBlend && depth > this.depthNear && depth < this.depthFar) {
            // Smaller depth is nearer. The buffer is only updated when a pixel is written.
            if (depth < this.depthBuffer[index]) {
                if (depth < this.clipFar) {
                    // Fog weight in 1/256 steps, rising linearly from about 0 at depthNear to 256
                    // at depthFar. With near 0 and far 4, depthScaleFixed is 64, so depth 2 gives
                    // 256 - 2*64 = 128, an even mix of pixel and fog.
                    this.alpha = ((int) (256.0 - (this.depthFar - depth) * this.depthScaleFixed));
                    // Each channel stays at its packed bit position, so red is blended in
                    // multiples of 0x10000, and the masks below drop bits that spill into lower
                    // channels.
                    this.red = (colourI & 0xFF0000);
                    this.green = (colourI & 0xFF00);
                    this.blue = (colourI & 0xFF);
                    this.red += (Render.fogRed - this.red) * this.alpha >> 8;
                    this.green += (Render.fogGreen - this.green) * this.alpha >> 8;
                    this.blue += (Render.fogBlue - this.blue) * this.alpha >> 8;
                    this.framePixels[index] = (this.red & 0xFF0000 | this.green & 0xFF00 | this.blue);
                    this.depthBuffer[index] = depth;
                }
            }
        } else if (depth < this.depthBuffer[index]) {
            if (depth > this.clipNear) {
                if (depth < this.clipFar) {
                    this.framePixels[index] = colourI;
                    this.depthBuffer[index] = depth;
                }
            }
        }
    }

    /*
     * Drawing method for triangles.  This routine takes each vertex of the triangle, and calls the relevant routine specific to
     * the currently selected drawing mode.
     */
    final void drawTriangle() {
        switch (super.drawingMode) {
            //lines
            case 0:
                drawLine(this.vertex0, this.vertex1);
                drawLine(this.vertex1, this.vertex2);
                drawLine(this.vertex2, this.vertex0);
                break;
            //points
            case 1:
                plotPoint((int) this.vertex0.x, (int) this.vertex0.y, this.vertex0.depth, this.lineColour);
                plotPoint((int) this.vertex1.x, (int) this.vertex1.y, this.vertex1.depth, this.lineColour);
                plotPoint((int) this.vertex2.x, (int) this.vertex2.y, this.vertex2.depth, this.lineColour);
                break;
            //stamps
            case 2:
                plotStamp((int) this.vertex0.x, (int) this.vertex0.y, this.vertex0.depth, this.vertex0.imageIndex);
                plotStamp((int) this.vertex1.x, (int) this.vertex1.y, this.vertex1.depth, this.vertex1.imageIndex);
                plotStamp((int) this.vertex2.x, (int) this.vertex2.y, this.vertex2.depth, this.vertex2.imageIndex);
        }
    }

    /*
     * Does nothing in this renderer.
     */
    @Override
    final void drawLine(Vertex a, Vertex b, boolean clip) {
    }

    /*
     * Draws an anti-aliased line between two points.
     */
    @Override
    final void drawLine(Vertex a, Vertex b) {
        float x1 = a.x;
        float x2 = b.x;
        float y1 = a.y;
        float y2 = b.y;
        float z1 = a.depth;
        float z2 = b.depth;
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        // Steps along the longer axis, so each step advances one pixel and two neighbouring pixels
        // across the line share the coverage.
        if ((dx > 0.0 ? dx : -dx) > (dy > 0.0 ? dy : -dy)) {
            // Swapping makes x1 the smaller end so the loop only counts upward. The deltas are
            // recomputed for the new order.
            if (x1 > x2) {
                float t0 = x1;
                x1 = x2;
                x2 = t0;
                float t1 = y1;
                y1 = y2;
                y2 = t1;
                float t2 = z1;
                z1 = z2;
                z2 = t2;
                dx = x2 - x1;
                dy = y2 - y1;
                dz = z2 - z1;
            }
            float invDx = 1.0f / dx;
            float yGradient = dy * invDx;
            float zGradient = dz * invDx;
            // The first endpoint is rounded to the nearest pixel column, and y and depth are moved
            // along the line to that column.
            float xEnd = (float) Math.floor(x1 + 0.5);
            float yEnd = y1 + yGradient * (xEnd - x1);
            float zEnd = z1 + zGradient * (xEnd - x1);
            // Weights the endpoint pixels by how much of that column the line covers.
            float xGap = invFraction(x1 + 0.5f);
            int xPixel1 = (int) xEnd;
            int yPixel1 = (int) yEnd;
            int startA = (int) (invFraction(yEnd) * xGap * 256.0f);
            int startB = (int) (fractional(yEnd) * xGap * 256.0f);
            // Scales each pen channel by coverage/256 and puts it back at its bit position. For
            // example, red 255 with coverage 128 gives 32640 << 8, masked to 0x7F0000. Coverage up
            // to 256 keeps 255*256 within each 8-bit slot after the shift.
            int c1 = this.penColourR * startA << 8 & 0xFF0000 | this.penColourG * startA & 0xFF00 | this.penColourB * startA >> 8;
            int c2 = this.penColourR * startB << 8 & 0xFF0000 | this.penColourG * startB & 0xFF00 | this.penColourB * startB >> 8;
            plotPoint(xPixel1, yPixel1, zEnd, c1);
            plotPoint(xPixel1, yPixel1 + 1, zEnd, c2);
            float yIntersection = yEnd + yGradient;
            float zIntersection = zEnd + zGradient;
            float x2a = (float) Math.floor(x2 + 0.5);
            float yEnd2 = y2 + yGradient * (x2a - x2);
            float zEnd2 = z2 + zGradient * (x2a - x2);
            float xGap2 = fractional(x2 + 0.5f);
            int xPixel2 = (int) x2a;
            int yPixel2 = (int) yEnd2;
            int endA = (int) (invFraction(yEnd2) * xGap2 * 256.0f);
            int endB = (int) (fractional(yEnd2) * xGap2 * 256.0f);
            int c5 = this.penColourR * endA << 8 & 0xFF0000 | this.penColourG * endA & 0xFF00 | this.penColourB * endA >> 8;
            int c6 = this.penColourR * endB << 8 & 0xFF0000 | this.penColourG * endB & 0xFF00 | this.penColourB * endB >> 8;
            plotPoint(xPixel2, yPixel2, zEnd2, c5);
            plotPoint(xPixel2, yPixel2 + 1, zEnd2, c6);
            // Interior columns between the two endpoint pixels. There are none when the endpoints
            // round to the same or adjacent columns.
            for (int x1b = xPixel1 + 1; x1b < xPixel2; x1b += 1) {
                int midA = (int) (invFraction(yIntersection) * 256.0f);
                int midB = (int) (fractional(yIntersection) * 256.0f);
                int c3 = this.penColourR * midA << 8 & 0xFF0000 | this.penColourG * midA & 0xFF00 | this.penColourB * midA >> 8;
                int c4 = this.penColourR * midB << 8 & 0xFF0000 | this.penColourG * midB & 0xFF00 | this.penColourB * midB >> 8;
                plotPoint(x1b, (int) yIntersection, zIntersection, c3);
                plotPoint(x1b, (int) yIntersection + 1, zIntersection, c4);
                yIntersection += yGradient;
                zIntersection += zGradient;
            }
        } else {
            // Mirror of the branch above with x and y exchanged.
            if (y1 > y2) {
                float t0 = x1;
                x1 = x2;
                x2 = t0;
                float t1 = y1;
                y1 = y2;
                y2 = t1;
                float t2 = z1;
                z1 = z2;
                z2 = t2;
                dx = x2 - x1;
                dy = y2 - y1;
                dz = z2 - z1;
            }
            float invDy = 1.0f / dy;
            float xGradient = dx * invDy;
            float zGradient = dz * invDy;
            float yEnd = (float) Math.floor(y1 + 0.5);
            float xEnd = x1 + xGradient * (yEnd - y1);
            float zEnd = z1 + zGradient * (yEnd - y1);
            float xGap = invFraction(y1 + 0.5f);
            int xPixel1 = (int) xEnd;
            int yPixel1 = (int) yEnd;
            int startA = (int) (invFraction(xEnd) * xGap * 256.0f);
            int startB = (int) (fractional(xEnd) * xGap * 256.0f);
            int c1 = this.penColourR * startA << 8 & 0xFF0000 | this.penColourG * startA & 0xFF00 | this.penColourB * startA >> 8;
            int c2 = this.penColourR * startB << 8 & 0xFF0000 | this.penColourG * startB & 0xFF00 | this.penColourB * startB >> 8;
            plotPoint(xPixel1, yPixel1, zEnd, c1);
            plotPoint(xPixel1 + 1, yPixel1, zEnd, c2);
            float xIntersection = xEnd + xGradient;
            float zIntersection = zEnd + zGradient;
            float y2a = (float) Math.floor(y2 + 0.5);
            float xEnd2 = x2 + xGradient * (y2a - y2);
            float zEnd2 = z2 + zGradient * (y2a - y2);
            float xGap2 = fractional(y2 + 0.5f);
            int xPixel2 = (int) xEnd2;
            int yPixel2 = (int) y2a;
            int endA = (int) (invFraction(xEnd2) * xGap2 * 256.0f);
            int endB = (int) (fractional(xEnd2) * xGap2 * 256.0f);
            int c5 = this.penColourR * endA << 8 & 0xFF0000 | this.penColourG * endA & 0xFF00 | this.penColourB * endA >> 8;
            int c6 = this.penColourR * endB << 8 & 0xFF0000 | this.penColourG * endB & 0xFF00 | this.penColourB * endB >> 8;
            plotPoint(xPixel2, yPixel2, zEnd2, c5);
            plotPoint(xPixel2 + 1, yPixel2, zEnd2, c6);
            for (int y1b = yPixel1 + 1; y1b < yPixel2; y1b += 1) {
                int midA = (int) (invFraction(xIntersection) * 256.0f);
                int midB = (int) (fractional(xIntersection) * 256.0f);
                int c3 = this.penColourR * midA << 8 & 0xFF0000 | this.penColourG * midA & 0xFF00 | this.penColourB * midA >> 8;
                int c4 = this.penColourR * midB << 8 & 0xFF0000 | this.penColourG * midB & 0xFF00 | this.penColourB * midB >> 8;
                plotPoint((int) xIntersection, y1b, zIntersection, c3);
                plotPoint((int) xIntersection + 1, y1b, zIntersection, c4);
                xIntersection += xGradient;
                zIntersection += zGradient;
            }
        }
    }

    /**
     * @return the fractional part of the given float
     */
    final float fractional(float value) {
        // Floor keeps the result in 0..1 for negative input too; e.g. -1.25 gives 0.75.
        return value - (float) Math.floor(value);
    }

    /**
     * @return the current state for hidden and backface removal
     * @see #setHiddenLineRemoval(boolean)
     */
    public final boolean getHiddenLineRemoval() {
        return this.hiddenLineRemoval;
    }

    /**
     * @return the current blue component of the pen colour
     * @see #setPenColour
     */
    public final int getPenColourB() {
        return this.penColourB;
    }

    /**
     * @return the current green component of the pen colour
     * @see #setPenColour
     */
    public final int getPenColourG() {
        return this.penColourG;
    }

    /**
     * @return the current red component of the pen colour
     * @see #setPenColour
     */
    public final int getPenColourR() {
        return this.penColourR;
    }

    /**
     * @return  (1 - the fractional part of the given float)
     */
    final float invFraction(float value) {
        return (1.0f - fractional(value));
    }

    /*
     * Plots the given pixel on the screen using the given colour at the given depth.
     */
    @Override
    final void plotPoint(int x, int y, float depth, int colour) {
        // Off-screen points are dropped here so plotPixel can index the frame without further
        // checks.
        if ((x < 0) || (x > Render.width - 1)) return;
        if ((y < 0) || (y > Render.height - 1)) return;
        // Row-major frame index: with width 320, point (5, 2) maps to 645.
        this.plotPixel(colour, Render.width * y + x, depth);
    }

    /*
     * Draws the current vertex image at the given position on screen, at the given depth.
     */
    @Override
    final void plotStamp(int x, int y, float depth, int imageIndex) {
        // The stamp's top-left corner is at (x, y), so a stamp hanging up to imageWidth pixels off
        // the left or top edge still draws its visible part. Pixels outside the frame are skipped
        // one by one below.
        if ((x < -this.imageWidth) || (x > Render.width - 1)) return;
        if ((y < -this.imageHeight) || (y > Render.height - 1)) return;
        this.texturePixels = super.vertexImages[imageIndex].pixels;
        this.transparentKey = super.vertexImages[imageIndex].transparentKey;
        for (int row = 0; row < this.imageWidth; row++) {
            for (int col = 0; col < this.imageHeight; col++) {
                if ((y + row < Render.height) && (x + col < Render.width) && (y + row >= 0) && (x + col >= 0)) {
                    // Stamps are square with a power-of-two side, so shifting by imageShiftX
                    // equals row*imageWidth.
                    int pixel = this.texturePixels[col + (row << this.imageShiftX)];
                    // Pixels equal to the image's transparent key leave the frame untouched.
                    if (pixel != this.transparentKey) this.plotPixel(pixel, x + col + Render.width * (y + row), depth);
                }
            }
        }
    }

    /**
     * Constructor
     */
    public RenderOutline() {
        this.penColourG = 255;
        this.penColourB = 255;
        this.hiddenLineRemoval = false;
        // SIXTEEN + 4 gives shift 4, matching the default 16-pixel image size.
        this.imageShiftX = SIXTEEN + 4;
        this.imageShiftY = this.imageShiftX;
        super.drawingMode = 0;
    }

    /*
     * Scales the source texture into the target texture at the current vertex image size, using nearest-neighbour sampling.
     */
    @Override
    final void resample(Texture source, Texture target) {
        int targetHeight = this.imageHeight;
        int targetWidth = this.imageWidth;
        int sourceWidth = source.getWidth();
        int offset = 0;
        int sourceHeight = source.getHeight();
        double textureOffsetX = 0.0;
        double textureOffsetY = 0.0;
        target.pixels = new int[targetHeight * targetWidth];
        // Nearest-neighbour step in source pixels per target pixel. A 64-wide source resampled to
        // 16 gives 4, so target column 3 reads source column 12.
        textureOffsetX = (double) sourceWidth / targetWidth;
        textureOffsetY = (double) sourceHeight / targetHeight;
        for (int row = 0; row < targetHeight; row++) {
            // Source row offset, row-major like the target.
            int line = (int) (row * textureOffsetY);
            line *= sourceWidth;
            double pixel = 0.0;
            for (int column = 0; column < targetWidth; column++) {
                int texel = (int) pixel;
                target.pixels[column + offset] = source.pixels[texel + line];
                pixel += textureOffsetX;
            }
            offset += targetWidth;
        }
    }

    /**
     * Sets the state of hidden and backface removal.  The default state is false (disabled).  Enable this to speed up object
     * display by not drawing shapes that are not visible.
     */
    public final void setHiddenLineRemoval(boolean hiddenLineRemoval) {
        this.hiddenLineRemoval = hiddenLineRemoval;
    }

    /**
     * Sets the size of the image to be drawn as a vertex. The valid range is between SIXTEEN and SIXTYFOUR.
     * The image will be a square matrix of pixels with the size given.
     * @see #SIXTEEN
     * @see #SIXTYFOUR
     */
    public final void setImageSize(int imageSize) {
        // The constant is added to 4 to give a power-of-two side: SIXTEEN gives 16, THIRTYTWO
        // gives 32, SIXTYFOUR gives 64. Images already added keep their old size, so call this
        // before setVertexImage.
        this.imageShiftX = imageShiftY = imageSize + 4;
        this.imageHeight = (this.imageWidth = 1 << this.imageShiftX);
    }

    /**
     * Sets the pen colour to the given RGB values.  This colour will be used for all outline drawing.
     */
    public final void setPenColour(int red, int green, int blue) {
        this.penColourR = red;
        this.penColourG = green;
        this.penColourB = blue;
    }

    /**
     * Sets the Texture to be used as the vertex image.  A resampled version of the texture is used.
     * @return the index number of the image for later reference
     */
    @Override
    public final int setVertexImage(Texture image) {
        Texture resampled = new Texture();
        resample(image, resampled);
        // Keeps the source's transparent key so plotStamp can skip those pixels in the resampled
        // copy.
        resampled.transparentKey = image.transparentKey;
        super.vertexImages = appendTexture(resampled, super.vertexImages, super.vertexImageCount++);
        // The index appendTexture stored the image at, one less than the count after this append.
        return super.vertexImageCount - 1;
    }
}
