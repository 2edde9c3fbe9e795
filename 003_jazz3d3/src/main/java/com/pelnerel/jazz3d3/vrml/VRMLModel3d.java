package com.pelnerel.jazz3d3.vrml;

import com.pelnerel.jazz3d3.Camera3d;
import com.pelnerel.jazz3d3.Light;
import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Vertex;
import com.pelnerel.jazz3d3.loader.Model3d;

/**
 * Represents a 3D model that has been loaded from a VRML file.
 */
public class VRMLModel3d extends Model3d {

	// INSTANCE VARIABLES

	Camera3d[] cameras;

	int cameraCount;

	/**
	 * Maxima start at -Double.MAX_VALUE so the first vertex seen replaces them; the constructor
	 * sets the minima to Double.MAX_VALUE.
	 */
	double maxX = -Double.MAX_VALUE;
	double minX;
	double maxY = -Double.MAX_VALUE;
	double minY;
	double maxZ = -Double.MAX_VALUE;

	double minZ;

	Light[] lights;
	int lightCount;
	Fog fogNode;
	WorldInfo worldInfo;

	/**
	 * Adds a camera to this model.
	 */
	public final void addCamera (Camera3d camera) {
		// The array grows by one slot per call, so its length stays equal to cameraCount and each
		// addition copies every existing entry.
		if (cameras != null) {
			if (cameraCount >= cameras.length) {
				Camera3d[] temp = new Camera3d[cameraCount + 1];
				System.arraycopy(cameras, 0, temp, 0, cameras.length);
				cameras = temp;
			}
		}
		else cameras = new Camera3d[1];
		cameras[cameraCount++] = camera;
	}

	/**
	 * Adds a light to this model.
	 */
	public final void addLight (Light light) {
		// Grows exactly like addCamera: one slot per light, copying the earlier entries each time.
		if (lights != null) {
			if (lightCount >= lights.length) {
				Light[] temp = new Light[lightCount + 1];
				System.arraycopy(lights, 0, temp, 0, lights.length);
				lights = temp;
			}
		}
		else lights = new Light[1];
		lights[lightCount++] = light;
	}

    /**
     * Translates an <code>Object3d</code> according to the specified vector parameters.
     * @param xOffset The number of units the object should be translated in the x-plane.
     * @param yOffset The number of units the object should be translated in the y-plane.
     * @param zOffset The number of units the object should be translated in the z-plane.
     * @param obj The object to translate.
     */
    void translate(double xOffset, double yOffset, double zOffset, Object3d obj) {
        // Offsets are subtracted, so passing a point moves that point onto the origin. This
        // recurses through all child objects.
        Vertex[] v = obj.getVertexArray();
        for (Vertex aV : v) {
            aV.set(aV.getX() - xOffset, aV.getY() - yOffset, aV.getZ() - zOffset);
        }
        Object3d[] children = obj.getChildObjects();
        if (children != null) {
            for (Object3d child : children) {
                translate(xOffset, yOffset, zOffset, child);
            }
        }
    }

	/**
	 * Centers the scene (model) on the origin.
	 */
    public void centerScene() {
        resetBounds();
        updateBounds(this);
        // Each offset is the midpoint of its axis. For x in [2, 10] it is 10 - (8 / 2) = 6, which
        // moves the vertices to [-4, 4]. The bounds are then rebuilt so they describe the moved
        // geometry.
        translate((maxX - ((maxX - minX) / 2)), (maxY - ((maxY - minY) / 2)), (maxZ - ((maxZ - minZ) / 2)), this);
        resetBounds();
        updateBounds(this);
    }

	/**
	 * Overrides Model3d's centring and scaling after a load, which measures only the model's own
	 * vertices; a scene's shapes are child objects. Use centerScene and scaleScene instead.
	 */
	protected void centreAndScale() {}

	/**
	 * Resets the bounding box to an empty state.
	 */
	void resetBounds() {
		// Must run before updateBounds, or extremes from an earlier pass would stay in the box.
		maxX = -Double.MAX_VALUE;
		maxY = -Double.MAX_VALUE;
		maxZ = -Double.MAX_VALUE;
		minX = Double.MAX_VALUE;
		minY = Double.MAX_VALUE;
		minZ = Double.MAX_VALUE;
	}

	/**
	 * Gets the cameras array that was loaded from the source file and used during model construction.
	 * @return the cameras created during model construction.
	 */
	public final Camera3d[] getCameras() {
		// Returns the internal array itself, which is null until the first addCamera call.
		return cameras;
	}

	/**
	 * Gets the fog node that was loaded from the source file and used during model construction.
	 * @return the fog node read from the VRML file.
	 */
	public final Fog getFogNode() {
		return fogNode;
	}

