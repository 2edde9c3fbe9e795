/*
 * Reads an InputStream through a 2048-byte buffer and hands out single bytes, skipped runs, byte
 * arrays, whole lines, upper-cased lines or whitespace tokens of a line. Each byte becomes one
 * char, so lines are not decoded from any charset. setInputStream must come before any read. Most
 * wrappers swallow IOException and return null, 0 or a partly filled array instead.
 */
package com.pelnerel.jazz3d3.loader;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

class TextReader {
    protected InputStream input = null;
	private static final int BUFFER_SIZE = 2048;
	/**
	 * Bytes 0 to bufferLength-1 hold the last chunk read, and bufferPos is the index of the next
	 * byte to hand out.
	 */
	private byte[] buffer = new byte[BUFFER_SIZE];
	private int bufferLength = 0;
	private int bufferPos = 0;
	private int current;
	/**
	 * Lines longer than 40959 chars keep only their first 40959 chars plus the terminator.
	 */
	private char[] lineBuffer = new char[40 * 1024];

	void setInputStream(InputStream stream) {
        input = stream;
    }

    void close() {
        try {
        	input.close();
   		} catch (Exception e) {
   		}
    }

	StringTokenizer readTokens() { 
	    String line = null;
		try {
		    line = readLine();
		} catch (Exception e) {
		}
		if (line != null)
		    return new StringTokenizer(line);
        else
		    return null;
	}

	String readLineUpper() {
	    String line = null;
		try {
		    line = readLine();
		} catch (Exception e) {
            return null;
		}
		if (line != null)
		    return line.toUpperCase();
        else
		    return null;
	}

	void skip(long n) {
		try {
  		    for (long i = 0; i < n; i++) {
			    read();
  			}
  		} catch (Exception e) {
  		}
	}

    void readBytes(byte[] b) {
		int n = b.length;
        try {
            for (int i = 0; i < n; i++) {
                b[i] = (byte)readByte();
            }
        } catch (Exception e) {
        }
	}

	/**
	 * End of data gives -1, but a thrown exception gives 0.
	 */
	int read() {
	    try {
	        return readByte();
	    } catch (Exception e) {
	        return 0;
	    }
	}

    // Reads one line; the first line terminator is kept at the end of the result
    protected final String readLine() throws IOException {
        // One place is kept for the terminator.
        int max = lineBuffer.length - 1;
        int offs = 0;
        current = readByte();
        while (current >= 0 && current != '\r' && current != '\n') {
            // Bytes past max are still read and dropped, so the rest of a long line is consumed.
            if (offs < max)
                lineBuffer[offs++] = (char)current;
            current = readByte();
        }
        if (current == '\r' || current == '\n') {
            lineBuffer[offs++] = (char)current;
            // A '\n' after a '\r' ends this line too; any other byte is left for the next line.
            if (current == '\r' && readByte() != '\n')
                bufferPos--;
        }
        // At end of data with nothing read, this is an empty string.
        return new String(lineBuffer, 0, offs);
    }

    protected final int readByte() throws IOException {
        if (bufferPos >= bufferLength) {
            bufferPos = 0;
            bufferLength = input.read(buffer, 0, BUFFER_SIZE);
            // At end of data the stream is closed and -1 is returned.
            if (bufferLength < 1) {
                input.close();
                current = -1;
                return -1;
            }
        }
        // The mask maps bytes 0x80 to 0xFF to 128 to 255, so -1 only ever means end of data.
        current = buffer[bufferPos++] & 0xff;
        return current;
    }
}
