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
		return shade(-dotLight(v.normalX, v.normalY, v.normalZ), o, v.edgeFlags, v.clipCode, v.colour);
	}

	/**
	 * The light that falls on a face of an object.
	 */
	LightColor shade(Shape s, Object3d o)
	{
		return shade(-dotLight(s), o, s.red, s.green, s.blue);
	}

	/**
	 * Scales a colour by the light's colour and by 'normal', the negated dot product of the light
	 * vector and the surface normal; a surface facing away stays dark.
	 */
	final LightColor shade(float normal, Object3d o, int red, int green, int blue)
	{
		//objects drawn without culling are lit on both sides
		if (!o.culling && normal < 0) normal = -normal;
		color.reset();
		if (normal >= 0) {
			color.red = (int) (redIntensity * intensity * normal * red) >> 8;
			color.green = (int) (greenIntensity * intensity * normal * green) >> 8;
			color.blue = (int) (blueIntensity * intensity * normal * blue) >> 8;
		}
		return color;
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
