package com.pelnerel.jazz3d3.loader;

import com.pelnerel.jazz3d3.Triangle;

/**
 * Reads the meshes of a 3D Studio binary file (.3ds). The file is a tree of chunks, each a
 * little-endian id (2 bytes) and length (4 bytes, counting the 6 header bytes). Only the chunks
 * on the way to the meshes are entered: main 0x4D4D, editor 0x3D3D, object 0x4000 (its name
 * comes first) and triangle mesh 0x4100. Each mesh's vertex list 0x4110 and face list 0x4120 are
 * read; every other chunk is skipped whole. A mesh's faces number its own vertices from 0, so
 * they are moved past the vertices of the meshes before it.
 */
public class Loader3DS extends Loader {

    int vertexCount;
    int offset;
    long position;

    public final void load(String fileName, Model3d model) {
        this.parent = model;
        vertexCount = 0;
        offset = 0;
        position = 0;
        if (readUnsignedShort() == 0x4D4D) {
            // The main chunk's length is the length of the file.
            long end = readUnsignedInt();
            while (position < end) {
                readChunk();
            }
        }
        this.parent.cleanUp();
        closeFile();
    }

    final void readChunk() {
        int id = readUnsignedShort();
        long length = readUnsignedInt();
        switch (id) {
            case 0x3D3D:
            case 0x4100:
                // The sub-chunks follow at once.
                break;
            case 0x4000:
                // The object's name ends with a zero byte; its sub-chunks follow.
                while (readUnsignedByte() > 0) {
                }
                break;
            case 0x4110:
                readVertices();
                break;
            case 0x4120:
                readFaces(length);
                break;
            default:
                skipBytes(length - 6);
                break;
        }
    }

    final void readVertices() {
        int count = readUnsignedShort();
        offset = vertexCount;
        for (int v = 0; v < count; v++) {
            float x = readFloat();
            float y = readFloat();
            float z = readFloat();
            parent.addVertex(vertexCount++, x, y, z);
        }
    }

    final void readFaces(long length) {
        int count = readUnsignedShort();
        for (int f = 0; f < count; f++) {
            int a = readUnsignedShort();
            int b = readUnsignedShort();
            int c = readUnsignedShort();
            // edge visibility flags
            readUnsignedShort();
            parent.addTriangle(new Triangle(a + offset, b + offset, c + offset, 255, 255, 255));
        }
        // The face list's own sub-chunks (materials, smoothing groups) follow the faces.
        skipBytes(length - 8 - 8L * count);
    }

    final int readUnsignedByte() {
        position++;
        return reader.readByteOrZero();
    }

    final int readUnsignedShort() {
        return readUnsignedByte() | (readUnsignedByte() << 8);
    }

    final long readUnsignedInt() {
        return readUnsignedShort() | ((long) readUnsignedShort() << 16);
    }

    final float readFloat() {
        return Float.intBitsToFloat((int) readUnsignedInt());
    }

    final void skipBytes(long b) {
        if (b > 0) {
            reader.skip(b);
            position += b;
        }
    }
}
