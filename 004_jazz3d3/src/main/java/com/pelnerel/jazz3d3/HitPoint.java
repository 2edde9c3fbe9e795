package com.pelnerel.jazz3d3;

/**
 * Where the last successful pick met a face. Object3d fills these fields on every hit, so they
 * describe the last face that a ray met.
 */
public class HitPoint
{
	/** Index of the face that was hit. */
	public static int faceId;

	/** Normal of the face that was hit, filled only while recordNormal is set. */
	public static float normalX, normalY, normalZ;

	/** Id of the object that was hit. */
	public static int worldPos;

	/** Name of the object that was hit. */
	public static String objectName;

	/** Whether a hit also records the face normal. */
	public static boolean recordNormal;

	/** Position of the hit along the ray, 0 at its start and 1 at its end. */
	public static double pointDistance;

	/** The point that was hit. */
	public static double x, y, z;
}
