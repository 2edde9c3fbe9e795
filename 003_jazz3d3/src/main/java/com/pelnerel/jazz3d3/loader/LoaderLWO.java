/*
 * Reads a binary chunked model file into a Model3d. readHeader checks two fixed ids and reads the
 * size. readChunks then sends each chunk, by its 4-byte id, to the points, polygons, surface-name
 * or surface reader. Polygons keep their surface number in the transparency field, and surface
 * chunks fill colour and sidedness arrays in the order the chunks appear; load then joins the two
 * by matching surface names. All multi-byte values are read big-endian through readUnsignedByte,
 * and the surface-names chunk must come before any surface chunk, since it allocates the arrays
 * those chunks write into.
 */
package com.pelnerel.jazz3d3.loader;

import com.pelnerel.jazz3d3.Quad;
import com.pelnerel.jazz3d3.Shape;
import com.pelnerel.jazz3d3.Triangle;
import com.pelnerel.jazz3d3.Vertex;

public class LoaderLWO extends Loader {

    /**
     * Loop flag shared by readPolygons and readSurfaceNames; each sets it true on entry and false
     * once its chunk's byte count is reached.
     */
    boolean reading;
    /**
     * Number of names read from the surface-names chunk, and the length of the colour, tag and
     * sidedness arrays.
     */
    int surfaceCount;
    String[] surfaceNames;
    /**
     * Name of each surface chunk in the order the chunks appear, so tagNames[i] goes with red[i],
     * green[i], blue[i] and doubleSided[i].
     */
    String[] tagNames;
    int[] red, green, blue;
    /**
     * Slot of the next surface chunk; readTagMapping writes into it and then advances it.
     */
    int currentIndex;
    /**
     * Size field from the header; readChunks stops once its byte count reaches it.
     */
    long fileSize;
    int spare;
    String spareName;
    int headerA, headerB, headerC;
    boolean[] doubleSided;
    /**
     * Holds the result of the last readLwoString call.
     */
    String lastString = " ";

    /**
     * Keeps surfaceNames one slot longer than surfaceCount, so the store after the next increment
     * has room; after the first name the count is 1 and the length is 2.
     */
    final void growSurfaceNames() {
        String[] temp = new String[surfaceCount + 1];
        System.arraycopy(surfaceNames, 0, temp, 0, surfaceNames.length);
        surfaceNames = temp;
    }

    public final void load(String fileName, Model3d model) {
        model.stillLoading = true;
        this.parent = model;
        surfaceNames = new String[1];
        surfaceCount = 0;
        currentIndex = 0;
        
        // readHeader gives 0 after a complete header and chunk pass, and 1 when an id does not
        // match; the model is cleaned up after each complete pass.
        while (readHeader() == 0) {
            this.parent.cleanUp();
        }
        
        // For each surface name n, this finds the surface chunk i with the same name. It then
        // gives that chunk's colour and sidedness to every face whose surface number is n + 1,
        // because the polygons chunk numbers surfaces from 1. Example: names [Red, Blue] with
        // surface chunks in the order Blue then Red give tagNames [Blue, Red], so faces with
        // surface 1 take red[1], green[1] and blue[1].
        for (int n = 0; n < surfaceCount; n++) {
            for (int i = 0; i < surfaceCount; i++) {
                if (surfaceNames[n].equals(tagNames[i])) {
                    int numberOfFaces = this.parent.getNumberOfFaces();
                    Shape[] shapes = this.parent.getShapeArray();
                    for (int u = 0; u < numberOfFaces; u++) {
                        Shape shape = shapes[u];
                        if (shape.getTransparency() == n + 1) {
                            shape.setColour(red[i], green[i], blue[i]);
                            shape.setDoubleSided(doubleSided[i]);
                        }
                    }
                }
            }
        }
        this.parent.applyFaceChanges();
        closeFile();
    }

    public LoaderLWO() {
        reading = true;
    }

    final boolean isReadable() {
        return true;
    }

    /**
     * Reads one byte and moves the signed value into 0..255; for example, -1 becomes 255.
     */
    final int readUnsignedByte() {
        byte[] b = new byte[1];
        reader.readBytes(b);
        int n = b[0];
        if (n < 0) {
            n += 256;
        }
        return n;
    }

    final long readId() {
        return readUnsignedInt();
    }

    /**
     * Reads the 2-byte length and then exactly four data bytes: red, green, blue and one ignored
     * byte. The result also counts the length field, so a length of 4 returns 6, because
     * readTagMapping adds only 4 for the id.
     */
    final long readSurfaceColour() {
        long len = readUnsignedShort();
        red[currentIndex] = readUnsignedByte();
        green[currentIndex] = readUnsignedByte();
        blue[currentIndex] = readUnsignedByte();
        readUnsignedByte();
        return len + 2;
    }

