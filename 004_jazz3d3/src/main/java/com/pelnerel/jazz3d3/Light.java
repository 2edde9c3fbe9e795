package com.pelnerel.jazz3d3;

/**
 * A light that shines along one direction onto every object alike. The renderers shade each
 * vertex or face with the World's lights; Lightpoint and Lightspot extend this class.
 */
public class Light
{
	/** The direction the light shines along. */
	float x, y, z;

	/** Unit vector along which the light travels, worked out by update. */
	float lightX, lightY, lightZ;

	/** Colour of the light, 0 to 255 a channel. */
	int redIntensity = 255, greenIntensity = 255, blueIntensity = 255;

	float intensity = 1;

	/** Returned by the shading methods, which overwrite it on every call. */
	LightColor color = new LightColor();

	/** Position of a Lightpoint or Lightspot. */
	float posX, posY, posZ;

	/** Orientation of the light, built up by the subclasses' rotate. */
	Matrix matrix = new Matrix();

	/** rotate's copy of the old matrix and its inverse. */
	Matrix rotation = new Matrix(), inverse = new Matrix();

	/** The point that rotate turns the light about. */
	Vertex pivot = new Vertex();

	/**
	 * @param x the x part of the direction the light shines along
	 * @param y the y part of that direction
	 * @param z the z part of that direction
	 */
	public Light(double x, double y, double z)
	{
		this.x = (float)x;
		this.y = (float)y;
		this.z = (float)z;
		matrix.setIdentity();
		update();
	}

	/**
	 * Sets the colour of the light, from 0 to 1 a channel.
	 */
	public void setColour(double red, double green, double blue)
	{
		redIntensity = (int)(red * 255);
		greenIntensity = (int)(green * 255);
		blueIntensity = (int)(blue * 255);
	}

	public void setIntensity(double value)
	{
		intensity = (float)value;
	}

	/**
	 * Called by the World once a frame.
	 */
	void update()
	{
		float length = (float)Math.sqrt(x*x + y*y + z*z);
		if (length != 0) {
			lightX = x/length;
			lightY = y/length;
			lightZ = z/length;
		} else lightZ = lightY = lightX = 0;
	}

	/**
	 * The light that falls on a vertex of an object.
	 */
	LightColor shade(Vertex v, Object3d o)
	{
		return shade(-dotLight(v.normalX, v.normalY, v.normalZ), o, v.maxRed, v.maxGreen, v.maxBlue);
	}

	/**
	 * The light that falls on a face of an object.
	 */
	LightColor shade(Shape s, Object3d o)
	{
		return shade(-dotLight(s), o, s.red, s.green, s.blue);
	}

	/**
	 * Scales a colour by the light's colour and by 'diffuse', the negated dot product of the light
	 * vector and the surface normal; a surface facing away stays dark.
	 */
	final LightColor shade(float diffuse, Object3d o, int red, int green, int blue)
	{
		//objects drawn without culling are lit on both sides
		if (!o.culling && diffuse < 0) diffuse = -diffuse;
		color.reset();
		if (diffuse >= 0) {
			color.red = (int) (redIntensity * intensity * diffuse * red) >> 8;
			color.green = (int) (greenIntensity * intensity * diffuse * green) >> 8;
			color.blue = (int) (blueIntensity * intensity * diffuse * blue) >> 8;
		}
		return color;
	}

	/**
	 * Turns the position about a pivot by the rotation part of m, and adds that rotation to
	 * the matrix.
	 */
	final void transform(Matrix m, Vertex pivot)
	{
		float dx = posX - pivot.x, dy = posY - pivot.y, dz = posZ - pivot.z;
		posX = pivot.x + dx*m.m00 + dy*m.m01 + dz*m.m02;
		posY = pivot.y + dx*m.m10 + dy*m.m11 + dz*m.m12;
		posZ = pivot.z + dx*m.m20 + dy*m.m21 + dz*m.m22;
		Matrix product = new Matrix();
		product.setProduct(matrix, m);
		matrix.set(product);
	}

	/**
	 * Turns the position about a pivot by angles in degrees about the x, y and z axes.
	 */
	final void applyRotation(double x, double y, double z, Vertex pivot)
	{
		Matrix m = new Matrix();
		m.setRotation(x, y, z);
		transform(m, pivot);
	}

	final float dotLight(Shape s)
	{
		return dotLight(s.normalX, s.normalY, s.normalZ);
	}

	final float dotLight(float nx, float ny, float nz)
	{
		return lightX*nx + lightY*ny + lightZ*nz;
	}
}
