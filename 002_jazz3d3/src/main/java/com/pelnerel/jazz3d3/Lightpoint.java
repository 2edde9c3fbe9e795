package com.pelnerel.jazz3d3;

public class Lightpoint extends Light{

	//Centre of the shape currently being lit, set by computeNormals
	float normalX,normalY,normalZ;	
		
	public Lightpoint(double x2, double y2, double z2) {
		super(x2, y2, z2);
		x = (float)x2;
		y = (float)y2;
		z = (float)z2;
	}

	public final void translate(double x2,double y2,double z2) {
		x = x + (float)x2;
		y = y + (float)y2;
		z = z + (float)z2;
		lightX = x;
		lightY = y;
		lightZ = z;
	}
	
	public final void rotate(double argh1,double argh2,double argh3) { }
	
	public final void rotate(double x2,double y2,double z2,double u2,double v2,double w2) {		
		// The origin is moved by the old matrix before the matrix is reset.
		origin.transform(matrix);
		direction.x = (float)u2;
		direction.y = (float)v2;
		direction.z = (float)w2;
		axis.apply(matrix);
		orient(axis, direction);
		//rebuild the transform from identity before rotating about the direction
		matrix.identity();
		applyRotation(x2, y2, z2, direction);
		orient(origin, direction);
	}
	
	/**
	 * Returns the shared color field, which the next call overwrites, so callers must read it
	 * first.
	 */
	final LightColor computeShapeLight(Shape s,Object3d o) {
		computeNormals(s, o.vertex_array);
		//Computing normalized vector from light to the shape centre
		lightX = normalX - x + o.x;
		lightY = normalY - y + o.y;
		lightZ = normalZ - z + o.z;
		
		float dist = (float)Math.sqrt(lightX*lightX+lightY*lightY+lightZ*lightZ);
		if (dist != 0) {
			lightX/=dist;
			lightY/=dist;
			lightZ/=dist;
		} else lightZ = lightY = lightX = 0;
		
		//'normal' is the negated dot product of the light vector
		//and the shape normal
		float normal = -dotLight(s);
		//non-solid objects are lit on both sides
		if (o.isSolid==false) {
			if (normal<0) normal = -normal;
		}
		
		//scaled by the light's intensity for each channel
		color.reset();
		
		// A negative value means the surface faces away, so the channels stay as reset.
		if (normal >= 0) {
			// The int cast applies to the whole product before >> 8, which divides by 256;
			// intensity 255, normal 1 and s.r 255 give 65025 >> 8 = 254.
			color.red = (int) (redIntensity * normal * s.r) >> 8;
			color.green = (int) (greenIntensity * normal * s.g) >> 8;
			color.blue = (int) (blueIntensity * normal * s.b) >> 8;
		}
		return color;
	}
	
	final LightColor computeVertexLight(Vertex v,Object3d o) {
		//Computing normalized vector from light to the vertex
		lightX = v.x - x + o.x;
		lightY = v.y - y + o.y;
		lightZ = v.z - z + o.z;
		
		// dist holds the reciprocal of the length, so the components are multiplied rather than
		// divided.
		float dist = (float)(1/Math.sqrt(lightX*lightX+lightY*lightY+lightZ*lightZ));
		if (dist != 0) {
			lightX*=dist;
			lightY*=dist;
			lightZ*=dist;
		} else lightZ = lightY = lightX = 0;
		
		//'normal' is the negated dot product of the light vector
		//and the vertex normal
		float normal = -dotLight(v.nx, v.ny, v.nz);
		//non-solid objects are lit on both sides
		if (o.isSolid==false) {
			if (normal<0) normal = -normal;
		}
		
		//scaled by the light's intensity for each channel
		color.reset();
		
		if (normal >= 0) {
			color.red = (int) (redIntensity * normal * v.red) >> 8;
			color.green = (int) (greenIntensity * normal * v.green) >> 8;
			color.blue = (int) (blueIntensity * normal * v.blue) >> 8;
		}
		return color;
	}

	final void computeNormals(Shape shape,Vertex view[]) {
		// For v1 (3,0,0), v2 (0,3,0) and v3 (0,0,0), the v2-v3 midpoint is (0,1.5,0) and the
		// centroid is (1,1,0).
		float amount = 0.33333334f;
		Vertex v1 = view[shape.vert1];
		Vertex v2 = view[shape.vert2];
		Vertex v3 = view[shape.vert3];
		//midpoint of v2-v3, then a third of the way towards v1 gives the centroid
		float cx = v3.x - ((v3.x - v2.x)/2);
		float cy = v3.y - ((v3.y - v2.y)/2);
		float cz = v3.z - ((v3.z - v2.z)/2);
		normalX = cx - ((cx - v1.x)*amount);
		normalY = cy - ((cy - v1.y)*amount);
		normalZ = cz - ((cz - v1.z)*amount);
	}
	
}
