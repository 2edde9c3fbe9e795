package com.pelnerel.jazz3d3.loader;

import com.pelnerel.jazz3d3.Decompressor;
import com.pelnerel.jazz3d3.Object3d;

import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * 
 * Abstract class Loader defines the methods required for extension by
 * subclasses, fetching lines from the file, and closing the file.  A subclass
 * of Loader is required for any new loading functionality.  
 */
public abstract class Loader {
	protected Object3d parent;
	protected ByteReader reader;
	protected Decompressor decompressor;
	
	/**
	 * Each loader starts with its own ByteReader and no decompressor, so files are read as-is by
	 * default.
	 */
	protected Loader() {
		reader = new ByteReader();
		decompressor = null;
	}
	
	public void setDecompressor(Decompressor decomp) {
		decompressor = decomp;
	}
	
	public Decompressor getDecompressor() {
		return decompressor;
	}
	
	public void setParent(Object3d myParent) {
		parent = myParent;
	}
	
	public Object3d getParent() {
		return parent;
	}
	
	void setReader(ByteReader reader) {
		this.reader = reader;
	}
	
	/////////////////// loading functionality: ////////////////////
	ByteReader getReader() {
		return reader;
	}
	
	public abstract void load(String filename, Model3d model);
	
	/**
	 * Set the decompressor before calling this. Only the decompressor present at this point
	 * decides whether the stream is replaced by the archive's first entry.
	 */
	protected void setInputStream(InputStream stream) {
		// extract file if compressed file (ie: zip), else, leave stream alone.
		
		// we assume that the first entry of the archive contains the model.
		reader.setInput((decompressor == null)?stream:decompressor.extractFirstEntry(stream));
	}
	
	public final void closeFile() {
		reader.close();
	}
	
	public final StringTokenizer getLine() {
		return reader.readTokens();
	}
	
	public final String getLineAsString() {
		return reader.readUpperLine();
	} 
	
}
