package com.pelnerel.jazz3d3;

/**
 * Quad primitive geometry defined by four vertex indices. Provides methods for triangulating the
 * quad into two triangles for rendering purposes.
 */
public class Quad extends Shape {
    /// First triangle index array (three vertex indices).
    int[] triangle = new int[3];
    /// Second triangle index array (three vertex indices).
    int[] otherTriangle = new int[3];
    /// Neither the x nor the y coordinates of all four corners are equal.
    boolean general;
    /// Y coordinates of all four corners are equal (quad lies in XZ plane).
    boolean yConstant;
    /// X coordinates of all four corners are equal (quad lies in YZ plane).
    boolean xConstant;
    /// Temporary array of the four corner vertex indices for triangulation.
    int[] corners = new int[4];

    /**
     * Triangulates the quad into two triangles using ear-clipping. The result is stored in
     * {@link #triangle} and {@link #otherTriangle}.
     *
     * @param vertexs array of vertices referenced by this quad's corner indices
     */
    void triangulate(Vertex[] vertexs) {
        // The corners are copied into a scratch array because removing the ear shifts its entries.
        // The corner fields themselves stay unchanged.
        corners[0] = vertexA;
        corners[1] = vertexB;
        corners[2] = vertexC;
        corners[3] = vertexD;

        /* Determine whether the quad lies in a plane of constant x or constant y. */

        if ((vertexs[corners[0]].x == vertexs[corners[1]].x) &&
                (vertexs[corners[0]].x == vertexs[corners[2]].x) &&
                (vertexs[corners[0]].x == vertexs[corners[3]].x)) {
            // The x test runs first, so a quad whose x and y are both constant counts as
            // x-constant only. These flags are only ever set to true here; the constructor starts
            // them false.
            xConstant = true;
        } else if ((vertexs[corners[0]].y == vertexs[corners[1]].y) &&
                (vertexs[corners[0]].y == vertexs[corners[2]].y) &&
                (vertexs[corners[0]].y == vertexs[corners[3]].y)) {
            yConstant = true;
        } else {
            general = true;
        }

        // Both this and orientation() give 0 for a non-negative signed area. An ear candidate must
        // therefore turn the same way as the whole quad.
        int winding = windingOrder(vertexs);
        float distance;
        // Starts near the int maximum so the first ear found replaces it. If no corner passes both
        // tests, earIndex stays 0 and corner 0 is clipped.
        float minDistance = 2.147483647e9f;
        int earIndex = 0;

        int innerIndex = 0;
        int indexCount = 4;
        for (int i = 0; i < indexCount; i++) {

            int previous = i - 1;
            int next = i + 1;

            // Neighbours wrap around: corner 0 pairs with 3, and corner 3 with 0.
            if (i == 0) {
                previous = indexCount - 1;
            } else if (i == indexCount - 1) {
                next = 0;
            }


            /* Of the corners that form an ear, keep the one with the shortest closing edge. */

            int cornerOrientation = orientation(corners[previous], corners[i], corners[next], vertexs);
            if ((cornerOrientation == winding) &&
                    (isEar(corners[previous], corners[i], corners[next], vertexs, corners, winding))) {
                // previous and next are positions in corners, not vertex indices, as edgeLengthSq
                // expects. The measured edge is the diagonal that would close the ear, so the
                // shorter diagonal wins. On a tie the earlier corner is kept because the
                // comparison is strict.
                distance = edgeLengthSq(vertexs, previous, next);
                if (distance < minDistance) {
                    minDistance = distance;
                    earIndex = i;
                }
            }
        }
        int previousIndex = earIndex - 1;
        int nextIndex = earIndex + 1;

        if (earIndex == 0) {
            previousIndex = indexCount - 1;
        } else if (earIndex == indexCount - 1) {
            nextIndex = 0;
        }


        triangle[0] = corners[previousIndex];
        triangle[1] = corners[earIndex];
        triangle[2] = corners[nextIndex];

        // Dropping the ear shifts the later entries down by one. Example: corners {a,b,c,d} with
        // earIndex 1 gives triangle a,b,c and corners {a,c,d,d}, so the other triangle is a,c,d.
        // With earIndex 3 nothing shifts and the other triangle is corners 0 to 2.
        indexCount--;
        for (innerIndex = earIndex; innerIndex < indexCount; innerIndex++) {
            corners[innerIndex] = corners[innerIndex + 1];
        }

        otherTriangle[0] = corners[0];
        otherTriangle[1] = corners[1];
        otherTriangle[2] = corners[2];
    }

