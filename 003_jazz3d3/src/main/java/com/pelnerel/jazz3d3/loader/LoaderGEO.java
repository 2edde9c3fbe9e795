package com.pelnerel.jazz3d3.loader;

import com.pelnerel.jazz3d3.Quad;
import com.pelnerel.jazz3d3.Triangle;

import java.util.StringTokenizer;

/**
 * Reads a Videoscape mesh (.geo): the line <code>3DG1</code>, the number of vertices, the
 * vertices one <code>x y z</code> a line, then the faces to the end of the file, one a line, each
 * the number of its corners, that many vertex numbers counted from 0, and a colour, which is
 * passed over. A face of 3 corners gives a triangle, of 4 a quad, of more a fan of triangles from
 * its first corner; a line or point (fewer than 3) gives nothing.
 */
public class LoaderGEO extends Loader {

    public final void load(String fileName, Model3d model) {
        this.parent = model;
        StringTokenizer line = nextLine();
        if (line != null && line.nextToken().equals("3DG1")) {
            int count = Integer.parseInt(nextLine().nextToken());
            for (int v = 0; v < count; v++) {
                line = nextLine();
                float x = Float.valueOf(line.nextToken()).floatValue();
                float y = Float.valueOf(line.nextToken()).floatValue();
                float z = Float.valueOf(line.nextToken()).floatValue();
                model.addVertex(v, x, y, z);
            }
            line = nextLine();
            while (line != null) {
                addFace(line);
                line = nextLine();
            }
        }
        this.parent.cleanUp();
        closeFile();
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

    final void addFace(StringTokenizer line) {
        int n = Integer.parseInt(line.nextToken());
        int[] corners = new int[n];
        for (int i = 0; i < n; i++) {
            corners[i] = Integer.parseInt(line.nextToken());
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
