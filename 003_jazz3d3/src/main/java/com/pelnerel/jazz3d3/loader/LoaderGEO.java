package com.pelnerel.jazz3d3.loader;

import java.util.StringTokenizer;

/**
 * Reads a Videoscape mesh (.geo): the line <code>3DG1</code>, the number of vertices, the
 * vertices one <code>x y z</code> a line, then the faces to the end of the file, one a line, each
 * the number of its corners, that many vertex numbers counted from 0, and a colour, which is
 * passed over. A face of 3 corners gives a triangle, of 4 a quad, of more a fan of triangles from
 * its first corner; a line or point (fewer than 3) gives nothing.
 */
public class LoaderGEO extends LoaderGEM {

    public void load(String fileName, Model3d model) {
        this.parent = model;
        try {
            StringTokenizer line = nextLine();
            if (line != null && line.nextToken().equals("3DG1")) {
                addVertices(Integer.parseInt(nextLine().nextToken()));
                line = nextLine();
                while (line != null) {
                    addFace(line, 0);
                    line = nextLine();
                }
            }
            this.parent.cleanUp();
        } finally {
            closeFile();
        }
    }
}
