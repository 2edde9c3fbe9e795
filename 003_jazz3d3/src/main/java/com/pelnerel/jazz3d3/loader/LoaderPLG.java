/*
 * Reads a text model made of objects. Each object has a header with a vertex count and a face
 * count, then vertex lines, then face lines. load passes each remaining line to readObject as the
 * first line of the next object. readObject appends that object's vertices to the model and shifts
 * its face indices past the earlier ones. "#" starts a comment for the rest of a line, and faces
 * are added in white with their vertex order reversed.
 */
package com.pelnerel.jazz3d3.loader;

import com.pelnerel.jazz3d3.Quad;
import com.pelnerel.jazz3d3.Triangle;
import com.pelnerel.jazz3d3.Vertex;

import java.util.StringTokenizer;

public class LoaderPLG extends Loader {

    int vertexCount;

    public final void load(String fileName, Model3d model) {
        this.parent = model;
        vertexCount = 0;
        String line = null;
        line = getLineAsString();
        try {
            while (line != null) {
                readObject(line);
                line = getLineAsString();
            }
            this.parent.cleanUp();
        } finally {
            closeFile();
        }
    }

    /**
     * Scans tokens, starting with firstLine, for the first positive integer, which is the vertex
     * count; the token after it on the same line is the face count. For "cube 8 6", "cube" fails
     * to parse and is skipped, giving 8 vertices and 6 faces. A null line means the file ended
     * before a header, and nothing is added.
     */
    final void readObject(String firstLine) {
        boolean running = true;
        String token = null;
        String sidesToken = null;
        int vc = 0;
        int offset = 0;
        StringTokenizer line = new StringTokenizer(firstLine);
        boolean reusePrime = true;
        while (running) {
            if (reusePrime) {
                reusePrime = false;
            } else {
                line = getLine();
                if (line == null) {
                    return;
                }
            }
            boolean hadNumber = true;
            while (line.hasMoreTokens() && hadNumber) {
                token = line.nextToken().trim();
                if (token.startsWith("#")) {
                    hadNumber = false;
                } else {
                    try {
                        if (Integer.valueOf(token).intValue() > 0) {
                            running = false;
                            vc = Integer.valueOf(token).intValue();
                            token = line.nextToken().trim();
                            hadNumber = false;
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        int faceCount = Integer.valueOf(token).intValue();
        // This object's vertices start after all earlier ones. For later objects the array is
        // grown and the earlier vertices are copied in.
        offset = vertexCount;
        vertexCount += vc;
        if (vertexCount != vc) {
            Vertex[] vertices = new Vertex[vertexCount];
            Vertex[] oldVertices = parent.getVertexArray();
            System.arraycopy(oldVertices, 0, vertices, 0, oldVertices.length);
            parent.setVertexArray(vertices);
        } else {
            parent.setVertexArray(new Vertex[vertexCount]);
        }
        float x,  y,  z;
        for (int v = 0; v < vc; v++) {
            line = getLine();
            if (line.hasMoreTokens()) {
                token = line.nextToken().trim();
                // Comment lines and blank lines do not use up a vertex slot.
                if (token.startsWith("#")) {
                    v--;
                } else {
                    x = Float.valueOf(token).floatValue();
                    y = Float.valueOf(line.nextToken().trim()).floatValue();
                    token = line.nextToken().trim();
                    z = Float.valueOf(token).floatValue();
                    parent.addVertex(v + offset, x, y, z);
                }
            } else {
                v--;
            }
        }
        // Finds the first face line: the first positive integer token on a line stops the scan and
        // is taken as the side count, with the indices following it on the same line.
        running = true;
        while (running) {
            line = getLine();
            boolean hadNumber = true;
            while (line.hasMoreTokens() && hadNumber) {
                token = line.nextToken().trim();
                if (token.startsWith("#")) {
                    hadNumber = false;
                } else {
                    try {
                        if (Integer.valueOf(token).intValue() > 0) {
                            running = false;
                            hadNumber = false;
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        int v1,  v2,  v3,  v4;
        token = token.trim();
        if (token.equals("3") || token.equals("4")) {
            int side = Integer.valueOf(token.trim()).intValue();
            if (side == 3) {
                v1 = Integer.valueOf(line.nextToken().trim()).intValue();
                v2 = Integer.valueOf(line.nextToken().trim()).intValue();
                v3 = Integer.valueOf(line.nextToken().trim()).intValue();
                // Indices are stored in reverse order, so "3 0 1 2" gives a triangle of vertices
                // 2, 1 and 0, each plus offset.
                Triangle t = new Triangle(v3 + offset, v2 + offset, v1 + offset, 255, 255, 255);
                parent.addTriangle(t);
            } else {
                if (side == 4) {
                    v1 = Integer.valueOf(line.nextToken().trim()).intValue();
                    v2 = Integer.valueOf(line.nextToken().trim()).intValue();
                    v3 = Integer.valueOf(line.nextToken().trim()).intValue();
                    v4 = Integer.valueOf(line.nextToken().trim()).intValue();
                    Quad q = new Quad(v4 + offset, v3 + offset, v2 + offset, v1 + offset, 255, 255, 255);
                    parent.addQuad(q);
                }
            }
        }
        // The first face was read above, so counting starts at 1. On later lines the first token
        // is skipped and the second is the side count; side counts other than 3 or 4 still use up
        // a face.
        for (int s = 1; s < faceCount; s++) {
            line = getLine();
            if (line.hasMoreTokens()) {
                token = line.nextToken().trim();
                if (token.startsWith("#")) {
                    // Comment lines and blank lines do not count as faces.
                    s--;
                } else {
                    sidesToken = line.nextToken().trim();
                    sidesToken = sidesToken.trim();
                    if (sidesToken.equals("3") || sidesToken.equals("4")) {
                        int side = Integer.valueOf(sidesToken.trim()).intValue();
                        if (side == 3) {
                            v1 = Integer.valueOf(line.nextToken().trim()).intValue();
                            v2 = Integer.valueOf(line.nextToken().trim()).intValue();
                            v3 = Integer.valueOf(line.nextToken().trim()).intValue();
                            Triangle t = new Triangle(v3 + offset, v2 + offset, v1 + offset, 255, 255, 255);
                            parent.addTriangle(t);
                        } else {
                            if (side == 4) {
                                v1 = Integer.valueOf(line.nextToken().trim()).intValue();
                                v2 = Integer.valueOf(line.nextToken().trim()).intValue();
                                v3 = Integer.valueOf(line.nextToken().trim()).intValue();
                                v4 = Integer.valueOf(line.nextToken().trim()).intValue();
                                Quad q = new Quad(v4 + offset, v3 + offset, v2 + offset, v1 + offset, 255, 255, 255);
                                parent.addQuad(q);
                            }
                        }
                    }
                }
            } else {
                s--;
            }
        }
    }
}
