package com.pelnerel.jazz3d3.loader;

import com.pelnerel.jazz3d3.ResourceLoader;
import com.pelnerel.jazz3d3.World;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * Maps lowercased file extensions to Loader instances. A file is parsed by the loader registered
 * for its extension.
 */
public class LoadFactory {

	Hashtable loaders;
	ResourceLoader resourceLoader = null;
	/**
	 * The loader handed to LoadThread. It is set by prepare() once the input
	 * stream for the file has been opened.
	 */
	Loader currentLoader = null;
	
	public LoadFactory() {
		loaders = new Hashtable();
		resourceLoader  = World.getModelResourceLoader();
	}
	
	// package level
	final void load(String filename, Model3d model) {
		// first, extract file extension and look it up in table of loaders:
		String ext = filename.toLowerCase().substring(filename.lastIndexOf(".")+1,filename.length());
		
		// The key is the text after the last dot, lowercased. A name with no dot uses the whole
		// lowercased name. The key must have been registered with assignLoader.
		Loader theloader = (Loader)loaders.get(ext);
		if (theloader == null)
			throw new IllegalArgumentException("No loader for " + filename);
		InputStream inStream = null;
		try {
			if(resourceLoader == null)
				resourceLoader  = World.getModelResourceLoader();
			
			// The resource loader must return a URLConnection for this name, or the cast fails.
			URLConnection connection = (URLConnection)resourceLoader.loadResource(filename);
			inStream = connection.getInputStream();
		}
		catch(IOException ioe) {
			// On a read failure the model is left untouched.
			ioe.printStackTrace();
			return;
		}
			
		theloader.setInputStream(inStream);
		theloader.load(filename, model);
	}
		
	//////////////////////////////////////// threaded loading ///////////////////
	final int prepare(String filename, Model3d model) {
		// first, extract file extension and look it up in table of loaders:
		String ext = filename.toLowerCase().substring(filename.lastIndexOf(".")+1,filename.length());
		
		// Returns the byte count used for progress. The decompressor's size is used when it is not
		// -1, otherwise the connection's content length. Any failure to open the file returns -1.
		Loader theloader = (Loader)loaders.get(ext);
		if (theloader == null)
			throw new IllegalArgumentException("No loader for " + filename);
		InputStream inStream = null;
		URLConnection connection = null;
		try {
			if(resourceLoader == null)
				resourceLoader  = World.getModelResourceLoader();
			
			connection = (URLConnection)resourceLoader.loadResource(filename);
			inStream = connection.getInputStream();
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			System.out.println("File not found: " + filename);
			return -1;
		}

		theloader.setInputStream(inStream);
		// startLoading uses whichever loader the latest prepare() stored, so each prepare needs
		// its own startLoading before another prepare on this factory.
		currentLoader = theloader;
		try {
			if(theloader.getDecompressor() == null)
				return (connection == null)?-1:connection.getContentLength();
			else {
				int size = (int)theloader.getDecompressor().getFileSize();
				return ((size==-1)?((connection == null)?-1:connection.getContentLength()):size);
			}
		}
		catch(Exception e) {
			return -1;
		}
		
	}
	
	final void startLoading(Model3d model, int sleepMs, int totalSize) {
		// A size of -1 or a loader with no open stream marks the load as failed, with stillLoading
		// false and loadedBytes -1.
		if((currentLoader == null) || (totalSize==-1) || (currentLoader.reader==null) || (currentLoader.reader.input == null)) {
			model.stillLoading = false;
			model.loadedBytes = -1;
		}
		else {
			// Loading lasts until ProgressReader.close clears this, though the counted bytes may
			// reach the total first.
			model.stillLoading = true;
			new LoadThread(currentLoader,model,sleepMs).start();
		}
	}
	
	////////////// factory management ////////////////
	public final void assignLoader(String extension, Loader loader) {
		// Keys are lowercased to match the lookup in load() and prepare(), so "OBJ" and "obj" name
		// one entry.
		loaders.put(extension.toLowerCase(),loader);
	}
	
	public final void removeLoader(String extension) {
		loaders.remove(extension.toLowerCase());
	}
}
