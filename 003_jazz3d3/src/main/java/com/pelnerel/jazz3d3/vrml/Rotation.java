package com.pelnerel.jazz3d3.vrml;

/**
 * A VRML 3D rotation vector.
 */
class Rotation {

	/*
	 * VRML provides radians. We're Java and need degrees.
	 */
	static final double DEGREES_PER_RADIAN = 180d / Math.PI;

	/*
	 * INSTANCE DATA
	 */
	double x;

	double y;

	double z;

	/*
	 * Radians again.
	 */
	double angle;

	/*
	 * PRIVATE METHODS
	 */

	/**
	 * Creates a VRML "Rotation" vector.
	 * @param x the x component of the rotation axis.
	 * @param y the y component of the rotation axis.
	 * @param z the z component of the rotation axis.
	 * @param angle the rotation angle in radians.
	 */
	Rotation(double x, double y, double z, double angle) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.angle = angle;
	}

	/**
	 * Convert the radians to degrees when rotating.
	 * @return the rotation about the x axis in degrees.
	 */
	double getXDegrees() {
		// Multiplies the axis component by the angle without normalising it. Axis (0, 1, 0) with
		// angle π/2 gives 0, 90 and 0 degrees.
		return DEGREES_PER_RADIAN * x * angle;
	}

	/**
	 * Convert the radians to degrees when rotating.
	 * @return the rotation about the y axis in degrees.
	 */
	double getYDegrees() {
		return DEGREES_PER_RADIAN * y * angle;
	}

	/**
	 * Convert the radians to degrees when rotating.
	 * @return the rotation about the z axis in degrees.
	 */
	double getZDegrees() {
		return DEGREES_PER_RADIAN * z * angle;
	}
}
