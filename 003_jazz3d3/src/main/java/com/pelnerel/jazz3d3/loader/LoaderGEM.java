package com.pelnerel.jazz3d3.loader;

import com.pelnerel.jazz3d3.Quad;
import com.pelnerel.jazz3d3.Triangle;

import java.util.StringTokenizer;

/**
 * Reads a GEM mesh (.gem), plain text lists of vertices and faces. The first line holds the
 * number of vertices and the number of faces (anything after them on that line is passed over).
 * Then come the vertices, one <code>x y z</code> a line, then the faces, one a line, each the
 * number of its corners followed by that many vertex numbers. Vertex numbers count from 1, the
 * first vertex being 1, as in OBJ files. A face of 3 corners gives a triangle, of 4 a quad, of
 * more a fan of triangles from its first corner. Blank lines are passed over.
 */
public class LoaderGEM extends Loader {

    public void load(String fileName, Model3d model) {
        this.parent = model;
        try {
            StringTokenizer line = nextLine();
            int vertices = Integer.parseInt(line.nextToken());
            int faces = Integer.parseInt(line.nextToken());
            addVertices(vertices);
            for (int f = 0; f < faces; f++) {
                addFace(nextLine(), 1);
            }
            this.parent.cleanUp();
        } finally {
            closeFile();
        }
    }

    /**
     * @return the next line that holds a word, or null at the end of the file
     */
    final StringTokenizer nextLine() {
        StringTokenizer line = getLine();
        while (line != null && !line.hasMoreTokens()) {
            line = getLine();
        }
        return line;
    }

    /**
     * Adds the next count lines as vertices, one <code>x y z</code> a line.
     */
    final void addVertices(int count) {
        for (int v = 0; v < count; v++) {
            StringTokenizer line = nextLine();
            float x = Float.valueOf(line.nextToken()).floatValue();
            float y = Float.valueOf(line.nextToken()).floatValue();
            float z = Float.valueOf(line.nextToken()).floatValue();
            parent.addVertex(v, x, y, z);
        }
    }

    /**
     * Adds a face: the number of its corners, then their vertex numbers counted from first.
     */
    final void addFace(StringTokenizer line, int first) {
        int n = Integer.parseInt(line.nextToken());
        int[] corners = new int[n];
        for (int i = 0; i < n; i++) {
            corners[i] = Integer.parseInt(line.nextToken()) - first;
        }
        if (n == 4) {
            parent.addQuad(new Quad(corners[0], corners[1], corners[2], corners[3], 255, 255, 255));
        } else {
            for (int i = 2; i < n; i++) {
                parent.addTriangle(new Triangle(corners[0], corners[i - 1], corners[i], 255, 255, 255));
            }
        }
    }
}
