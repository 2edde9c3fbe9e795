package com.pelnerel.jazz3d3.vrml;

/**
 * A plain mutable pair of doubles used for texture coordinates.
 */
class Vector2 {
	/*
	 * INSTANCE DATA
	 */
	/**
	 * texture vector
	 */
	double x, y;

	/*
	 * PRIVATE METHODS
	 */
	Vector2(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
