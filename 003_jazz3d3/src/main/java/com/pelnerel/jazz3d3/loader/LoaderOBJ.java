/*
 * Reads a text model line by line. "v" lines add vertices in file order, and "f" or "fo" lines add
 * faces of three or four indices, coloured by the last "usemtl" name. The loop ends only through
 * an exception: at the end of the file getLine gives null, and the next hasMoreTokens call fails.
 * The catch then cleans up the model and closes the file.
 */
package com.pelnerel.jazz3d3.loader;

import com.pelnerel.jazz3d3.Quad;
import com.pelnerel.jazz3d3.Triangle;

import java.util.StringTokenizer;

public class LoaderOBJ extends Loader {

    /**
     * Index of the next vertex, counting from 0.
     */
    int vertexCount;
    /**
     * Colour for faces, white until a "usemtl" line changes it.
     */
    int red = 255;
    int green = 255;
    int blue = 255;

    /**
     * Called after the "f" token has been taken, so countTokens counts only the indices. File
     * indices start at 1 and are shifted to start at 0; lines with any other count add nothing.
     * Every face is marked double-sided.
     */
    final void addFace(StringTokenizer line) {
        switch (line.countTokens()) {
            case 3:
                int a = Integer.valueOf(line.nextToken().trim()).intValue();
                int b = Integer.valueOf(line.nextToken().trim()).intValue();
                int c = Integer.valueOf(line.nextToken().trim()).intValue();
                Triangle t = new Triangle(a - 1, b - 1, c - 1, red, green, blue);
                t.setDoubleSided(true);
                parent.addTriangle(t);
                break;
            case 4:
                a = Integer.valueOf(line.nextToken().trim()).intValue();
                b = Integer.valueOf(line.nextToken().trim()).intValue();
                c = Integer.valueOf(line.nextToken().trim()).intValue();
                int d = Integer.valueOf(line.nextToken().trim()).intValue();
                Quad q = new Quad(a - 1, b - 1, c - 1, d - 1, red, green, blue);
                q.setDoubleSided(true);
                parent.addQuad(q);
                break;
            default:
                break;
        }
    }

    public final void load(String fileName, Model3d model) {
        this.parent = model;
        vertexCount = 0;
        StringTokenizer line = null;
        try {
            while (true) {
                line = getLine();
                if (line.hasMoreTokens()) {
                    String token = line.nextToken().trim();
                    // The material name is read as R, G and B, each followed by decimal digits, so
                    // "R255G128B0" gives 255, 128 and 0.
                    if (token.equals("usemtl")) {
                        token = line.nextToken().trim();
                        int rStart = token.indexOf("R");
                        int gStart = token.indexOf("G");
                        int bStart = token.indexOf("B");
                        String r = token.substring(rStart + 1, gStart);
                        String g = token.substring(gStart + 1, bStart);
                        String b = token.substring(bStart + 1, token.length());
                        red = Integer.parseInt(r);
                        green = Integer.parseInt(g);
                        blue = Integer.parseInt(b);
                    }
                    if (token.equals("v")) {
                        float x = Float.valueOf(line.nextToken().trim()).floatValue();
                        float y = Float.valueOf(line.nextToken().trim()).floatValue();

                        // token now holds the z value, so the face checks below cannot match on
                        // this line.
                        token = line.nextToken().trim();

                        float z = Float.valueOf(token).floatValue();
                        model.addVertex(vertexCount++, x, y, z);
                    }
                    if (token.equals("f") || token.equals("fo")) {
                        addFace(line);
                    }
                }
            }
        } catch (Exception ex) {
            model.cleanUp();
            closeFile();
            // The end of the file leaves no line; any other line that fails to parse is an error.
            if (line != null) {
                throw ex;
            }
        }
    }

    public LoaderOBJ() {
    }
}
