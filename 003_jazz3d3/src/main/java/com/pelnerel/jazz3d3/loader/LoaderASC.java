package com.pelnerel.jazz3d3.loader;

import com.pelnerel.jazz3d3.Triangle;

import java.util.StringTokenizer;

/**
 * Reads the meshes of a 3D Studio ASCII export (.asc). Each object starts with the lines
 * <code>Named object: "name"</code> and <code>Tri-mesh, Vertices: n Faces: m</code>, followed by
 * lines <code>Vertex k: X:x Y:y Z:z</code> and <code>Face k: A:a B:b C:c ...</code>. Vertex numbers
 * count from 0 within their object, so each object's vertices follow those of the objects before
 * it. Every other line (lights, cameras, materials, smoothing) is passed over.
 */
public class LoaderASC extends Loader {

    int vertexCount;
    int offset;

    public final void load(String fileName, Model3d model) {
        this.parent = model;
        vertexCount = 0;
        offset = 0;
        String line = getLineAsString();
        try {
            while (line != null) {
                readLine(line.trim().toUpperCase());
                line = getLineAsString();
            }
            this.parent.cleanUp();
        } finally {
            closeFile();
        }
    }

    final void readLine(String line) {
        if (line.startsWith("TRI-MESH")) {
            offset = vertexCount;
            vertexCount += Integer.parseInt(valueOf(line, "VERTICES"));
        } else if (line.startsWith("VERTEX") && valueOf(line, "X") != null) {
            int v = Integer.parseInt(valueOf(line, "VERTEX"));
            float x = Float.valueOf(valueOf(line, "X")).floatValue();
            float y = Float.valueOf(valueOf(line, "Y")).floatValue();
            float z = Float.valueOf(valueOf(line, "Z")).floatValue();
            parent.addVertex(v + offset, x, y, z);
        } else if (line.startsWith("FACE") && valueOf(line, "A") != null) {
            int a = Integer.parseInt(valueOf(line, "A"));
            int b = Integer.parseInt(valueOf(line, "B"));
            int c = Integer.parseInt(valueOf(line, "C"));
            parent.addTriangle(new Triangle(a + offset, b + offset, c + offset, 255, 255, 255));
        }
    }

    /**
     * @return the word after the word key in a line split at spaces and colons, or null
     */
    final String valueOf(String line, String key) {
        StringTokenizer tokens = new StringTokenizer(line, " \t\r\n:");
        while (tokens.hasMoreTokens()) {
            if (tokens.nextToken().equals(key) && tokens.hasMoreTokens()) {
                return tokens.nextToken();
            }
        }
        return null;
    }
}
