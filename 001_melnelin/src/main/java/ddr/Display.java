package ddr;

/**
 * Display module interface.
 * This interface allows one to display 3D models on an abstract display.
 */
public interface Display{
	public boolean addModel(String filename,String modelName,int x,int y,int z)
		throws Exception;

	public boolean addCube(String modelName,int x,int y,int z);

	public boolean clear();

	/**
	 * Removes an object from the display world.
	 * Does nothing if the objectName does not represent an object in the world
	 * @param objectName used to identify the object
	 */
	public void removeObject(String objectName)throws Exception;
}
