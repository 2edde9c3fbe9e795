/*
 * Loads a model on its own thread, first swapping the loader's reader for a ProgressReader that
 * paces reads and records progress.
 */
package com.pelnerel.jazz3d3.loader;

class LoadThread extends Thread {

	int sleepMs;
	Loader loader;
	Model3d model;
    
    LoadThread( Loader loader, Model3d model, int sleep ){
    	this.loader = loader;
    	this.model = model;
    	this.sleepMs = sleep;
    }
    
    public void run(){
    	ProgressReader pr = new ProgressReader( loader.getReader(), model, sleepMs );
    	loader.setReader( pr ); 
    	loader.load( "", model );
    }
    
}
