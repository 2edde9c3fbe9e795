package com.pelnerel.jazz3d3.loader;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Vertex;

/**
 * Adds model loading to Object3d, either in one call (loadModel) or in steps driven by a load
 * thread, with progress kept in loadedBytes out of totalSize.
 */
public class Model3d extends Object3d {
	
	// Model3d
	
	boolean stillLoading = false;
	
	
	// custom screen load
	
	String fileName;
	LoadFactory factory;
	int totalSize, loadedBytes;
	
	
	
	// -- constructors -------------------------------------------------------------------------
	
	
	public Model3d( double x, double y, double z ){
		super( x, y, z );
	}
	
    // -- normalize object size -----------------------------------------------------------------
    
    protected void centreAndScale(){
        // centre object on origin and resize to ~1 unit in size
        double minX = java.lang.Double.MAX_VALUE, minY = java.lang.Double.MAX_VALUE, minZ = java.lang.Double.MAX_VALUE;
        // Maxima start at -MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive
        // double, so all-negative coordinates still raise them.
        double maxX = -java.lang.Double.MAX_VALUE, maxY = -java.lang.Double.MAX_VALUE, maxZ = -java.lang.Double.MAX_VALUE;
        
        // get bounds
        for ( int i = 0; i < vertexCount; i++ ){
            Vertex v = vertices[i];
            double tempX = v.getX();
            double tempY = v.getY();
            double tempZ = v.getZ();
            if ( tempX < minX ) minX = tempX; if ( tempX > maxX ) maxX = tempX;
            if ( tempY < minY ) minY = tempY; if ( tempY > maxY ) maxY = tempY;
            if ( tempZ < minZ ) minZ = tempZ; if ( tempZ > maxZ ) maxZ = tempZ;
        }
        
        // centre 
        double dx = ( maxX + minX ) / 2.0;
        double dy = ( maxY + minY ) / 2.0;
        double dz = ( maxZ + minZ ) / 2.0;
        // Shift every vertex by the bounds' midpoint. For example, x from 2 to 6 gives dx 4,
        // leaving x from -2 to 2.
        for ( int i = 0; i < vertexCount; i++ ){
        	Vertex v = vertices[i];
        	v.set( v.getX() - dx, v.getY() - dy, v.getZ() - dz  );
        }
        
        // scale ( to about 1 unit )
		double scale = maxX - minX;
		if ( ( maxY - minY ) > scale ) scale = maxY - minY;
		if ( ( maxZ - minZ ) > scale ) scale = maxZ - minZ;
		// The largest of the three extents becomes 1. For example, extents 4, 2 and 1 give a scale
		// of 0.25.
		scale = 1.0 / scale;
		scaleObject( scale, scale, scale );
        
    }
    
    
    // -- reading support --------------------------------------------------------------------
    
  /**
   *  read this file from resource system
   *
   * @param  fileName  name of model file, e.g. "teapot.vtk"
   * @param  f  loadfactory
   */
  public void loadModel ( String fileName, LoadFactory f ) {
    
    // Centring and scaling must come after the factory call, because they read the vertices'
    // bounds.
    f.load( fileName, this );
    
    centreAndScale();
    prepForDisplay( true );
    
  }
  
  
  // -- loading support  --------------------------------------------------------------------
  
  /**
   *  Do this first. Requires a loadFactory to decode the file.
   *
   * @param  fileName  model file
   * @param  f  loadfactory
   */
  public final void loadModelInThread( String fileName, LoadFactory f ){
  	// Only stores the arguments. beginLoadingInThread needs both and must run after this.
  	this.fileName = fileName;
  	factory = f;
  }
  
  /**
   * Call this second - always. Asks the load factory for the model size
   * and hands the model over to it for threaded loading.
   */
  public final void beginLoadingInThread(int sleepMs){
  	// totalSize is 0 until this line runs. In getLoadProgress, 0f/0 is NaN, which casts to 0
  	// percent.
  	totalSize = factory.prepare( fileName, this );
  	factory.startLoading( this, sleepMs, totalSize );
  }
  
  /**
   * Call from loadThread to finish things off
   */
  public final void finishLoadingInThread(){
  	centreAndScale();
    prepForDisplay( true );
  }
  
  /**
   *  For showing progress. Returns percent of file loaded so far.
   * @return  percent
   */
  public final int getLoadProgress(){
  	// Float division keeps the fraction, so 512 of 2048 gives 25. Integer division would give 0
  	// until the end.
  	return (int)((((float)loadedBytes)/totalSize) * 100); 
  }
  
  /**
   * Call this method repeatedly until this returns false;
   * @return boolean - true if still loading; false if finished loading.
   */
  public final boolean loading(){
  	// Reports done only when progress is exactly 100 and stillLoading is false.
  	// ProgressReader.close sets both.
  	if (getLoadProgress() == 100 && !stillLoading) return false;
  	return true;
  }
    
}
