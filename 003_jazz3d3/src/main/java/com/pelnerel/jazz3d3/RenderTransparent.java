package com.pelnerel.jazz3d3;

/**
 * A Render object that renders transparent shapes.
 * It renders with flat shading or Gouraud shading, depending on the drawing mode.
 * Shapes are rendered in order of midpoint depth to provide a modicum of correctness.
 */

public class RenderTransparent extends Render {
    /**
     * Only the drawing mode carries over to the clone; every other setting, including TRANSPARENCY_PERCENT, starts
     * from the constructor defaults.
     */
    Shape shape;
    /** Shape indices in the order they are drawn. */
    int[] drawOrder;
    int[] redStartRow, greenStartRow, blueStartRow, redEndRow, greenEndRow, blueEndRow;
    double farDepth, nearDepth;
    double invDepthRange;
    int opacityScale, transparencyScale;
    double opacity;                             // how transparent or not the shape is
    int blue, green, red; // summed light colour components
    int blueTerm, greenTerm, redTerm;
    int startRed, endRed, startGreen, endGreen, startBlue, endBlue;
    float startX, endX, startY, endY;
    double depthScale;
    double nearClip, farClip;

    /** Creates a duplicate of this renderer. */
    public Render cloneRenderer() {
        Render cloneRenderer = new RenderTransparent();
        cloneRenderer.setDrawingMode(super.drawingMode);
        return cloneRenderer;
    }

    /**
     * Renders the given object into the pixel and depth buffers, drawing its shapes
     * in order of decreasing mid depth.
     */
    final void draw(Object3d object, int[] pixels, float[] depth, Light[] lights, boolean applyCulling) {
        super.object3d = object;
        super.pixels = pixels;
        depths = depth;
        super.lights = lights;
    
    
        projectVertices();
    
        // With culling requested, a failing object3d.isBoundsVisible() check returns before any colour, depth or
        // draw order work is done.
        if (applyCulling && !super.object3d.isBoundsVisible()) {
            return;
        }

        // compute the colour at each vertex for Gouraud shading
        if (super.drawingMode == GOURAUD) {
            super.object3d.computeFaceNormals();

            for (int count = 0; count < super.object3d.vertexCount; count++) {
                Vertex v = super.object3d.vertices[count];

                // Sums every light's contribution to this vertex, then clamps each component to
                // the vertex's own limit above and the object's ambientRed, ambientGreen and ambientBlue values below.
                blue = 0;
                green = 0;
                red = 0;
                for (int lightLoop = 0; lightLoop < super.lights.length; lightLoop++) {
                    LightColor lightColour = super.lights[lightLoop].shade(v, super.object3d);
                    red += lightColour.red;
                    green += lightColour.green;
                    blue += lightColour.blue;
                }

                if (red > v.maxRed) red = v.maxRed;
                if (green > v.maxGreen) green = v.maxGreen;
                if (blue > v.maxBlue) blue = v.maxBlue;

                if (red < super.object3d.ambientRed) red = super.object3d.ambientRed;
                if (green < super.object3d.ambientGreen) green = super.object3d.ambientGreen;
                if (blue < super.object3d.ambientBlue) blue = super.object3d.ambientBlue;

                // Components are stored shifted left 16 so edge and row interpolation keep 16
                // fractional bits. A component of 200 is stored as 200 << 16 = 13107200.
                v.red = red << 16;
                v.green = green << 16;
                v.blue = blue << 16;
            }
        }

        // The depth range and fog scale are refreshed only when Render.FOG is set. The other paths
        // read only nearClip and farClip, so they never use stale values here.
        if (Render.FOG) {
            nearDepth = World.fogStart;
            farDepth = World.fogEnd;
            invDepthRange = 1.0 / (World.fogEnd - World.fogStart);
            // Kept with its fraction. With near 0 and far 100, 256 / 100 = 2.56, so fogFactor
            // runs from 0 at nearDepth to 256 at farDepth.
            depthScale = invDepthRange * 256;
        }
        nearClip = Render.minDepth;
        farClip = Render.maximumDistance;

        // Shapes are drawn farthest mid depth first, so each transparent shape blends over the
        // ones behind it.
        computeDrawOrder(super.object3d);
        super.object3d.setCulling(false);

        for (int count = 0; count < super.object3d.faceCount; count++)
            if (super.object3d.isOnScreen(super.object3d.faces[drawOrder[count]])) drawShape(drawOrder[count]);
    }

