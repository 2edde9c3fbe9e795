package com.pelnerel.jazz3d3.vrml;

/**
 * A plain mutable holder of three doubles with no normalising or validation.
 */
class Vector3 {
	/*
	 * INSTANCE DATA
	 */
	double x, y, z;

	/*
	 * PRIVATE METHODS
	 */
	/**
	 * 3-space vector consruction.
	 */
	Vector3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