	/**
	 * Gets the lights array that was loaded from the source file and used during model construction.
	 * @return the lights created during model construction.
	 */
	public final Light[] getLights() {
		// Returns the internal array itself, which is null until the first addLight call.
		return lights;
	}

	/**
	 * Update the bounds for scale or center operations on the scene.
	 */
	void updateBounds (Object3d obj) {
		Vertex[] v = obj.getVertexArray();
		for (Vertex aV : v) {
			double x = aV.getX();
			double y = aV.getY();
			double z = aV.getZ();
			// These are separate ifs rather than else-ifs because a single vertex has to set both
			// the minimum and the maximum.
			if (x < minX) minX = x;
			if (y < minY) minY = y;
			if (z < minZ) minZ = z;
			if (x > maxX) maxX = x;
			if (y > maxY) maxY = y;
			if (z > maxZ) maxZ = z;
		}
		Object3d[] children = obj.getChildObjects();
		if (children != null) {
			for (Object3d child : children) {
				updateBounds(child);
			}
		}
	}

	/**
	 * Gets the "WorldInfo" node for this model.
	 * @return the {@link com.pelnerel.jazz3d3.vrml.WorldInfo} node for this model.
	 */
	public final WorldInfo getWorldInfo() {
	    return worldInfo;
	}

    /**
     * Scales the object by the components of the specified vector parameter.
     * @param xScaleFactor The value to scale by in the x-plane.
     * @param yScaleFactor The value to scale by in the y-plane.
     * @param zScaleFactor The value to scale by in the z-plane.
     * @param obj The object to scale.
     */
    void scale(double xScaleFactor, double yScaleFactor, double zScaleFactor, Object3d obj) {
        Vertex[] v = obj.getVertexArray();
        for (Vertex aV : v) {
           double x = aV.getX() * xScaleFactor;
           double y = aV.getY() * yScaleFactor;
           double z = aV.getZ() * zScaleFactor;
           aV.set(x, y, z);
        }
        Object3d[] children = obj.getChildObjects();
        if (children != null) {
            for (Object3d child : children) {
                scale(xScaleFactor, yScaleFactor, zScaleFactor, child);
            }
        }
    }

	/**
	 * Scales this model to the specified width, height and depth.
	 * Generally, one does not scale in multiple dimensions at once
	 * without maintaining the aspect ratios, but this method is
	 * provided for explicit control by your application.
	 * @param width the desired width measurement.
	 * @param height the desired height measurement.
	 * @param depth the desired depth measurement.
	 */
    public void scaleScene(double width, double height, double depth) {
        resetBounds();
        updateBounds(this);

        // Each axis is scaled on its own about the origin, not the centre. A width of 2 over an
        // extent of 8 gives a factor of 0.25. An axis with zero extent divides by zero.
        scale((width /(maxX - minX)), (height / (maxY - minY)), (depth / (maxZ - minZ)), this);
    }

	/**
	 * Scales this model to the specified measurement.
	 * @param measurement the desired measurement along the axis with the greatest maximum coordinate.
	 */
	public void scaleScene(double measurement) {
	    double scaleFactor;

        // Pick the axis whose maximum coordinate is greatest.
        resetBounds();
        updateBounds(this);
        // Chooses by greatest maximum, not greatest extent, and ties keep the earlier axis. With x
        // in [-10, 1] and y in [0, 2], the Y extent of 2 is used.
        double low = minX;
        double high = maxX;
        // Max height.
        if (maxY > high) {
            low = minY;
            high = maxY;
        }
        // Max depth.
        if (maxZ > high) {
            low = minZ;
            high = maxZ;
        }
        // One factor for all axes keeps the proportions.
        scaleFactor = measurement / (high-low);
        scale(scaleFactor, scaleFactor, scaleFactor, this);
    }

    /**
	 * Sets the scene's fog node.
	 * @param fog the fog to associate with this model.
	 */
	public final void setFogNode(Fog fog) {
		fogNode = fog;
	}

	/**
	 * Sets the scene's "WorldInfo."
	 * @param wi, the WorldInfo object to associate with this model.
	 */
	public final void setWorldInfo(WorldInfo wi) {
	    worldInfo = wi;
	}

    public VRMLModel3d(double ambientIntensity, double lightIntensity, double textureIntensity) {
        super(ambientIntensity, lightIntensity, textureIntensity);
        // Starting the minima at Double.MAX_VALUE and the maxima at -Double.MAX_VALUE makes the
        // box empty until updateBounds runs.
        minX = Double.MAX_VALUE;
        minY = Double.MAX_VALUE;
        minZ = Double.MAX_VALUE;
        smoothShading = false;
    }
}
