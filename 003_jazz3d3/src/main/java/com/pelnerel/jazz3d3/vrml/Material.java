/*
 * Holds a VRML Material node's lighting values with defaults already in place: ambient intensity
 * and shininess 0.2, transparency 0, diffuse grey, and specular and emissive black. The setters
 * store the passed RgbColor objects themselves, so the caller and this node share them.
 */
package com.pelnerel.jazz3d3.vrml;

/**
 * VRML "Material" node representation.
 */
class Material {

	/*
	 * INSTANCE DATA
	 */
	float ambientIntensity = 0.2f;
	float shininess = 0.2f;
	float transparency;
	/**
	 * RgbColor turns 0.8 into (int) (0.8 * 255), which is 204 per channel.
	 */
	RgbColor diffuseColor = new RgbColor(0.8, 0.8, 0.8); // Default is 0.8 each.
	RgbColor specularColor = new RgbColor(0, 0, 0); // Default 0.
	RgbColor emissiveColor = new RgbColor(0, 0, 0); // Default 0.

	/*
	 * PRIVATE METHODS
	 */

	float getAmbientIntensity() {
		return ambientIntensity;
	}

	RgbColor getDiffuseColor() {
		return diffuseColor;
	}

	RgbColor getEmissiveColor() {
		return emissiveColor;
	}

	float getShininess() {
		return shininess;
	}

	RgbColor getSpecularColor() {
		return specularColor;
	}

	float getTransparency() {
		return transparency;
	}

	void setAmbientIntensity(float f) {
		ambientIntensity = f;
	}

	void setDiffuseColor(RgbColor color) {
		diffuseColor = color;
	}

	void setEmissiveColor(RgbColor color) {
		emissiveColor = color;
	}

	void setShininess(float f) {
		shininess = f;
	}

	void setSpecularColor(RgbColor color) {
		specularColor = color;
	}

	void setTransparency(float f) {
		transparency = f;
	}
}