    /**
     * Returns the squared distance between the two corners specified by indices into
     * {@link #corners}. The appropriate plane coordinates are used based on which coordinate
     * is constant.
     *
     * @param vertexs array of vertices
     * @param index1  index into {@link #corners} for first corner
     * @param index2  index into {@link #corners} for second corner
     * @return squared distance between the two corners
     */
    private final float edgeLengthSq(Vertex[] vertexs, int index1, int index2) {
        // Each branch measures in the same projected plane that orientation() and windingOrder()
        // use.
        if (yConstant) {
            return distanceSq(vertexs[corners[index1]].x, vertexs[corners[index1]].z,
                    vertexs[corners[index2]].x, vertexs[corners[index2]].z);
        } else if (xConstant) {
            return distanceSq(vertexs[corners[index1]].y, vertexs[corners[index1]].z,
                    vertexs[corners[index2]].y, vertexs[corners[index2]].z);
        } else {
            return distanceSq(vertexs[corners[index1]].x, vertexs[corners[index1]].y,
                    vertexs[corners[index2]].x, vertexs[corners[index2]].y);
        }
    }

    /**
     * Determines the orientation (winding) of the triangle formed by the three vertex indices.
     * Projects onto the axis-aligned plane of the quad and computes the signed area.
     *
     * @param index0  first vertex index
     * @param index1  second vertex index
     * @param index2  third vertex index
     * @param vertexs array of vertices
     * @return {@code 0} if the signed area is non-negative, {@code 1} otherwise
     */
    int orientation(int index0, int index1, int index2, Vertex[] vertexs) {
        float coord0X;
        float coord1X;
        float coord0Y;
        float coord1Y;
        float coord2X;
        float coord2Y;

        if (yConstant) {
            coord0X = vertexs[(index0)].x;
            coord0Y = vertexs[(index0)].z;
            coord1X = vertexs[(index1)].x;
            coord1Y = vertexs[(index1)].z;
            coord2X = vertexs[(index2)].x;
            coord2Y = vertexs[(index2)].z;
        } else if (xConstant) {
            coord0X = vertexs[(index0)].y;
            coord0Y = vertexs[(index0)].z;
            coord1X = vertexs[(index1)].y;
            coord1Y = vertexs[(index1)].z;
            coord2X = vertexs[(index2)].y;
            coord2Y = vertexs[(index2)].z;
        } else {
            coord0X = vertexs[(index0)].x;
            coord0Y = vertexs[(index0)].y;
            coord1X = vertexs[(index1)].x;
            coord1Y = vertexs[(index1)].y;
            coord2X = vertexs[(index2)].x;
            coord2Y = vertexs[(index2)].y;
        }

        // This is the cross product of (p1-p0) and (p2-p0). Example: (0,0),(1,0),(0,1) gives
        // 1*1-0*0 = 1, so 0 is returned. Collinear or repeated points give 0 and also return 0.
        if ((coord1X - coord0X) * (coord2Y - coord0Y) - (coord2X - coord0X) * (coord1Y - coord0Y) >= 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Calculates the squared distance between two points in 2D space.
     *
     * @param x1 first point x coordinate
     * @param y1 first point y coordinate
     * @param x2 second point x coordinate
     * @param y2 second point y coordinate
     * @return squared distance between the two points
     */
    float distanceSq(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    /**
     * Determines if the triangle formed by the three corner indices is an ear, by testing the
     * remaining quad corners against it.
     *
     * @param corner0 first corner index
     * @param corner1 second corner index
     * @param corner2 third corner index
     * @param vertexs array of vertices
     * @param indices array of corner indices to check against
     * @param winding expected winding order
     * @return {@code true} if the triangle is an ear
     */
    boolean isEar(int corner0, int corner1, int corner2, Vertex[] vertexs, int[] indices, int winding) {
        /*
         * A corner is not an ear if some other corner of the quad has the opposite winding
         * against all three test edges.
         */

        for (int i = 0; i < 4; i++) {

            int currentVertex = indices[i];
            // Comparison is by vertex index, so a corner that shares an index with the triangle is
            // skipped too.
            if ((currentVertex != corner0) && (currentVertex != corner1) && (currentVertex != corner2)) {

                // The triangle is traced backwards (1 to 0, 0 to 2, 2 to 1). A corner strictly
                // inside it therefore sees the opposite turn on all three edges.
                if (orientation(corner1, corner0, currentVertex, vertexs) != winding) {
                    if (orientation(corner0, corner2, currentVertex, vertexs) != winding) {
                        if (orientation(corner2, corner1, currentVertex, vertexs) != winding) {
                            return false;
                        }
                    }
                }
            }
        }

        // Also reached when every other corner shares an index with the triangle.
        return true;
    }

    /**
     * Returns the winding order of the full quad by computing the signed area of the projected
     * plane coordinates.
     *
     * @param vertexs array of vertices
     * @return {@code 0} if the signed area is non-negative, {@code 1} otherwise
     */
    private int windingOrder(Vertex[] vertexs) {
        float result;

        if (yConstant) {
            // Shoelace sum over the closed loop 3,0,1,2,3, giving twice the signed area. Example:
            // the unit square (0,0),(1,0),(1,1),(0,1) sums to 0+0+1+1 = 2, so 0 is returned. It
            // reads the corner fields directly, not the scratch array.
            result = (vertexs[vertexD].x * vertexs[vertexA].z - vertexs[vertexA].x * vertexs[vertexD].z) +
                    (vertexs[vertexA].x * vertexs[vertexB].z - vertexs[vertexB].x * vertexs[vertexA].z) +
                    (vertexs[vertexB].x * vertexs[vertexC].z - vertexs[vertexC].x * vertexs[vertexB].z) +
                    (vertexs[vertexC].x * vertexs[vertexD].z - vertexs[vertexD].x * vertexs[vertexC].z);
        } else if (xConstant) {
            result = (vertexs[vertexD].y * vertexs[vertexA].z - vertexs[vertexA].y * vertexs[vertexD].z) +
                    (vertexs[vertexA].y * vertexs[vertexB].z - vertexs[vertexB].y * vertexs[vertexA].z) +
                    (vertexs[vertexB].y * vertexs[vertexC].z - vertexs[vertexC].y * vertexs[vertexB].z) +
                    (vertexs[vertexC].y * vertexs[vertexD].z - vertexs[vertexD].y * vertexs[vertexC].z);
        } else {
            result = (vertexs[vertexD].x * vertexs[vertexA].y - vertexs[vertexA].x * vertexs[vertexD].y) +
                    (vertexs[vertexA].x * vertexs[vertexB].y - vertexs[vertexB].x * vertexs[vertexA].y) +
                    (vertexs[vertexB].x * vertexs[vertexC].y - vertexs[vertexC].x * vertexs[vertexB].y) +
                    (vertexs[vertexC].x * vertexs[vertexD].y - vertexs[vertexD].x * vertexs[vertexC].y);
        }

        if (result >= 0) {
            return 0;
        } else {
            return 1;
        }
    }
    /**
     * Constructs a new Quad from four vertex indices.
     *
     * @param corner0      first corner
     * @param corner1      second corner
     * @param corner2      third corner
     * @param corner3      fourth corner
     * @param red          red component of the face colour, passed on to {@link Shape}
     * @param green        green component of the face colour, passed on to {@link Shape}
     * @param blue         blue component of the face colour, passed on to {@link Shape}
     */
    public Quad(int corner0, int corner1, int corner2, int corner3, int red, int green, int blue) {
        // Shape takes only three corners. The fourth is stored here, and sideCount marks the
        // shape as a quad.
        super(corner0, corner1, corner2, red, green, blue);
        xConstant = false;
        yConstant = false;
        general = false;
        sideCount = 4;
        this.vertexD = corner3;
    }


}
