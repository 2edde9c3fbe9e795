package com.pelnerel.jazz3d3.primitive;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Quad;
import com.pelnerel.jazz3d3.Triangle;

/**
 * Sphere primitive.  The sphere will be created based on the size parameters passed to the constructor.  If the stack
 * and slice values passed are larger, the sphere will be more round.
 */
public class Sphere3d extends Object3d
{
	/**
	 * Called by constructor to build all the faces of the sphere object.
	 */
	final void buildFaces(int steps, int slices)
	{
		// One pole vertex at each end plus steps - 1 rings of slices vertices each; steps 4,
		// slices 8 gives 26. Ring k (from 0) starts at index 1 + k * slices.
		int numVertices = ((steps - 1) * slices) + 2;
		int r = 255, g = 255, b = 255;

		//for drawing the top cap of the sphere
		for(int i = 1; i <= slices; i++) {
			// The last cap triangle wraps back to vertex 1 to close the ring.
			if (i == slices) {
				addTriangle(new Triangle(0, 1, i, r, g, b));
			} else {
				addTriangle(new Triangle(0, i + 1, i, r, g, b));
			}
		}
		//for drawing the middle part of the sphere
		for(int i = 1; i < numVertices - (slices + 2); i += slices) {
			for (int j = 0; j < slices; j++) {
				if (j == (slices - 1)) {
					// The last quad of a band wraps to the first vertex of both rings.
					addQuad(new Quad(i + j, i, i + slices, j + i + slices, r, g, b));
				} else {
					addQuad(new Quad(i + j, j + i + 1, j + i + slices + 1, j + i + slices, r, g, b));
				}
			}
		}
		//for drawing the bottom cap of the sphere
		for(int i = numVertices - slices - 1; i < numVertices - 1; i++) {
			if (i == (numVertices - 2)) {
				addTriangle(new Triangle(i, i + 1 - slices, numVertices - 1, r, g, b));
			} else {
				addTriangle(new Triangle(i, i + 1, numVertices - 1, r, g, b));
			}
		}
		//texture
		buildTextures(steps, slices);
	}

	/**
	 * This method will build the vertices of the sphere object.
	 * @param steps Degree of roundness.
	 * @param slices Degree of roundness.
	 */
	final void buildVertices(int steps, int slices)
	{
		int numVertices = ((steps - 1) * slices) + 2;
		double rot_x, rot_y, d_rot_x;
		double a;

		// Poles take the first and last index, so ring vertices fill 1 to numVertices - 2.
		addVertex(0, 0.0f, -0.5f, 0.0f);
		addVertex((numVertices - 1), 0.0f, 0.5f, 0.0f);

		// Angle between rings in degrees, e.g. 45 for steps 4; d_rot_x converts degrees to
		// radians.
		a = 180.0 / steps;
		rot_x = 0.0f;
		d_rot_x = 0.01745329251994329444444444444444;
		for (int i = 1; i < numVertices - 1; i += slices )
		{
			rot_x += a;
			addVertex(i, 0.0f, -((float) Math.cos(rot_x * d_rot_x)) / 2, ((float) Math.sin(rot_x * d_rot_x)) / 2);
		}

		a = 360.0 / slices;
		// Must run after the loop above. Each ring is filled by turning its first vertex about the
		// Y axis, with the ring radius from its Z and the height from its Y (held in rot_x).
		for (int i = 1; i < numVertices - 1; i += slices)
		{
			rot_y = 0.0f;
			rot_x = (float)vertices[i].getY();
			for (int j = 1; j < slices; j ++)
			{
				rot_y += a;
				addVertex((i + j), (((float)Math.sin(rot_y * d_rot_x) * (float) vertices[i].getZ())), (float) rot_x, (((float)Math.cos(rot_y * d_rot_x)) * ((float) vertices[i].getZ())));
			}
		}
	}

	/**
	 * Face numbers start at 1 and follow buildFaces order: top cap, bands, bottom cap. V is split
	 * into steps + 1 rows, so steps 4 gives rows 0.2 high.
	 */
	final void buildTextures(int steps, int slices)
	{
		int k = 1;
		int numVertices = ((steps - 1) * slices) + 2;
		float deltaU = 1f / (float) slices;
		float deltaV = 1f / ((float) steps + 1f);
		
		float U1 = 0f;
		float U2 = deltaU;
		float u1Temp = 0f;
		
		float v1Temp = deltaV;
		float v2Temp = deltaV + deltaV;
		
		for (int i = 1; i <= slices; i++)
		{
			setFaceUVs(k, 1);
			setFaceWrapUVs(k, 1, U1, U2, 0f, v1Temp);
			k++;
			
			U1 += deltaU;
			U2 += deltaU;
		}

		for(int i = 1; i < numVertices - (slices + 2); i += slices )
		{
			U1 = u1Temp;
			U2 = U1 + deltaU;
			
			for (int j = 0; j < slices; j++)
			{	
				setFaceUVs(k, 0);
				setFaceWrapUVs(k, 1, U1, U2, v1Temp, v2Temp);
				k++;
			
				U1 += deltaU;
				U2 += deltaU;
			}//end j loop
			
			v1Temp += deltaV;
			v2Temp += deltaV;
		}//end i loop
			
		U1 = 0f;
		U2 = deltaU;
		v1Temp = 1f - deltaV;
		v2Temp = 1f;
		
		for(int i = numVertices - slices - 1; i < numVertices - 1; i++)
		{
			setFaceUVs(k, 2);
			setFaceWrapUVs(k, 1, U1, U2, v1Temp, v2Temp);
			
			k++;
			U1 += deltaU;
			U2 += deltaU;
		}//end i loop for bottom of sphere	
	}

	/**
	 * Constructor for the Sphere3d class.  Creates a round sphere at the position passed.
	 * @param steps Another degree of roundness is applied.
	 * @param slices Another degree of roundness is applied.
	 * @param posx Position of the object along PositiveX axis.
	 * @param posy Position of the object along PositiveY axis.
	 * @param posz Position of the object along PositiveZ axis.
	 */
	public Sphere3d(int steps, int slices, double posx, double posy, double posz)
	{
		super(posx, posy, posz);

		// Vertices must exist before faces index them; buildFaces also sets the textures.
		buildVertices(steps, slices);
		buildFaces(steps, slices);
		cleanUp();
		prepForDisplay(true);
	}

}