    /**
     * Renders the shape at the given index of the current object.
     */
    final void drawShape(int shapeToRender) {
        // Rows start as an empty range, with minY at Render.height (the length of the row arrays) and
        // maxY at zero. Each scanned edge widens the range, so a shape that crosses no row centre
        // draws nothing.
        super.maxY = 0;                // maximum y coord of visible rows
        super.minY = Render.height; // minimum y coord of visible rows

        shape = super.object3d.faces[shapeToRender];

        opacity = shape.transparency / 100.0;

        // With shape.transparency = 40: opacity is 0.4, transparencyScale is (int)153.6 = 153 and
        // opacityScale is (int)102.4 = 102. Destination pixels are weighted by opacityScale and
        // the shape colour by transparencyScale, and the two add up to at most 256.
        transparencyScale = (int)((100.0 - shape.transparency) / 100.0 * 256);
        opacityScale = (int)(opacity * 256);

        // use the flat-shaded colour
        if (super.drawingMode == FLAT) {
            blue = 0;
            green = 0;
            red = 0;
            for (int lightLoop = 0; lightLoop < super.lights.length; lightLoop++) {
                LightColor lightColour = super.lights[lightLoop].shade(shape, super.object3d);
                red += lightColour.red;
                green += lightColour.green;
                blue += lightColour.blue;
            }

            // check we haven't exceeded maximum, correct if we have
            if (red > shape.red) red = shape.red;
            if (green > shape.green) green = shape.green;
            if (blue > shape.blue) blue = shape.blue;

            // check we haven't exceeded backShade
            if (red < super.object3d.ambientRed) red = super.object3d.ambientRed;
            if (green < super.object3d.ambientGreen) green = super.object3d.ambientGreen;
            if (blue < super.object3d.ambientBlue) blue = super.object3d.ambientBlue;

            int flatColour = (red << 16) + (green << 8) + blue;

            // Each component is masked in place and pre-scaled by transparencyScale once per
            // shape, so the pixel loops only add these terms.
            redTerm = flatColour&0xFF0000;
            greenTerm = flatColour&0xFF00;
            blueTerm = flatColour&0xFF;

            redTerm  *= transparencyScale;
            greenTerm *= transparencyScale;
            blueTerm *= transparencyScale;

            redTerm  >>= 8;
            greenTerm >>= 8;
            blueTerm >>= 8;


        }

        super.vertexA = super.object3d.vertices[shape.vertexA];
        vertexB = super.object3d.vertices[shape.vertexB];
        super.vertexC = super.object3d.vertices[shape.vertexC];

        super.isQuad = false;
        // vertexD is used as a fourth vertex only below 20000000. Otherwise isQuad stays false and the
        // shape goes through the three-vertex overload.
        if (shape.vertexD < Shape.NO_VERTEX) {
            vertexD = super.object3d.vertices[shape.vertexD];
            super.isQuad = true;
        }

        sortVerticesByY(super.isQuad);

        if (super.isQuad)
            drawQuad(super.vertexA, vertexB, super.vertexC, vertexD);
        else
            drawTriangle(super.vertexA, vertexB, super.vertexC);


        // now draw the rows to buffer
        if (super.drawingMode == FLAT)
            blendFlatRows();
        else
            blendShadedRows();

    }

