/*
 * Holds the material and texture that a VRML Appearance node supplies; both stay null until set,
 * and the setters store the given references as they are.
 */
package com.pelnerel.jazz3d3.vrml;

import com.pelnerel.jazz3d3.Texture;

/**
 * VRML "Appearance" node representation.
 */
class Appearance {

	/*
	 * INSTANCE DATA
	 */
	Material material;
	Texture texture;
	

	/*
	 * PRIVATE METHODS
	 */


	Material getMaterial() {
		return material;
	}
	
	Texture getTexture() {
		return texture;
	}
	
	void setMaterial(Material material) {
		this.material = material;
	}
	
	void setTexture(Texture texture) {
		this.texture = texture;
	}

	
}
