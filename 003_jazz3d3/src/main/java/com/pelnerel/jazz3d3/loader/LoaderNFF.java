/*
 * Reads a text model in one of two layouts, chosen by setSense8Format before load is called. In
 * the plain layout, readNff keeps a current colour from "f" lines and turns each "p" or "pp"
 * polygon into a fan of triangles. In the Sense8 layout, each block gives a vertex count, vertex
 * lines, a face count, and face lines that carry a hex colour. Vertices of later blocks are
 * appended to the model's vertex array, and their face indices are shifted by the number of
 * vertices before them. cleanUp runs after a successful read, and the file is closed in either
 * case.
 */
package com.pelnerel.jazz3d3.loader;

import com.pelnerel.jazz3d3.Quad;
import com.pelnerel.jazz3d3.Triangle;
import com.pelnerel.jazz3d3.Vertex;

import java.util.StringTokenizer;

public class LoaderNFF extends Loader {

    /**
     * Number of vertices read so far across Sense8 blocks, which is also the index offset for the
     * next block.
     */
    int vertexCount;
    boolean sense8Format = false;

    public final void load(String fileName, Model3d model) {
        this.parent = model;
        vertexCount = 0;
        try {
            if (sense8Format) {
                // Each line read here is thrown away before the block reader takes over.
                while (getLineAsString() != null) {
                    readSense8Block();
                }
            } else {
                readNff();
            }
            this.parent.cleanUp();
        } finally {
            closeFile();
        }
    }

    final void readNff() {
        boolean running = true;
        int r = 255;
        int g = 255;
        int b = 255;
        int count = 0;
        StringTokenizer line = null;
        while (running) {
            line = getLine();
            if (line == null) {
                return;
            }
            if (line.hasMoreTokens()) {
                String token = line.nextToken();
                // The three components run from 0 to 1 and are scaled to 0..255 and truncated, so
                // 0.5 gives 127. Any missing component keeps its earlier value, and the colour
                // holds for every later polygon until the next "f" line.
                if (token.equals("f")) {
                    if (line.hasMoreTokens()) {
                        r = (int) (Float.valueOf(line.nextToken()).floatValue() * 255);
                    }
                    if (line.hasMoreTokens()) {
                        g = (int) (Float.valueOf(line.nextToken()).floatValue() * 255);
                    }
                    if (line.hasMoreTokens()) {
                        b = (int) (Float.valueOf(line.nextToken()).floatValue() * 255);
                    }
                }
                // The vertex lines follow the count line. Only the first three tokens of each are
                // read, and the vertices are numbered on from earlier polygons through count.
                if (token.equals("p") || token.equals("pp")) {
                    int vc = 0;
                    if (line.hasMoreTokens()) {
                        vc = Integer.parseInt(line.nextToken());
                    }
                    for (int u = 0; u < vc; u++) {
                        line = getLine();
                        float x = Float.valueOf(line.nextToken()).floatValue();
                        float y = Float.valueOf(line.nextToken()).floatValue();
                        float z = Float.valueOf(line.nextToken()).floatValue();
                        parent.addVertex(count++, x, y, z);
                    }
                    // A fan of triangles from the polygon's last vertex, none for fewer than three.
                    for (int i = count - 3; i >= count - vc; i--) {
                        // Example: if earlier polygons left count at 4, a 4-vertex polygon raises
                        // count to 8 and gives the triangles (7, 6, 5) and (7, 5, 4).
                        Triangle t = new Triangle(count - 1, i + 1, i, r, g, b);
                        parent.addTriangle(t);
                    }
                }
            }
        }
    }