    /**
     * Puts the current shading colour in the buffer, accounting for transparency and distance.
     */
    final void blendFlatRows() {
        float zStep;
        int row, startX, endX;
        int pixelPos;
        int R, G, B;

        for (row = super.minY; row < super.maxY; row++) {

            float startZ = leftZ[row];
            float endZ = rightZ[row];
            // Row x values are 16.16 fixed point; shifting by 16 drops the fraction.
            startX = super.leftX[row] >> 16;
            endX = super.rightX[row] >> 16;

            // Rows may have been scanned right to left. Swapping the ends and their depths lets
            // the loop always step x upward.
            if (startX > endX) {
                int temp = startX;
                startX = endX;
                endX = temp;

                float t = startZ;
                startZ = endZ;
                endZ = t;
            }

            // Clips at x = 0 by moving startZ to its value there. With startX -10, endX 30, startZ
            // 0 and endZ 40: t = 30 / 40 = 0.75, so startZ = 40 - 40 * 0.75 = 10.
            if (startX < 0) {
                startZ = endZ - (endZ - startZ) * ((float)(endX) / (endX - startX));
                startX = 0;
            }

            zStep = endZ - startZ;
            // A zero-width row keeps the whole difference as the step. The loop then runs zero
            // times, since x < endX fails at once.
            if (startX != endX) {
                zStep /= (float)(endX - startX);
            }

            // Clips at the last column after the step is taken, so the row keeps its slope.
            if (endX > Render.width) endX = Render.width;

            // pixelPos is incremented before each use
            pixelPos = row * Render.width + startX - 1;

            // Each iteration advances pixelPos exactly once, either in the near-depth branch or in
            // the else-if test, which keeps it in step with x.
            if (Render.FOG) {
                for (int x = startX; x < endX; x++) {
                    // only render points between nearDepth and farDepth

                    if (startZ > nearDepth) {
                        ++pixelPos;
                        if (startZ < farDepth) {
                            // Only points with a smaller z than the buffer holds pass. Storing
                            // startZ afterwards makes it the value later shapes are tested
                            // against.
                            if (startZ < depths[pixelPos]) {
                                if (startZ < farClip) {
                                    int destPixel = super.pixels[pixelPos];

                                    // fog factor
                                    int fogFactor = (int)(256.0 - (farDepth - startZ) * depthScale);

                                    // apply opacity
                                    R = ((destPixel&0xFF0000)*opacityScale>>8) + redTerm;
                                    G = ((destPixel&0xFF00)*opacityScale>>8) + greenTerm;
                                    B = ((destPixel&0xFF)*opacityScale>>8) + blueTerm;

                                    // apply fog
                                    R = R + ((Render.FOG_RED - (R & 0xFF0000))*fogFactor>>8);
                                    G = G + ((Render.FOG_GREEN - G)*fogFactor>>8);
                                    B = B + ((Render.FOG_BLUE - B)*fogFactor>>8);


                                    // The masks keep each component in its own byte and drop the
                                    // fractional bits that the >>8 leaves below it.
                                    super.pixels[pixelPos] = (R & 0xFF0000) |
                                            (G & 0xFF00) |
                                            B;

                                    depths[pixelPos] = startZ;
                                }
                            }
                        }
                    } else if (startZ < depths[++pixelPos])
                        if (startZ > nearClip)
                            if (startZ < farClip) {
                                int destPixel = super.pixels[pixelPos];

                                // apply opacity
                                R = ((destPixel&0xFF0000)*opacityScale>>8) + redTerm;
                                G = ((destPixel&0xFF00)*opacityScale>>8) + greenTerm;
                                B = ((destPixel&0xFF)*opacityScale>>8) + blueTerm;

                                super.pixels[pixelPos] = (R & 0xFF0000) |
                                        (G & 0xFF00) |
                                        B;
                                depths[pixelPos] = startZ;
                            }


                    startZ += zStep;

                }

            } else {
                // only render points between zNear and zFar
                for (int x = startX; x < endX; x++) {

                    if (startZ < depths[++pixelPos])
                        if (startZ > nearClip)
                            if (startZ < farClip) {
                                int destPixel = super.pixels[pixelPos];

                                R = ((destPixel&0xFF0000)>>8)*opacityScale + redTerm;
                                G = ((destPixel&0xFF00)*opacityScale>>8) + greenTerm;
                                B = ((destPixel&0xFF)*opacityScale>>8) + blueTerm;

                                super.pixels[pixelPos] = (R & 0xFF0000) |
                                        (G & 0xFF00) |
                                        B;
                                depths[pixelPos] = startZ;
                            }

                    startZ += zStep;

                }
            }
        }

    }

