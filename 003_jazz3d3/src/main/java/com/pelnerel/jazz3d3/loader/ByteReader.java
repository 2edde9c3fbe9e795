package com.pelnerel.jazz3d3.loader;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Buffered byte reader. input must be set through setInput, or by a subclass, before any read.
 */
class ByteReader {
	
	protected InputStream input;
	private int pos, count;
	private int current;
	private byte[] buffer;
	private static final int BUFFER_SIZE = 2048;
	private char[] chars;
	
	ByteReader(){
		buffer = new byte[BUFFER_SIZE];
		// Holds one line of up to 40960 chars. Characters past that are dropped.
		chars = new char[20 * BUFFER_SIZE];
	}
	
	/**
	 * read already closes input at end of stream, so this may close it a second time.
	 */
	void close(){
		try {
			input.close();
		} catch (Exception e){
		}
	}
	
	/** Return the next byte from the buffered stream, refilling the buffer as needed; -1 at end of stream. */

    protected int read() throws IOException {

        if (pos >= count) {
            pos = 0;
            // A count of 0 is treated as end of stream, the same as -1.
            count = input.read(buffer, 0, BUFFER_SIZE);
            if (count < 1) {
                input.close();
                current = -1;
                return -1;
            }
        }

        // Masking to 0..255 keeps a 0xFF byte from looking like the -1 end marker.
        current = buffer[pos++] & 0xff;
        return current;

    }
    
    /*
     * Read the next line and split it into tokens
     * @return  tokens, or null if no line could be read
     */
    
    StringTokenizer readTokens(){
    	String line=null;
    	try {
    		line = readLine();
    	} catch (Exception e){}
    	
    	// readLine never returns null and gives an empty string at end of stream. Null here comes
    	// only from an exception.
    	if (!(line==null)){ 		
    		return new StringTokenizer( line );
    	} else {
    		return null;
    	}
    }
    

    
	String readUpperLine(){
    	String line = null;
    	try {
    		line = readLine();
    	} catch (Exception e){
    		return null;
    	}
    	
    	if (!(line == null)){ 		
    		return line.toUpperCase();
    	} else {
    		return null;
    	}
    }
	
	/** Fill byte array with incoming bytes */
    void readBytes(byte[] ba){
    	int last = ba.length;
    	try {
    		for ( int i = 0; i < last; i++ ){
    			// Past end of stream, read gives -1, which is stored as byte 0xFF.
    			ba[i] = (byte) read();
    		}
    	} catch (Exception e){}
    }
    
    /** Return next byte, or zero if reading fails. */
    int readByteOrZero(){
    	try {
            return read();
    	} catch (Exception e){
    		return 0;
    	}
    }
    
    
    /** Read a complete line (delimited by ASCII chars 13 and/or 10), keeping the delimiter. */
    protected final String readLine() throws IOException {

        // One place is kept for the delimiter.
        int max = chars.length - 1;
        int length = 0;

        current = read();

        while (current >= 0 && current != 13 && current != 10) {
            if (length < max) {
                chars[length++] = (char) current;
            }
            // The return value is unused because read also updates current.
            read();
        }

        if (current == 13 || current == 10) {
            chars[length++] = (char) current;
            // A 10 after a 13 ends this line too; any other byte is left for the next line.
            if (current == 13 && read() != 10) {
                pos--;
            }
        }

        return new String(chars, 0, length);

    }
    
  
    
    void setInput(InputStream is){
    	input = is;
    	pos = count = 0;
    }
    
    void skip(long bytes){
    	try {
    		for ( long i = 0; i < bytes; i++ ){
    			read();
    		}
    	} catch (Exception e){}
    }
    
}
