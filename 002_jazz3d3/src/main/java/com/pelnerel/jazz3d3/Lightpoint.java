package com.pelnerel.jazz3d3;

public class Lightpoint extends Light{

	//Centre of the shape currently being lit, set by computeCentre
	float centreX,centreY,centreZ;	
		
	public Lightpoint(double x, double y, double z) {
		super(x, y, z);
		posX = (float)x;
		posY = (float)y;
		posZ = (float)z;
	}

	public final void translate(double x,double y,double z) {
		posX = posX + (float)x;
		posY = posY + (float)y;
		posZ = posZ + (float)z;
		lightX = posX;
		lightY = posY;
		lightZ = posZ;
	}
	
	public final void rotate(double x,double y,double z) { }
	
	public final void rotate(double x,double y,double z,double px,double py,double pz) {		
		// The old matrix is copied into rotation before the matrix is reset.
		rotation.set(matrix);
		pivot.x = (float)px;
		pivot.y = (float)py;
		pivot.z = (float)pz;
		inverse.setNormalizedTranspose(matrix);
		transform(inverse, pivot);
		//rebuild the transform from identity before rotating about the pivot
		matrix.setIdentity();
		applyRotation(x, y, z, pivot);
		transform(rotation, pivot);
	}
	
	/**
	 * Returns the shared color field, which the next call overwrites, so callers must read it
	 * first.
	 */
	final LightColor shade(Shape s,Object3d o) {
		computeCentre(s, o.vertices);
		//Computing normalized vector from light to the shape centre
		lightX = centreX - posX + o.posX;
		lightY = centreY - posY + o.posY;
		lightZ = centreZ - posZ + o.posZ;
		
		float dist = (float)Math.sqrt(lightX*lightX+lightY*lightY+lightZ*lightZ);
		if (dist != 0) {
			lightX/=dist;
			lightY/=dist;
			lightZ/=dist;
		} else lightZ = lightY = lightX = 0;
		
		//'diffuse' is the negated dot product of the light vector
		//and the shape normal
		return shade(-dotLight(s), o, s.red, s.green, s.blue);
	}
	
	final LightColor shade(Vertex v,Object3d o) {
		//Computing normalized vector from light to the vertex
		lightX = v.x - posX + o.posX;
		lightY = v.y - posY + o.posY;
		lightZ = v.z - posZ + o.posZ;
		
		// scale holds the reciprocal of the length, so the components are multiplied rather than
		// divided.
		float scale = (float)(1/Math.sqrt(lightX*lightX+lightY*lightY+lightZ*lightZ));
		if (scale != 0) {
			lightX*=scale;
			lightY*=scale;
			lightZ*=scale;
		} else lightZ = lightY = lightX = 0;
		
		//'diffuse' is the negated dot product of the light vector
		//and the vertex normal
		return shade(-dotLight(v.normalX, v.normalY, v.normalZ), o, v.maxRed, v.maxGreen, v.maxBlue);
	}

	final void computeCentre(Shape shape,Vertex vertices[]) {
		// For v1 (3,0,0), v2 (0,3,0) and v3 (0,0,0), the v2-v3 midpoint is (0,1.5,0) and the
		// centroid is (1,1,0).
		float amount = 0.33333334f;
		Vertex v1 = vertices[shape.vertexA];
		Vertex v2 = vertices[shape.vertexB];
		Vertex v3 = vertices[shape.vertexC];
		//midpoint of v2-v3, then a third of the way towards v1 gives the centroid
		float cx = v3.x - ((v3.x - v2.x)/2);
		float cy = v3.y - ((v3.y - v2.y)/2);
		float cz = v3.z - ((v3.z - v2.z)/2);
		centreX = cx - ((cx - v1.x)*amount);
		centreY = cy - ((cy - v1.y)*amount);
		centreZ = cz - ((cz - v1.z)*amount);
	}
	
}