    /**
     * Calculates both the colour and opacity of the pixel.
     */
    final void blendShadedRows() {
        float zStep;
        int row, startX, endX;
        int pixelPos;
        int colour, R, G, B;
        int rowLength;
        int iRedStep, iGreenStep, iBlueStep;
        int iRed, iGreen, iBlue;

        for (row = super.minY; row < super.maxY; row++) {

            // read the row's depth, x and colour values
            float startZ = leftZ[row];
            float endZ = rightZ[row];
            startX = super.leftX[row] >> 16;
            endX = super.rightX[row] >> 16;
            int startRed = redStartRow[row];
            int startGreen = greenStartRow[row];
            int startBlue = blueStartRow[row];
            int endRed = redEndRow[row];
            int endGreen = greenEndRow[row];
            int endBlue = blueEndRow[row];


            // make the row run left to right
            if (startX > endX) {
                int temp = startX;
                startX = endX;
                endX = temp;

                int temp2 = endRed;
                endRed = startRed;
                startRed = temp2;

                int temp3 = endGreen;
                endGreen = startGreen;
                startGreen = temp3;

                int temp4 = endBlue;
                endBlue = startBlue;
                startBlue = temp4;

                float t = startZ;
                startZ = endZ;
                endZ = t;
            }

            // out of left hand bound correction
            if (startX < 0) {
                // Colours are clipped with the same fraction t as depth, so all values describe
                // the pixel at x = 0.
                startZ = endZ - (endZ - startZ) * ((float)(endX) / (endX - startX));

                float t = (float)(endX) / (endX - startX);
                startRed = endRed - (int)((endRed - startRed)*t);
                startBlue = endBlue - (int)((endBlue - startBlue)*t);
                startGreen = endGreen - (int)((endGreen - startGreen)*t);
                startX = 0;
            }

            zStep = endZ - startZ;
            iRedStep = endRed - startRed;
            iGreenStep = endGreen - startGreen;
            iBlueStep = endBlue - startBlue;
            if (startX != endX) {
                rowLength = endX - startX;
                zStep /= (float) rowLength;
                // Integer division is enough because the components carry 16 fractional bits. Each
                // step loses under one unit in 65536.
                iRedStep /= rowLength;
                iGreenStep /= rowLength;
                iBlueStep /= rowLength;
            }

            if (endX > Render.width) endX = Render.width;

            // pixelPos is incremented before each use
            pixelPos = row * Render.width + startX - 1;
            iRed = startRed;
            iGreen = startGreen;
            iBlue = startBlue;
            colour = (iRed & 0xFF0000) + ((iGreen >> 8) & 0xFF00) + (iBlue >> 16);

            if (Render.FOG) {
                for (int x = startX; x < endX; x++) {
                    // only render points between nearDepth and farDepth

                    if (startZ > nearDepth) {
                        ++pixelPos;
                        if (startZ < farDepth) {
                            if (startZ < depths[pixelPos]) {
                                if (startZ < farClip) {
                                    int destPixel = super.pixels[pixelPos];

                                    // fog factor
                                    int fogFactor = (int)(256.0 - (farDepth - startZ) * depthScale);

                                    // apply opacity
                                    R = ((destPixel&0xFF0000)*opacityScale>>8) + (iRed*transparencyScale>>8);
                                    G = ((destPixel&0xFF00)*opacityScale>>8) + ((iGreen>>8)*transparencyScale>>8);
                                    B = ((destPixel&0xFF)*opacityScale>>8) + ((iBlue>>16)*transparencyScale>>8);

                                    // apply fog
                                    R = R + ((Render.FOG_RED - (R & 0xFF0000))*fogFactor>>8);
                                    G = G + ((Render.FOG_GREEN - G)*fogFactor>>8);
                                    B = B + ((Render.FOG_BLUE - B)*fogFactor>>8);

                                    super.pixels[pixelPos] = (R & 0xFF0000) |
                                            (G & 0xFF00) |
                                            B;

                                    depths[pixelPos] = startZ;
                                }
                            }
                        }
                    } else if (startZ < depths[++pixelPos])
                        if (startZ > nearClip)
                            if (startZ < farClip) {
                                int destPixel = super.pixels[pixelPos];

                                // apply opacity
                                R = ((destPixel&0xFF0000)*opacityScale>>8) + (iRed*transparencyScale>>8);
                                G = ((destPixel&0xFF00)*opacityScale>>8) + ((iGreen>>8)*transparencyScale>>8);
                                B = ((destPixel&0xFF)*opacityScale>>8) + ((iBlue>>16)*transparencyScale>>8);

                                super.pixels[pixelPos] = (R & 0xFF0000) |
                                        (G & 0xFF00) |
                                        B;
                                depths[pixelPos] = startZ;
                            }


                    startZ += zStep;
                    iRed += iRedStep;
                    iGreen += iGreenStep;
                    iBlue += iBlueStep;

                }
            } else {
                // only render points between zNear and zFar
                for (int x = startX; x < endX; x++) {

                    if (startZ < depths[++pixelPos])
                        if (startZ > nearClip)
                            if (startZ < farClip) {
                                int destPixel = super.pixels[pixelPos];

                                R = ((destPixel&0xFF0000)*opacityScale>>8) + (iRed*transparencyScale>>8);
                                G = ((destPixel&0xFF00)*opacityScale>>8) + ((iGreen>>8)*transparencyScale>>8);
                                B = ((destPixel&0xFF)*opacityScale>>8) + ((iBlue>>16)*transparencyScale>>8);

                                super.pixels[pixelPos] = (R & 0xFF0000) |
                                        (G & 0xFF00) |
                                        B;
                                depths[pixelPos] = startZ;
                            }


                    startZ += zStep;
                    iRed += iRedStep;
                    iGreen += iGreenStep;
                    iBlue += iBlueStep;

                }
            }
        }
    }

