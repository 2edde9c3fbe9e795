package com.pelnerel.jazz3d3;

public class Lightpoint extends Light{

	//Centre of the shape currently being lit, set by computeNormals
	float normalX,normalY,normalZ;	
		
	public Lightpoint(double x2, double y2, double z2) {
		super(x2, y2, z2);
		posX = (float)x2;
		posY = (float)y2;
		posZ = (float)z2;
	}

	public final void translate(double x2,double y2,double z2) {
		posX = posX + (float)x2;
		posY = posY + (float)y2;
		posZ = posZ + (float)z2;
		lightX = posX;
		lightY = posY;
		lightZ = posZ;
	}
	
	public final void rotate(double argh1,double argh2,double argh3) { }
	
	public final void rotate(double x2,double y2,double z2,double u2,double v2,double w2) {		
		// The old matrix is copied into rotation before the matrix is reset.
		rotation.set(matrix);
		pivot.x = (float)u2;
		pivot.y = (float)v2;
		pivot.z = (float)w2;
		inverse.setNormalizedTranspose(matrix);
		transform(inverse, pivot);
		//rebuild the transform from identity before rotating about the pivot
		matrix.setIdentity();
		applyRotation(x2, y2, z2, pivot);
		transform(rotation, pivot);
	}
	
	/**
	 * Returns the shared color field, which the next call overwrites, so callers must read it
	 * first.
	 */
	final LightColor shade(Shape s,Object3d o) {
		computeNormals(s, o.vertices);
		//Computing normalized vector from light to the shape centre
		lightX = normalX - posX + o.posX;
		lightY = normalY - posY + o.posY;
		lightZ = normalZ - posZ + o.posZ;
		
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
		
		// dist holds the reciprocal of the length, so the components are multiplied rather than
		// divided.
		float dist = (float)(1/Math.sqrt(lightX*lightX+lightY*lightY+lightZ*lightZ));
		if (dist != 0) {
			lightX*=dist;
			lightY*=dist;
			lightZ*=dist;
		} else lightZ = lightY = lightX = 0;
		
		//'diffuse' is the negated dot product of the light vector
		//and the vertex normal
		return shade(-dotLight(v.normalX, v.normalY, v.normalZ), o, v.maxRed, v.maxGreen, v.maxBlue);
	}

	final void computeNormals(Shape shape,Vertex view[]) {
		// For v1 (3,0,0), v2 (0,3,0) and v3 (0,0,0), the v2-v3 midpoint is (0,1.5,0) and the
		// centroid is (1,1,0).
		float amount = 0.33333334f;
		Vertex v1 = view[shape.vertexA];
		Vertex v2 = view[shape.vertexB];
		Vertex v3 = view[shape.vertexC];
		//midpoint of v2-v3, then a third of the way towards v1 gives the centroid
		float cx = v3.x - ((v3.x - v2.x)/2);
		float cy = v3.y - ((v3.y - v2.y)/2);
		float cz = v3.z - ((v3.z - v2.z)/2);
		normalX = cx - ((cx - v1.x)*amount);
		normalY = cy - ((cy - v1.y)*amount);
		normalZ = cz - ((cz - v1.z)*amount);
	}
	
}