    /**
     * Only bit 256 of the flags word is kept; when it is set, the surface's faces are drawn from
     * both sides. Returns the length plus 2, as readSurfaceColour does.
     */
    final long readSurfaceSides() {
        long len = readUnsignedShort();
        int flags = readUnsignedShort() & 256;
        doubleSided[currentIndex] = flags == 256;
        return len + 2;
    }

    /**
     * Joins four bytes, most significant first, and reads the 32 bits as an IEEE float.
     */
    final float readFloat() {
        return Float.intBitsToFloat((reader.readByteOrZero() << 24) + (reader.readByteOrZero() << 16) + (reader.readByteOrZero() << 8) + reader.readByteOrZero());
    }

    /**
     * Big-endian: Java evaluates the left operand first, so the first byte read is the high byte;
     * bytes 0x01, 0x02 give 258.
     */
    final int readUnsignedShort() {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    /**
     * Reads two shorts, high one first; the long keeps values of 2^31 and above positive, so
     * shorts 1 and 2 give 65538.
     */
    final long readUnsignedInt() {
        return readUnsignedShort() * 65536L + readUnsignedShort();
    }

    final void readChunks() {
        boolean gotAllChunks = false;
        // Counts the bytes consumed after the header's size field, so it starts at 4 for the type
        // id that readHeader has already read.
        long currentPos = 4;
        while (!gotAllChunks) {
            long blockType = readId();
            // The id and the length; each branch reads the length and returns the data's size.
            currentPos += 8;
            if (blockType == 1347310675L) {
                // POINTS
                currentPos += readPoints();
            } else if (blockType == 1397900883L) {
                // SURFACE NAMES
                currentPos += readSurfaceNames();
            } else if (blockType == 1347374163L) {
                // POLYGONS
                currentPos += readPolygons();
            } else if (blockType == 1398100550L) {
                // SURFACE
                currentPos += readTagMapping();
            } else {
                // Unknown chunks are passed over by their length, so the next id is read at the
                // right place.
                currentPos += skipUnknownChunk();
            }
            // Each reader returns its chunk's data length, which together with the 8 added above
            // keeps currentPos in step with the stream.
            if (currentPos >= fileSize) {
                gotAllChunks = true;
            }
        }
    }

    final long readPoints() {
        long pointsSize = readId();
        // A size larger than the whole file is skipped rather than used to size an array.
        if (pointsSize > fileSize) {
            skipBytes(pointsSize);
            return pointsSize;
        }
        // Each point is three 4-byte floats, so 36 bytes give 3 vertices, numbered from 0 in file
        // order.
        long vertexCount = pointsSize / 12L;
        parent.setVertexArray(new Vertex[(int) vertexCount]);
        for (int v = 0; v < vertexCount; v++) {
            float x = readFloat();
            float y = readFloat();
            float z = readFloat();
            parent.addVertex(v, x, y, z);
        }
        return pointsSize;
    }

    /**
     * Each record is a 2-byte corner count, then that many 2-byte vertex indices, then a 2-byte
     * surface number. recordsLength counts these bytes until it reaches the chunk size; a triangle
     * record is 10 bytes and a quad 12.
     */
    final long readPolygons() {
        long polygonsSize = readId();
        int recordsLength = 0;
        reading = true;
        int numberOfPolygons = 0;
        int vertexIndex = 0;
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;
        int surface = 0;
        while (reading) {
            int cornerCount = readUnsignedShort();
            recordsLength += 2;
            switch (cornerCount) {
                case 3:
                    a = readUnsignedShort();
                    b = readUnsignedShort();
                    c = readUnsignedShort();
                    // The surface number is kept in the transparency field, which load later
                    // compares with n + 1.
                    surface = readUnsignedShort();
                    recordsLength += 8;
                    numberOfPolygons++;
                    Triangle t = new Triangle(a, b, c, 255, 255, 255);
                    t.setTransparency(surface);
                    parent.addTriangle(t);
                    break;
                case 4:
                    a = readUnsignedShort();
                    b = readUnsignedShort();
                    c = readUnsignedShort();
                    d = readUnsignedShort();
                    surface = readUnsignedShort();
                    recordsLength += 10;
                    numberOfPolygons++;
                    Quad q = new Quad(a, b, c, d, 255, 255, 255);
                    q.setTransparency(surface);
                    parent.addQuad(q);
                    break;
                // Polygons with other corner counts are read past so that the byte count stays
                // right, but no face is added for them.
                default:
                    for (int i = 0; i < cornerCount; i++) {
                        vertexIndex = readUnsignedShort();
                        recordsLength += 2;
                    }
                    surface = readUnsignedShort();
                    recordsLength += 2;
                    numberOfPolygons++;
                    break;
            }
            if (recordsLength >= polygonsSize) {
                reading = false;
            }
        }
        return polygonsSize;
    }

    /**
     * Reads the first id, the size and the type id in that order; if either id does not match its
     * fixed value, the method returns 1 before any chunk is read.
     */
    final int readHeader() {
        long id = readUnsignedInt();
        if (id != 1179603533L) {
            return 1;
        }
        fileSize = readUnsignedInt();
        id = readUnsignedInt();
        if (id != 1280790338L) {
            return 1;
        }
        readChunks();
        return 0;
    }

    /**
     * Reads zero-terminated, even-padded names until their byte total reaches the chunk length,
     * then sizes every per-surface array to the number of names.
     */
    final long readSurfaceNames() {
        long len = readId();
        int totalLen = 0;
        reading = true;
        while (reading) {
            totalLen += readLwoString();
            surfaceNames[surfaceCount++] = lastString;
            growSurfaceNames();
            if (totalLen >= len) {
                reading = false;
            }
        }
        // The arrays are allocated here, so a surface chunk that came before this chunk would have
        // no arrays to write into.
        red = new int[surfaceCount];
        green = new int[surfaceCount];
        blue = new int[surfaceCount];
        tagNames = new String[surfaceCount];
        doubleSided = new boolean[surfaceCount];
        return len;
    }

    /**
     * Reads bytes up to and including a zero terminator, and reads one more byte when the count is
     * odd, so strings stay an even length. The returned count and lastString both include the
     * terminator and any pad byte as zero chars: "Red" reads 4 bytes and gives "Red\0", while
     * "Blue" reads 6 and gives "Blue\0\0". Both sets of names compared in load come through here,
     * so they carry the same trailing zeros. A leading zero byte returns -1 and leaves lastString
     * unchanged.
     */
    final int readLwoString() {
        int i = 0;
        char ch;
        char[] data = new char[256];
        ch = (char) readUnsignedByte();
        if (ch == 0) {
            return -1;
        }
        data[i++] = ch;
        do {
            ch = (char) readUnsignedByte();
            data[i++] = ch;
        } while (ch != 0);
        data[i - 1] = 0;
        if (i % 2 == 1) {
            readUnsignedByte();
            i++;
        }
        char[] crop = new char[i];
        System.arraycopy(data, 0, crop, 0, i);
        lastString = new String(crop);
        return i;
    }

    /**
     * Reads one surface chunk: first its name, then sub-chunks made of a 4-byte id and a 2-byte
     * length, until totalLen reaches the chunk length. Colour and flags fill slot currentIndex;
     * other sub-chunks are skipped.
     */
    final long readTagMapping() {
        long len = readId();
        boolean done = false;
        long totalLen = 0;
        totalLen += readLwoString();
        tagNames[currentIndex] = lastString;
        while (!done) {
            long blockType = readId();
            totalLen += 4;
            if (blockType == 1129270354L) {
                // SURFACE COLOUR
                totalLen += readSurfaceColour();
            } else if (blockType == 1179402567L) {
                // SURFACE FLAGS
                totalLen += readSurfaceSides();
            } else {
                totalLen += skipShortChunk();
            }
            if (totalLen >= len) {
                done = true;
            }
        }
        // The next surface chunk fills the next slot, whatever its name.
        currentIndex++;
        return len;
    }

    /**
     * Reads four bytes and keeps the first three.
     */
    final void readHeaderValues() {
        int[] id = new int[4];
        for (int y = 0; y < 4; y++) {
            id[y] = readUnsignedByte();
        }
        headerA = id[0];
        headerB = id[1];
        headerC = id[2];
    }

    /**
     * Reads a 4-byte length and skips that many bytes; the result leaves out the length field,
     * which readChunks already counts.
     */
    final long skipChunk(int payload) {
        long len = readId();
        skipBytes(len);
        return len;
    }

    final void skipBytes(long b) {
        reader.skip(b);
    }

    final long skipUnknownChunk() {
        long len = readId();
        skipBytes(len);
        return len;
    }

    /**
     * Reads a 2-byte length; the result adds 2 for the length field itself, because readTagMapping
     * counts only the 4-byte id.
     */
    final long skipShortChunk() {
        long len = readUnsignedShort();
        skipBytes(len);
        return len + 2L;
    }
}