    /**
     * Allocates the per-row arrays of x, depth and colour values.
     */
    final void initialize() {
        allocateBuffers();

        // All six arrays are sized Render.height, the bound that the edge scanner clamps lastRow to,
        // so row writes stay in range.
        redStartRow = new int[Render.height];
        redEndRow = new int[Render.height];
        greenStartRow = new int[Render.height];
        greenEndRow = new int[Render.height];
        blueStartRow = new int[Render.height];
        blueEndRow = new int[Render.height];

    }

    /**
     * Sorts the given range of depthArray into descending order, applying the same swaps
     * to <i>drawOrder</i>.
     */
    private final void quickSort(float depthArray[], int lowerIndex, int upperIndex) {
        int higherIndex;
        int lowerBound;
        float pivot;

        lowerBound = lowerIndex;
        higherIndex = upperIndex;
        // An empty or one-element range returns here. sortByDepth on a zero-length array passes an
        // upperIndex of -1.
        if (upperIndex <= lowerIndex) return;

        pivot = depthArray[(lowerIndex + upperIndex) / 2];

        // Hoare-style partition in descending order. The left scan skips values above the pivot
        // and the right scan skips values below it. Values equal to the pivot are swapped, so both
        // scans keep moving, and the bound checks keep them inside the range.
        while (lowerIndex <= higherIndex) {
            while ((lowerIndex < upperIndex) && (depthArray[lowerIndex] > pivot)) lowerIndex++;
            while ((higherIndex > lowerBound) && (depthArray[higherIndex] < pivot)) higherIndex--;

            if (lowerIndex <= higherIndex) {
                swap(depthArray, lowerIndex, higherIndex);
                lowerIndex++;
                higherIndex--;
            }
        }

        // After partitioning, every entry up to higherIndex is at least the pivot and every entry
        // from lowerIndex on is at most it.
        if (lowerBound < higherIndex) quickSort(depthArray, lowerBound, higherIndex);
        if (lowerIndex < upperIndex) quickSort(depthArray, lowerIndex, upperIndex);
    }

