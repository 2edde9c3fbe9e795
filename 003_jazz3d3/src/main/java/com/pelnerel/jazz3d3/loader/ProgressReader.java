package com.pelnerel.jazz3d3.loader;

import java.util.StringTokenizer;

class ProgressReader extends ByteReader {
	
	int sleepMs = 5;
	Model3d model;
	
	
	/**
	 * Shares the wrapped reader's stream but has its own buffer. Bytes the wrapped reader had
	 * already buffered are not seen here.
	 */
	ProgressReader( ByteReader reader, Model3d model, int sleep ){
		// this class decorates a given reader with progress features...
		input = reader.input;
		this.model = model;
		sleepMs = sleep;
	}
	
	/*  This overrides ByteReader's version, finishing the model off in the load thread, then
	 *  setting progress to 100% and stillLoading=false. The loader keeps this reader for later
	 *  loads, whose close must leave the model of the finished threaded load as it is.
	 */
	
	final void close(){
		super.close();
		if (model.stillLoading) model.finishLoadingInThread();
		// Forcing loadedBytes up to totalSize and clearing stillLoading is what lets
		// Model3d.loading return false.
		model.loadedBytes = model.totalSize;
		model.stillLoading = false;
	}
	
    /*
     * Read the next line, pause, and count its bytes towards the progress
     * @return  tokens, or null if no line could be read
     */

	final StringTokenizer readTokens(){
    	String line=null;
    	try {
    		line = readLine();
    		Thread.sleep( sleepMs );
    	} catch (Exception e){}
    	
    	if (!(line==null)){ 
    		// Progress counts the line's length, which includes the delimiter that readLine keeps.
    		model.loadedBytes += line.length(); 		
    		return new StringTokenizer( line );
    	} else {
    		return null;
    	}
    }
    
	final String readUpperLine(){
    	String line = null;
    	try {
    		line = readLine();
    		Thread.sleep( sleepMs );
    	} catch (Exception e){}
    	
    	if (!(line == null)){ 
    		model.loadedBytes += line.length(); 		
    		return line.toUpperCase();
    	} else {
    		return null;
    	}
    }
	
    int readCount = 0;
    
	/** Fill byte array with incoming bytes */
    void readBytes(byte[] ba){
    	int last = ba.length;
    	// Every 100th call on this reader adds 100 to progress, whatever the array length.
    	readCount++;
    	try {
    		for ( int i = 0; i < last; i++ ){
    			ba[i] = (byte) read();
    		}
    		if ((readCount%100)==0){
    			readCount = 0;
    			Thread.sleep( sleepMs );
    			model.loadedBytes += (100);
    		}
    	} catch (Exception e){}
    }
    
    /** Return next byte, or zero if reading fails. */
    int readByteOrZero(){
    	readCount++;
    	try {
    		// The check comes before the read, so the 100th call still returns a byte.
    		if ((readCount%100)==0){
    			readCount = 0;
    			Thread.sleep( sleepMs );
    			model.loadedBytes += (100);
    		}
            return read();
    	} catch (Exception e){
    		return 0;
    	}
    }
    
    /** Skip a certain number of bytes. */
    void skip(long bytes){
    	try {
    		for ( long i = 0; i < bytes; i++ ){
    			read();
    		}
    		// sleep once
    		Thread.sleep( sleepMs );
    	} catch (Exception e){}
    	// Counted in full even if the loop ended early on an exception.
    	model.loadedBytes += bytes;
   	}
    
    
}