    /**
     * Reads one block. Lines are skipped until one starts with a positive integer, which is the
     * vertex count; tokens that are not integers are ignored. After the vertex lines, the same
     * search finds the face count.
     */
    final void readSense8Block() {
        StringTokenizer line;
        boolean running = true;
        String token = null;
        while (running) {
            line = getLine();
            if (line == null) {
                return;
            }
            if (line.hasMoreTokens()) {
                token = line.nextToken().trim();
                try {
                    // Zero and negative numbers do not end the search.
                    if (Integer.valueOf(token).intValue() > 0) {
                        running = false;
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        int vc = Integer.valueOf(token).intValue();
        // This block's indices start after all earlier vertices; a second block of 6 after 8 gives
        // an offset of 8 and indices 8 to 13.
        int offset = vertexCount;
        vertexCount += vc;
        // For later blocks the array is grown and the earlier vertices are copied in; the first
        // block gets a new array.
        if (vertexCount != vc) {
            Vertex[] vertices = new Vertex[vertexCount];
            Vertex[] oldVertices = parent.getVertexArray();
            System.arraycopy(oldVertices, 0, vertices, 0, oldVertices.length);
            parent.setVertexArray(vertices);
        } else {
            parent.setVertexArray(new Vertex[vertexCount]);
        }
        for (int v = 0; v < vc; v++) {
            line = getLine();
            if (line.hasMoreTokens()) {
                token = line.nextToken().trim();
                // Blank lines and lines whose first token contains "//" do not count, so v--
                // reuses the slot.
                if (token.indexOf("//") == -1) {
                    float x = Float.valueOf(token).floatValue();
                    float y = Float.valueOf(line.nextToken().trim()).floatValue();

                    token = line.nextToken().trim();

                    float z = Float.valueOf(token).floatValue();
                    parent.addVertex(v + offset, x, y, z);
                } else {
                    v--;
                }
            } else {
                v--;
            }
        }
        running = true;
        while (running) {
            line = getLine();
            if (line.hasMoreTokens()) {
                token = line.nextToken().trim();
                try {
                    if (Integer.valueOf(token).intValue() > 0) {
                        running = false;
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        // Every line that is not blank or a "//" line counts as a face, but only a first token of
        // "3" or "4" adds one.
        int faceCount = Integer.valueOf(token).intValue();
        for (int face = 0; face < faceCount; face++) {
            line = getLine();
            if (line.hasMoreTokens()) {
                token = line.nextToken().trim();
                if (token.indexOf("//") == -1) {
                    token = token.trim();
                    if (token.equals("3") || token.equals("4")) {
                        int sideCount = Integer.valueOf(token.trim()).intValue();
                        if (sideCount == 3) {
                            int v1 = Integer.valueOf(line.nextToken().trim()).intValue();
                            int v2 = Integer.valueOf(line.nextToken().trim()).intValue();
                            int v3 = Integer.valueOf(line.nextToken().trim()).intValue();
                            token = line.nextToken().trim();
                            // The token after the indices is a hex colour; an optional "both"
                            // after it makes the face double-sided.
                            int r = parseRed(token);
                            int g = parseGreen(token);
                            int b = parseBlue(token);
                            Triangle t = new Triangle(v1 + offset, v2 + offset, v3
                                    + offset, r, g, b);
                            if (line.hasMoreTokens()) {
                                token = line.nextToken().trim();
                                if (token.equals("both")) {
                                    t.setDoubleSided(true);
                                }
                            }
                            parent.addTriangle(t);
                        } else if (sideCount == 4) {
                            int v1 = Integer.valueOf(line.nextToken().trim()).intValue();
                            int v2 = Integer.valueOf(line.nextToken().trim()).intValue();
                            int v3 = Integer.valueOf(line.nextToken().trim()).intValue();
                            int v4 = Integer.valueOf(line.nextToken().trim()).intValue();
                            token = line.nextToken().trim();
                            int r = parseRed(token);
                            int g = parseGreen(token);
                            int b = parseBlue(token);
                            Quad q = new Quad(v1 + offset, v2 + offset, v3 + offset,
                                    v4 + offset, r, g, b);
                            if (line.hasMoreTokens()) {
                                token = line.nextToken().trim();
                                if (token.equals("both")) {
                                    q.setDoubleSided(true);
                                }
                            }
                            parent.addQuad(q);
                        } else {
                            System.out.println("Can't handle more than 4 sides of a face.");
                        }
                    }
                } else {
                    face--;
                }
            } else {
                face--;
            }
        }
    }

    /**
     * Skips the first two characters of the colour token. A 5-character token has one hex digit
     * per component, which is doubled; any other token has two digits each. Example: "0xF80" gives
     * red 255, green 136 and blue 0, and "0x1A2B3C" gives 26, 43 and 60.
     */
    final int parseBlue(String colours) {
        String c = null;
        if (colours.length() == 5) {
            c = colours.substring(4, 5);
            c = new StringBuffer().append(c).append(c).toString();
        } else {
            c = colours.substring(6, 8);
        }
        return Integer.parseInt(c, 16);
    }

    /**
     * Uses the same layout as parseBlue, taking the middle digit or digits.
     */
    final int parseGreen(String colours) {
        String c = null;
        if (colours.length() == 5) {
            c = colours.substring(3, 4);
            c = new StringBuffer().append(c).append(c).toString();
        } else {
            c = colours.substring(4, 6);
        }
        return Integer.parseInt(c, 16);
    }

    /**
     * Uses the same layout as parseBlue, taking the first digit or digits after the two skipped
     * characters.
     */
    final int parseRed(String colours) {
        String c = null;
        if (colours.length() == 5) {
            c = colours.substring(2, 3);
            c = new StringBuffer().append(c).append(c).toString();
        } else {
            c = colours.substring(2, 4);
        }
        return Integer.parseInt(c, 16);
    }

    /**
     * Must be set before load, which chooses the reader from it.
     */
    public final void setSense8Format(boolean b) {
        sense8Format = b;
    }
}