    /**
     * Constructs a RenderTransparent object. By default the drawing mode is flat
     * and transparency is set to 100 (out of 100).
     */
    public RenderTransparent() {
        // drawingMode = 4 selects the flat path in drawShape, while drawingMode == 5 makes draw compute per-vertex
        // colours for Gouraud shading. TRANSPARENCY_PERCENT = 100 is what setTransparency(1.0) would set.
        super.TRANSPARENCY = 1;
        super.drawingMode = FLAT;
        super.TRANSPARENCY_PERCENT = 100;
    }

    /**
     * Scans the edge between two vertices, storing x, depth and colour values for each row
     * on the start side or the end side.
     */
    final void drawEdge(Vertex v1, Vertex v2, boolean startSide) {
        startX = v1.screenX;
        endX = v2.screenX;
        startY = v1.screenY;
        endY = v2.screenY;
        startRed = v1.red;
        endRed = v2.red;
        startGreen = v1.green;
        endGreen = v2.green;
        startBlue = v1.blue;
        endBlue = v2.blue;

        // A row is covered when its centre (row + 0.5) lies in [startY, endY). With startY 2.3 and
        // endY 5.7: firstRow = ceil(1.8) = 2 and lastRow = ceil(5.2) = 6, so rows 2 to 5. The end
        // row is excluded, so two edges meeting at a vertex do not both fill that row.
        int firstRow = (int) Math.ceil(startY - 0.5);
        int lastRow = (int) Math.ceil(endY - 0.5);
        // No row centre is crossed. Returning here also avoids dividing by a zero height.
        if (firstRow == lastRow) return;

        float startZ = v1.viewZ;
        float endZ = v2.viewZ;

        float height = endY - startY;
        float xStep = (endX - startX) / height;
        float zStep = (endZ - startZ) / height;
        float redStep = (endRed - startRed) / height;
        float greenStep = (endGreen - startGreen) / height;
        float blueStep = (endBlue - startBlue) / height;
        // The distance from startY to the first row centre: 2 - 1.8 = 0.2 in the example above.
        float subPixel = (float) (firstRow - (startY - 0.5));

        // clip against the top of the screen
        if (firstRow < 0) {
            // Steps the start values forward by -firstRow rows. subPixel was taken before
            // clipping, so adding it below lands on the centre of row 0.
            startX = (int) (startX - firstRow * xStep);
            startZ -= firstRow * zStep;
            startRed = (int) (startRed - firstRow * redStep);
            startGreen = (int) (startGreen - firstRow * greenStep);
            startBlue = (int) (startBlue - firstRow * blueStep);
            firstRow = 0;
        }

        // Fixed point 16.16, so 10.25 becomes 671744.
        int x = (int) ((startX + subPixel * xStep) * 65536.0F);
        int rowRed = (int) (startRed + subPixel * redStep);
        int rowGreen = (int) (startGreen + subPixel * greenStep);
        int rowBlue = (int) (startBlue + subPixel * blueStep);
        float z = startZ + subPixel * zStep;

        if (lastRow > Render.height) lastRow = Render.height;
        // Widens the shape's row range. minY takes the clamped firstRow, which is never below 0.
        if (startY < super.minY) super.minY = firstRow;
        if (endY > super.maxY) super.maxY = lastRow;

        int xStepFixed = (int) (xStep * 65536.0F);
        // The start side fills leftX, leftZ and the StartRow arrays; the end side fills rightX, rightZ and
        // the EndRow arrays.
        if (startSide) {
            for (int row = firstRow; row < lastRow; row++) {
                super.leftX[row] = x;
                leftZ[row] = z;
                redStartRow[row] = rowRed;
                greenStartRow[row] = rowGreen;
                blueStartRow[row] = rowBlue;
                x += xStepFixed;
                z += zStep;
                // Colour values are 16.16, so truncating after each step drops less than one unit
                // in 65536 per row.
                rowRed = (int) (rowRed + redStep);
                rowGreen = (int) (rowGreen + greenStep);
                rowBlue = (int) (rowBlue + blueStep);
            }
            return;
        }

        for (int row = firstRow; row < lastRow; row++) {
            super.rightX[row] = x;
            rightZ[row] = z;
            redEndRow[row] = rowRed;
            greenEndRow[row] = rowGreen;
            blueEndRow[row] = rowBlue;
            x += xStepFixed;
            z += zStep;
            rowRed = (int) (rowRed + redStep);
            rowGreen = (int) (rowGreen + greenStep);
            rowBlue = (int) (rowBlue + blueStep);
        }
    }

    /**
     * Sets the transparency of this renderer. It should be between 0.0 and 1.0;
     * values outside that range are ignored.
     */
    public final void setTransparency(double o) {
        // Out-of-range values leave TRANSPARENCY_PERCENT unchanged. The value is truncated to a whole percent, so
        // 0.5 gives 50 and 0.337 gives 33.
        if (o < 0 || o > 1) return;
        super.TRANSPARENCY_PERCENT = (int)(o * 100);
    }

    /**
     * Sorts the given array into descending order using quicksort.
     */
    private final void sortByDepth(float array[]) {
        quickSort(array, 0, array.length - 1);
    }

    /**
     * Sets <i>drawOrder</i> to the current object's shapes sorted by decreasing mid depth
     * (the midpoint of each shape's z range).
     */
    final void computeDrawOrder(Object3d object) {
        // Fresh arrays are allocated on every call, sized to the shape count faceCount.
        drawOrder = new int[super.object3d.faceCount];
        float shapeDepth[] = new float[super.object3d.faceCount];

        float midZ, maxZ, minZ;

        for (int count = 0; count < drawOrder.length; count++) {
            // drawOrder starts as the identity. swap mirrors every move in shapeDepth, so
            // drawOrder[i] always stays the shape whose depth is shapeDepth[i].
            drawOrder[count] = count;

            Shape S = super.object3d.faces[count];
            midZ = 0;
            minZ = super.object3d.vertices[S.vertexA].z;

            float z2 = super.object3d.vertices[S.vertexB].z;
            float z3 = super.object3d.vertices[S.vertexC].z;
            float z4 = 0;
            // Without a fourth vertex, z4 takes minZ, which leaves both the minimum and the
            // maximum unchanged.
            if (S.vertexD != Shape.NO_VERTEX)
                z4 = super.object3d.vertices[S.vertexD].z;
            else
                z4 = minZ;

            maxZ  = minZ;
            if (z2 > maxZ)
                maxZ = z2;
            if (z3 > maxZ)
                maxZ = z3;
            if (z4 > maxZ)
                maxZ = z4;
            if (z2 < minZ)
                minZ = z2;
            if (z3 < minZ)
                minZ = z3;
            if (z4 < minZ)
                minZ = z4;
            // Vertex z values 2, 8 and 5 give minZ 2, maxZ 8 and midZ 5.
            midZ = (maxZ + minZ) / 2F;
            shapeDepth[count] = midZ;
        }

        // Descending order puts the largest z first. Under the depth test that is the farthest
        // shape.
        sortByDepth(shapeDepth);

    }

    /**
     * Moves the same pair in drawOrder as in the depth array, so the two stay aligned.
     */
    private final void swap(float floatArray[], int pos1, int pos2) {
        float temp = floatArray[pos1];
        floatArray[pos1] = floatArray[pos2];
        floatArray[pos2] = temp;
        int tempI = drawOrder[pos1];
        drawOrder[pos1] = drawOrder[pos2];
        drawOrder[pos2] = tempI;
    }
}
