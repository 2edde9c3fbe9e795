/*
 * Rasterizes an object's visible faces as texture-mapped triangles and quads into shared pixel and
 * depth buffers, with no shading, one light value per face, or per-vertex light blended across the
 * face. render projects the vertices, lights each vertex in per-vertex mode, sets the depth and
 * fog limits, and passes each front-facing on-screen face to drawFace. drawFace lights the face,
 * binds its texture and loads its corners. drawEdge fills per-row left and right buffers with x,
 * depth, color, u/z, v/z and 1/z, which flatSpans or gouraudSpans then read, clip and turn into
 * steps. drawSpan walks each span in runs of up to 16 pixels that the drawRun methods depth-test,
 * sample, fog and write. Nearly all working values live in instance fields shared by these
 * methods, so calls on one instance must not overlap.
 */
package com.pelnerel.jazz3d3;

/**
 * Extends Render, whose buffers, row bounds, minY/maxY, corner vertices and drawing mode it fills
 * and reads directly.
 */
public class RenderTextured extends Render {
	int edgeBlueA;
	int edgeBlueB;
	int spanBlue;
	int texMaskU;
	int texMaskV;
	int spanBlueStep;
	int spanGreenStep;
	float invZStep;
	float invZStep16;
	float auxUStep;
	float auxVStep;
	int flatColor;
	int spanRedStep;
	int uzStep;
	float uzStep16;
	int vzStep;
	float vzStep16;
	int uStep;
	int vStep;
	int auxScaleU;
	int auxScaleV;
	Shape currentFace;
	double fogEnd;
	double fogStart;
	int edgeGreenA;
	int edgeGreenB;
	int spanGreen;
	double nearZ;
	float spanInvZ;
	float spanInvZEnd;
	int lightBlue;
	/**
	 * Per-row values for one edge of the face, written by drawEdge when leftEdge is true. The
	 * right* arrays below hold the other edge, and the span loops swap the two ends when left lies
	 * to the right.
	 */
	int[] leftBlue;
	int[] leftGreen;
	float[] leftAuxU;
	float[] leftAuxV;
	int[] leftRed;
	int[] leftUZ;
	int[] leftVZ;
	float[] leftInvZ;
	int spanStartX;
	int lightGreen;
	int lightRed;
	int textureCount;
	int textureBits;
	int texShiftU;
	int texRowShift;
	int texShiftV;
	float auxU;
	float auxUEnd;
	float auxV;
	float auxVEnd;
	int pixelOffset;
	int edgeRedA;
	int edgeRedB;
	int[] rightBlue;
	int[] rightGreen;
	float[] rightAuxU;
	float[] rightAuxV;
	int[] rightRed;
	int[] rightUZ;
	int[] rightVZ;
	float[] rightInvZ;
	int spanEndX;
	int spanRed;
	/**
	 * Drawing-mode values for per-face and per-vertex lighting, compared against super.drawingMode
	 * in drawFace and drawSpan.
	 */
	static final int FLAT = 4;
	static final int GOURAUD = 5;
	int fogBlue;
	int blue;
	int pixel;
	int fogFactor;
	float swapFloat;
	int fogGreen;
	int green;
	int fogRed;
	int red;
	int[] texels;
	int texel;
	int textureIndex;
	int texWidth;
	int texHeight;
	/**
	 * Starts with one slot. setTexture(Texture) grows it through appendTexture, and textureCount
	 * counts the filled slots.
	 */
	Texture[] textures = new Texture[1];
	double invFogRange;
	double fogScale;
	int texU;
	float edgeUZA;
	float edgeUZB;
	int spanUZ;
	int spanUZEnd;
	int prevU;
	int nextU;
	int texV;
	int spanVZ;
	int spanVZEnd;
	float edgeVZA;
	float edgeVZB;
	int prevV;
	int nextV;
	int runLength;
	float edgeXA;
	float edgeXB;
	float edgeYA;
	double farZ;
	float edgeYB;
	float invZ;
	double zStep;
	double spanZ;
	double spanZEnd;

	/**
	 * Returns a fresh renderer that copies only the drawing mode, so its texture list holds no
	 * textures.
	 */
	public Render cloneRenderer() {
		Render clone = new RenderTextured();
		clone.setDrawingMode(super.drawingMode);
		return clone;
	}

	/**
	 * Draws one object into the given buffers, which are kept in fields and written in place. With
	 * checkBounds set, an object whose bounds are not visible is skipped after projection and
	 * before any lighting.
	 */
	void render(Object3d obj3d, int[] colors, double[] zBuffer,
			Light[] lights, boolean checkBounds) {
		super.object = obj3d;
		super.pixelBuffer = colors;
		super.depthBuffer = zBuffer;
		super.lights = lights;
		projectVertices();
		if (checkBounds ? !super.object.isBoundsVisible() : false)
			return;
		if (super.drawingMode == GOURAUD) {
			// per-vertex lighting for gouraud mode, stored as 16.16 fixed point
			for (int vt = 0; vt < super.object.vertexCount; vt++) {
				Vertex vertex = super.object.vertices[vt];
				lightBlue = 0;
				lightGreen = 0;
				lightRed = 0;
				for (int light = 0; light < super.lights.length; light++) {
					LightColor data = super.lights[light].shade(vertex,
							super.object);
					lightRed += data.red;
					lightGreen += data.green;
					lightBlue += data.blue;
				}

				// The upper clamp runs before the ambient floor, so an ambient level above the
				// vertex maximum wins.
				if (lightRed > vertex.maxRed)
					lightRed = vertex.maxRed;
				if (lightGreen > vertex.maxGreen)
					lightGreen = vertex.maxGreen;
				if (lightBlue > vertex.maxBlue)
					lightBlue = vertex.maxBlue;
				if (lightRed < super.object.ambientRed)
					lightRed = super.object.ambientRed;
				if (lightGreen < super.object.ambientGreen)
					lightGreen = super.object.ambientGreen;
				if (lightBlue < super.object.ambientBlue)
					lightBlue = super.object.ambientBlue;
				// Shifted to 16.16 so edges and spans can step them without losing the fraction.
				// For example a light level of 200 is stored as 13107200.
				vertex.red = lightRed << 16;
				vertex.green = lightGreen << 16;
				vertex.blue = lightBlue << 16;
			}

		}
		// The near and far limits carry the same World.depthResetCountdown offset that is added to
		// span depth.
		nearZ = Render.HITHER + World.depthResetCountdown;
		farZ = Render.maximumDistance + World.depthResetCountdown;
		if (Render.FOG) {
			fogStart = World.fogStart + World.depthResetCountdown;
			fogEnd = World.fogEnd + World.depthResetCountdown;
			// invFogRange uses the unshifted fog limits. The countdown offset cancels in fogEnd -
			// spanZ, so the blend depends only on distance into the fog.
			invFogRange = 1.0D / (World.fogEnd - World.fogStart);
			// Kept with its fraction. A fog range of 256 gives a fogScale of 1, and 512 gives 0.5.
			fogScale = 256D * invFogRange;
		}
		// Faces are drawn in array order, and where they overlap the depth buffer decides, not
		// sorting.
		for (int face = 0; face < super.object.faceCount; face++)
			if (!super.object.isBackFacing(super.object.faces[face])
					&& super.object.isOnScreen(super.object.faces[face]))
				drawFace(face);

	}

	/**
	 * Sets up and rasterizes one face: resets the row range, computes the face light in FLAT mode,
	 * binds the texture, loads the corners and their texture coordinates, fills the row buffers,
	 * then walks the spans for the current mode.
	 */
	void drawFace(int faceIndex) {
		// maxY 0 and minY at the screen height form an empty range for drawEdge to widen.
		super.maxY = 0;
		super.minY = Render.height;
		currentFace = super.object.faces[faceIndex];
		if (super.drawingMode == FLAT) {
			lightBlue = 0;
			lightGreen = 0;
			lightRed = 0;
			for (int light = 0; light < super.lights.length; light++) {
				LightColor data = super.lights[light].shade(
						currentFace, super.object);
				lightRed += data.red;
				lightGreen += data.green;
				lightBlue += data.blue;
			}

			// Same clamp order as per-vertex light: the face color caps each channel, then the
			// object ambient sets a floor. lightRed, lightGreen and lightBlue stay in fields, and
			// sampleTex multiplies each texel by them.
			if (lightRed > currentFace.red)
				lightRed = currentFace.red;
			if (lightGreen > currentFace.green)
				lightGreen = currentFace.green;
			if (lightBlue > currentFace.blue)
				lightBlue = currentFace.blue;
			if (lightRed < super.object.ambientRed)
				lightRed = super.object.ambientRed;
			if (lightGreen < super.object.ambientGreen)
				lightGreen = super.object.ambientGreen;
			if (lightBlue < super.object.ambientBlue)
				lightBlue = super.object.ambientBlue;
			// When each channel is below 256, flatColor packs the light as 0xRRGGBB, e.g. 255,
			// 128, 0 gives 0xFF8000. The fog paths later reuse this field as scratch space for a
			// sampled color.
			flatColor = (lightRed << 16) + (lightGreen << 8) + lightBlue;
		}
		// Must run after currentFace is set, since with useFaceTexture the face's own textureIndex
		// picks the texture.
		selectTexture();
		super.vertexA = super.object.vertices[currentFace.vertexA];
		super.vertexB = super.object.vertices[currentFace.vertexB];
		super.vertexC = super.object.vertices[currentFace.vertexC];
		super.isQuad = false;
		// A vertexD below Shape.NO_VERTEX marks a four-cornered face, read through the Quad
		// subtype.
		if (currentFace.vertexD < Shape.NO_VERTEX) {
			super.vertexD = super.object.vertices[((Quad) currentFace).vertexD];
			super.isQuad = true;
		}
		// Texture coordinates come from the vertices or from the face's fixed values and are
		// copied onto the vertices as texU and texV, where drawEdge reads them. Both branches
		// write all four corner slots.
		if (super.object.useVertexUVCoords) {
			super.vertexA.texU = super.vertexA.uvU;
			super.vertexB.texU = super.vertexB.uvU;
			super.vertexC.texU = super.vertexC.uvU;
			super.vertexD.texU = super.vertexD.uvU;
			super.vertexA.texV = super.vertexA.uvV;
			super.vertexB.texV = super.vertexB.uvV;
			super.vertexC.texV = super.vertexC.uvV;
			super.vertexD.texV = super.vertexD.uvV;
		} else {
			super.vertexA.texU = currentFace.u1Fixed;
			super.vertexB.texU = currentFace.u2Fixed;
			super.vertexC.texU = currentFace.u3Fixed;
			super.vertexD.texU = currentFace.u4Fixed;
			super.vertexA.texV = currentFace.v1Fixed;
			super.vertexB.texV = currentFace.v2Fixed;
			super.vertexC.texV = currentFace.v3Fixed;
			super.vertexD.texV = currentFace.v4Fixed;
		}
		// sortByY reorders the corner fields before the edges are built. The span pass that
		// follows covers only rows in [minY, maxY).
		sortByY(super.isQuad);
		if (super.isQuad)
			drawQuad(super.vertexA, super.vertexB, super.vertexC,
					super.vertexD);
		else
			drawTriangle(super.vertexA, super.vertexB, super.vertexC);
		// Values 3 and 4 share the same span setup. drawSpan then picks the sampler by the same
		// value.
		switch (super.drawingMode) {
		case NOSHADE:
			flatSpans();
			break;

		case FLAT:
			flatSpans();
			break;

		case GOURAUD:
			gouraudSpans();
			break;
		}
	}

	/**
	 * Walks each row in [minY, maxY) for per-vertex light: loads both ends, orders them left to
	 * right, clips at x = 0, turns end differences into per-pixel steps and hands the span to
	 * drawSpan.
	 */
	final void gouraudSpans() {
		for (int row = super.minY; row < super.maxY;) {
			// The buffers filled by drawEdge hold 16.16 fixed point x values, so >> 16 gives the pixel
			// column.
			spanStartX = super.leftBounds[row] >> 16;
			spanEndX = super.rightBounds[row] >> 16;
			spanZ = super.leftDepths[row];
			spanZEnd = super.rightDepths[row];
			spanRed = leftRed[row];
			spanGreen = leftGreen[row];
			spanBlue = leftBlue[row];
			int endRed = rightRed[row];
			int endGreen = rightGreen[row];
			int endBlue = rightBlue[row];
			auxU = leftAuxU[row];
			auxV = leftAuxV[row];
			auxUEnd = rightAuxU[row];
			auxVEnd = rightAuxV[row];
			spanUZ = leftUZ[row];
			spanUZEnd = rightUZ[row];
			spanVZ = leftVZ[row];
			spanVZEnd = rightVZ[row];
			spanInvZ = leftInvZ[row];
			spanInvZEnd = rightInvZ[row];
			// Edges may be stored either way round, and swapping every paired value keeps each
			// attribute tied to its own end.
			if (spanStartX > spanEndX) {
				int swap = spanEndX;
				spanEndX = spanStartX;
				spanStartX = swap;
				swap = endRed;
				endRed = spanRed;
				spanRed = swap;
				swap = endGreen;
				endGreen = spanGreen;
				spanGreen = swap;
				swap = endBlue;
				endBlue = spanBlue;
				spanBlue = swap;
				swap = spanUZEnd;
				spanUZEnd = spanUZ;
				spanUZ = swap;
				swap = spanVZEnd;
				spanVZEnd = spanVZ;
				spanVZ = swap;
				double swapZ = spanZ;
				spanZ = spanZEnd;
				spanZEnd = swapZ;
				swapFloat = auxU;
				auxU = auxUEnd;
				auxUEnd = swapFloat;
				swapFloat = auxV;
				auxV = auxVEnd;
				auxVEnd = swapFloat;
				swapFloat = spanInvZ;
				spanInvZ = spanInvZEnd;
				spanInvZEnd = swapFloat;
			}
			if (spanStartX < 0) {
				// clip the span at the left screen edge
				double factor = spanEndX / (double) (spanEndX - spanStartX);
				spanRed = endRed - (int) ((endRed - spanRed) * factor);
				spanGreen = endGreen - (int) ((endGreen - spanGreen) * factor);
				spanBlue = endBlue - (int) ((endBlue - spanBlue) * factor);
				double zDelta = (spanZEnd - spanZ) * factor;
				spanZ = spanZEnd - zDelta;
				double auxUDelta = (auxUEnd - auxU) * factor;
				auxU = auxUEnd - (float) auxUDelta;
				double auxVDelta = (auxVEnd - auxV) * factor;
				auxV = auxVEnd - (float) auxVDelta;
				double uzDelta = (spanUZEnd - spanUZ) * factor;
				spanUZ = spanUZEnd - (int) uzDelta;
				double vzDelta = (spanVZEnd - spanVZ) * factor;
				spanVZ = spanVZEnd - (int) vzDelta;
				spanStartX = 0;
				double invZDelta = (spanInvZEnd - spanInvZ) * factor;
				spanInvZ = spanInvZEnd - (float) invZDelta;
			}
			// Steps are taken from the clipped start, so per pixel they match the unclipped span.
			zStep = spanZEnd - spanZ;
			auxUStep = auxUEnd - auxU;
			auxVStep = auxVEnd - auxV;
			spanRedStep = endRed - spanRed;
			spanGreenStep = endGreen - spanGreen;
			spanBlueStep = endBlue - spanBlue;
			uzStep = spanUZEnd - spanUZ;
			vzStep = spanVZEnd - spanVZ;
			invZStep = spanInvZEnd - spanInvZ;
			// With equal ends the raw differences are left as the steps. drawSpan then gets len 0
			// and draws nothing.
			if (spanStartX != spanEndX) {
				int dist = spanEndX - spanStartX;
				zStep /= dist;
				spanRedStep /= dist;
				spanGreenStep /= dist;
				spanBlueStep /= dist;
				auxUStep /= dist;
				auxVStep /= dist;
				uzStep /= dist;
				vzStep /= dist;
				invZStep /= dist;
			}
			// The right end is clamped only after the steps are found, so slopes match the full
			// span and only the pixel count shrinks. For example start 300 and end 400 on a
			// 320-wide screen give len 19.
			if (spanEndX >= Render.width)
				spanEndX = Render.width - 1;
			// One before the first pixel, because the drawRun loops increment pixelOffset before
			// each write. A span therefore covers columns spanStartX up to spanEndX - 1.
			pixelOffset = row * Render.width + spanStartX - 1;
			// Depth is moved into the same offset space as nearZ, farZ, fogStart and fogEnd, which
			// all add World.depthResetCountdown. This happens only after zStep is taken, so the step is
			// unchanged.
			spanZ += World.depthResetCountdown;
			// Sixteen-pixel steps, used by drawSpan between perspective divides.
			uzStep16 = uzStep * 16;
			vzStep16 = vzStep * 16;
			invZStep16 = invZStep * 16.0F;
			drawSpan();
			row++;
		}

	}

	/**
	 * Same row walk as gouraudSpans for the unshaded and per-face modes, with no color stepping.
	 * Any light comes from the face-wide lightRed, lightGreen and lightBlue fields.
	 */
	final void flatSpans() {
		for (int rowIdx = super.minY; rowIdx < super.maxY;) {
			spanZ = super.leftDepths[rowIdx];
			spanZEnd = super.rightDepths[rowIdx];
			spanStartX = super.leftBounds[rowIdx] >> 16;
			spanEndX = super.rightBounds[rowIdx] >> 16;
			auxU = leftAuxU[rowIdx];
			auxV = leftAuxV[rowIdx];
			auxUEnd = rightAuxU[rowIdx];
			auxVEnd = rightAuxV[rowIdx];
			spanUZ = leftUZ[rowIdx];
			spanUZEnd = rightUZ[rowIdx];
			spanVZ = leftVZ[rowIdx];
			spanVZEnd = rightVZ[rowIdx];
			spanInvZ = leftInvZ[rowIdx];
			spanInvZEnd = rightInvZ[rowIdx];
			if (spanStartX > spanEndX) {
				int swap = spanEndX;
				spanEndX = spanStartX;
				spanStartX = swap;
				double swapZ = spanZ;
				spanZ = spanZEnd;
				spanZEnd = swapZ;
				swapFloat = auxU;
				auxU = auxUEnd;
				auxUEnd = swapFloat;
				swapFloat = auxV;
				auxV = auxVEnd;
				auxVEnd = swapFloat;
				swap = spanUZEnd;
				spanUZEnd = spanUZ;
				spanUZ = swap;
				swap = spanVZEnd;
				spanVZEnd = spanVZ;
				spanVZ = swap;
				swapFloat = spanInvZ;
				spanInvZ = spanInvZEnd;
				spanInvZEnd = swapFloat;
			}
			if (spanStartX < 0) {
				// Skipped when both ends are equal, which would make the factor's divisor zero.
				// The start still moves to 0.
				if (spanEndX != spanStartX) {
					// clip the span at the left screen edge
					double factor = spanEndX / (double) (spanEndX - spanStartX);
					double zDelta = (spanZEnd - spanZ) * factor;
					spanZ = spanZEnd - zDelta;
					double auxUDelta = (auxUEnd - auxU) * factor;
					auxU = auxUEnd - (float) auxUDelta;
					double auxVDelta = (auxVEnd - auxV) * factor;
					auxV = auxVEnd - (float) auxVDelta;
					double uzDelta = (spanUZEnd - spanUZ) * factor;
					spanUZ = spanUZEnd - (int) uzDelta;
					double vzDelta = (spanVZEnd - spanVZ) * factor;
					spanVZ = spanVZEnd - (int) vzDelta;
					double invZDelta = (spanInvZEnd - spanInvZ) * factor;
					spanInvZ = spanInvZEnd - (float) invZDelta;
				}
				spanStartX = 0;
			}
			zStep = spanZEnd - spanZ;
			auxUStep = auxUEnd - auxU;
			auxVStep = auxVEnd - auxV;
			uzStep = spanUZEnd - spanUZ;
			vzStep = spanVZEnd - spanVZ;
			invZStep = spanInvZEnd - spanInvZ;
			if (spanStartX != spanEndX) {
				int dist = spanEndX - spanStartX;
				zStep /= dist;
				auxUStep /= dist;
				auxVStep /= dist;
				uzStep /= dist;
				vzStep /= dist;
				invZStep /= dist;
			}
			uzStep16 = uzStep * 16;
			vzStep16 = vzStep * 16;
			invZStep16 = invZStep * 16.0F;
			if (spanEndX >= Render.width)
				spanEndX = Render.width - 1;
			pixelOffset = rowIdx * Render.width + spanStartX - 1;
			spanZ += World.depthResetCountdown;
			drawSpan();
			rowIdx++;
		}

	}

	/**
	 * Draws count pixels in per-face mode. A pixel is written only if it is nearer than the stored
	 * depth and the far limit. With fog on, pixels past fogEnd are dropped and pixels past
	 * fogStart are blended toward the fog color. With fog off, the near limit is tested too. Every
	 * interpolant advances on every pixel, drawn or not.
	 */
	final void drawRunFlat(int count) {
		if (Render.FOG) {
			for (; count-- > 0;) {
				if (spanZ > fogStart) {
					pixelOffset++;
					if (spanZ < fogEnd && spanZ < super.depthBuffer[pixelOffset]
							&& spanZ < farZ) {
						flatColor = sampleTex();
						// A negative sample leaves both buffers untouched.
						if (flatColor >= 0) {
							red = flatColor & RED_MASK;
							green = flatColor & GREEN_MASK;
							blue = flatColor & 0xff;
							// fogFactor runs from 0 at fogStart to 256 at fogEnd. With a fog range
							// of 256 and spanZ 64 short of fogEnd it is 256 - 64 = 192, so each
							// channel moves 192/256 of the way toward the fog color.
							fogFactor = (int) (256D - (fogEnd - spanZ)
									* fogScale);
							red += (Render.FOG_RED - red) * fogFactor >> 8;
							green += (Render.FOG_GREEN - green) * fogFactor >> 8;
							blue += (Render.FOG_BLUE - blue) * fogFactor >> 8;
							super.pixelBuffer[pixelOffset] = red & RED_MASK
									| green & GREEN_MASK | blue;
							super.depthBuffer[pixelOffset] = spanZ;
						}
					}
				} else {
					pixelOffset++;
					if (spanZ < super.depthBuffer[pixelOffset]
							&& spanZ < farZ) {
						pixel = sampleTex();
						if (pixel >= 0) {
							super.pixelBuffer[pixelOffset] = pixel;
							super.depthBuffer[pixelOffset] = spanZ;
						}
					}
				}
				// texU and texV advance by the per-pixel steps that drawSpan set for this run.
				texU += uStep;
				texV += vStep;
				spanZ += zStep;
				auxU += auxUStep;
				auxV += auxVStep;
			}

		} else {
			for (; count-- > 0;) {
				pixelOffset++;
				if (spanZ < super.depthBuffer[pixelOffset]
						&& spanZ > nearZ
						&& spanZ < farZ) {
					pixel = sampleTex();
					if (pixel >= 0) {
						super.pixelBuffer[pixelOffset] = pixel;
						super.depthBuffer[pixelOffset] = spanZ;
					}
				}
				texU += uStep;
				texV += vStep;
				spanZ += zStep;
				auxU += auxUStep;
				auxV += auxVStep;
			}

		}
	}

	/**
	 * Looks up the texel at texU, texV and scales each channel by the face light. The scaled
	 * channels are also left in the red, green and blue fields.
	 */
	int sampleTex() {
		// One texture repeat spans 2^20 coordinate units. Shifting by 20 minus the size exponent
		// leaves the texel index, the modulo wraps it, and the row is shifted by the width
		// exponent. For a 256-wide texture, texU 0x40000 gives column 0x40000 >> 12 = 64.
		texel = texels[(((texV >> texShiftV) % texHeight) << texRowShift)
				+ ((texU >> texShiftU) % texWidth)];
		red = ((texel & RED_MASK) >> 8) * lightRed;
		green = ((texel & GREEN_MASK) * lightGreen) >> 8;
		blue = ((texel & 0xff) * lightBlue) >> 8;
		return red & RED_MASK | green & GREEN_MASK | blue;
	}

	/**
	 * Like sampleTex, but multiplies by the interpolated 16.16 values spanRed, spanGreen and
	 * spanBlue. The red, green and blue fields it sets are read again by the fog path of
	 * drawRunGouraud.
	 */
	int sampleTexShaded() {
		texel = texels[(((texV >> texShiftV) % texHeight) << texRowShift)
				+ ((texU >> texShiftU) % texWidth)];
		red = (texel >> 16) * (spanRed >> 8);
		green = (((texel & GREEN_MASK) >> 8) * (spanGreen >> 16));
		blue = ((texel & 0xff) * (spanBlue >> 16)) >> 8;
		return red & RED_MASK | green & GREEN_MASK | blue;
	}

	/**
	 * Returns the texel with no light applied, for the unshaded mode.
	 */
	int sampleTexRaw() {
		return texels[(((texV >> texShiftV) % texHeight) << texRowShift)
				+ ((texU >> texShiftU) % texWidth)];
	}

	/**
	 * Binds the texture for currentFace: its pixel array plus shifts and sizes derived from its
	 * width and height exponents. For example a widthShift of 7 gives texWidth 128 and texShiftU
	 * 13.
	 */
	void selectTexture() {
		// When super.useFaceTexture is set the face picks its own texture. Otherwise the index given to
		// setTexture(int) is used.
		texels = super.useFaceTexture ? textures[currentFace.textureIndex].pixels
				: textures[textureIndex].pixels;
		textureBits = super.useFaceTexture ? textures[currentFace.textureIndex].widthShift
				: textures[textureIndex].widthShift;
		texShiftU = 20 - textureBits;
		texRowShift = textureBits;
		texWidth = 1 << textureBits;
		texMaskU = texWidth - 2;
		textureBits = super.useFaceTexture ? textures[currentFace.textureIndex].heightShift
				: textures[textureIndex].heightShift;
		texShiftV = 20 - textureBits;
		texHeight = 1 << textureBits;
		texMaskV = texHeight - 2;
	}

	/**
	 * Per-vertex counterpart of drawRunFlat, with the same depth, fog and advance rules. The three
	 * color values are also stepped once per pixel.
	 */
	final void drawRunGouraud(int count) {
		if (Render.FOG) {
			for (; count-- > 0;) {
				if (spanZ > fogStart) {
					pixelOffset++;
					if (spanZ < fogEnd && spanZ < super.depthBuffer[pixelOffset]
							&& spanZ < farZ) {
						red = sampleTexShaded();
						if (red >= 0) {
							fogFactor = (int) (256D - (fogEnd - spanZ)
									* fogScale);
							fogRed = red & RED_MASK;
							// green and blue here are the fields sampleTexShaded just set, so this
							// relies on that call coming first.
							fogGreen = green & GREEN_MASK;
							fogBlue = blue & 0xff;
							fogRed += (Render.FOG_RED - fogRed) * fogFactor >> 8;
							fogGreen += (Render.FOG_GREEN - fogGreen) * fogFactor >> 8;
							fogBlue += (Render.FOG_BLUE - fogBlue) * fogFactor >> 8;
							super.pixelBuffer[pixelOffset] = fogRed & RED_MASK
									| fogGreen & GREEN_MASK | fogBlue;
							super.depthBuffer[pixelOffset] = spanZ;
						}
					}
				} else {
					pixelOffset++;
					if (spanZ < super.depthBuffer[pixelOffset]
							&& spanZ < farZ) {
						pixel = sampleTexShaded();
						if (pixel >= 0) {
							super.pixelBuffer[pixelOffset] = pixel;
							super.depthBuffer[pixelOffset] = spanZ;
						}
					}
				}
				spanRed += spanRedStep;
				spanGreen += spanGreenStep;
				spanBlue += spanBlueStep;
				texU += uStep;
				texV += vStep;
				spanZ += zStep;
				auxU += auxUStep;
				auxV += auxVStep;
			}

		} else {
			for (; count-- > 0;) {
				pixelOffset++;
				if (spanZ < super.depthBuffer[pixelOffset]
						&& spanZ > nearZ
						&& spanZ < farZ) {
					pixel = sampleTexShaded();
					if (pixel >= 0) {
						super.pixelBuffer[pixelOffset] = pixel;
						super.depthBuffer[pixelOffset] = spanZ;
					}
				}
				texU += uStep;
				texV += vStep;
				spanZ += zStep;
				auxU += auxUStep;
				auxV += auxVStep;
				spanRed += spanRedStep;
				spanGreen += spanGreenStep;
				spanBlue += spanBlueStep;
			}

		}
	}

	/**
	 * Allocates Render's buffers and then the per-row arrays that only this renderer uses.
	 */
	final void init() {
		allocateBuffers();
		// Every per-row buffer holds one entry for each of the Render.height rows. Call this again if
		// Render.height changes.
		leftAuxV = new float[Render.height];
		rightAuxV = new float[Render.height];
		leftAuxU = new float[Render.height];
		rightAuxU = new float[Render.height];
		leftRed = new int[Render.height];
		rightRed = new int[Render.height];
		leftGreen = new int[Render.height];
		rightGreen = new int[Render.height];
		leftBlue = new int[Render.height];
		rightBlue = new int[Render.height];
		leftUZ = new int[Render.height];
		rightUZ = new int[Render.height];
		leftVZ = new int[Render.height];
		rightVZ = new int[Render.height];
		leftInvZ = new float[Render.height];
		rightInvZ = new float[Render.height];
	}

	/**
	 * Unshaded run loop: texels are written as sampled, apart from fog blending.
	 */
	final void drawRunRaw(int count) {
		if (Render.FOG) {
			for (; count-- > 0;) {
				if (spanZ > fogStart) {
					pixelOffset++;
					if (spanZ < fogEnd && spanZ < super.depthBuffer[pixelOffset]
							&& spanZ < farZ) {
						flatColor = sampleTexRaw();
						if (flatColor >= 0) {
							red = flatColor & RED_MASK;
							green = flatColor & GREEN_MASK;
							blue = flatColor & 0xff;
							fogFactor = (int) (256D - (fogEnd - spanZ)
									* fogScale);
							red += (Render.FOG_RED - red) * fogFactor >> 8;
							green += (Render.FOG_GREEN - green) * fogFactor >> 8;
							blue += (Render.FOG_BLUE - blue) * fogFactor >> 8;
							super.pixelBuffer[pixelOffset] = red & RED_MASK
									| green & GREEN_MASK | blue;
							super.depthBuffer[pixelOffset] = spanZ;
						}
					}
				} else {
					pixelOffset++;
					if (spanZ < super.depthBuffer[pixelOffset]
							&& spanZ < farZ) {
						pixel = sampleTexRaw();
						if (pixel >= 0) {
							super.pixelBuffer[pixelOffset] = pixel;
							super.depthBuffer[pixelOffset] = spanZ;
						}
					}
				}
				texU += uStep;
				texV += vStep;
				spanZ += zStep;
				auxU += auxUStep;
				auxV += auxVStep;
			}

		} else {
			for (; count-- > 0;) {
				pixelOffset++;
				if (spanZ < super.depthBuffer[pixelOffset]
						&& spanZ > nearZ
						&& spanZ < farZ) {
					pixel = sampleTexRaw();
					if (pixel >= 0) {
						super.pixelBuffer[pixelOffset] = pixel;
						super.depthBuffer[pixelOffset] = spanZ;
					}
				}
				texU += uStep;
				texV += vStep;
				spanZ += zStep;
				auxU += auxUStep;
				auxV += auxVStep;
			}

		}
	}

	/**
	 * The defaults describe a 256 by 256 texture until selectTexture replaces them for the first
	 * face. The mode starts as per-face light.
	 */
	public RenderTextured() {
		textureBits = 8;
		texShiftU = 16;
		texRowShift = 8;
		texShiftV = 8;
		texMaskU = 254;
		texMaskV = 254;
		texWidth = 256;
		texHeight = 256;
		super.drawingMode = FLAT;
	}

	// interpolates the edge attributes per scanline into the left or right span buffers
	final void drawEdge(Vertex vertexA, Vertex vertexB,
			boolean leftEdge) {
		edgeXA = vertexA.screenX;
		edgeXB = vertexB.screenX;
		edgeYA = vertexA.screenY;
		edgeYB = vertexB.screenY;
		edgeRedA = vertexA.red;
		edgeRedB = vertexB.red;
		edgeGreenA = vertexA.green;
		edgeGreenB = vertexB.green;
		edgeBlueA = vertexA.blue;
		edgeBlueB = vertexB.blue;
		float zA = vertexA.viewZ;
		float zB = vertexB.viewZ;
		// u/z, v/z and 1/z vary linearly across the screen. drawSpan divides by the interpolated
		// 1/z to get back u and v.
		float invZA = 1.0F / zA;
		float invZB = 1.0F / zB;
		edgeUZA = vertexA.texU * invZA;
		edgeVZA = vertexA.texV * invZA;
		edgeUZB = vertexB.texU * invZB;
		edgeVZB = vertexB.texV * invZB;
		// Covers rows whose pixel centres lie between the two ends: y 2.3 gives ceil(1.8) = 2 and
		// y 2.7 gives ceil(2.2) = 3. Equal start and end rows, as on a flat edge, add nothing.
		int scanStart = (int) Math.ceil(edgeYA - 0.5D);
		int scanEnd = (int) Math.ceil(edgeYB - 0.5D);
		if (scanStart == scanEnd)
			return;
		// The aux values come from the vertex normals scaled by auxScaleU and auxScaleV. The
		// stored value adds the scale once more.
		float auxUA = vertexA.normalX * auxScaleU;
		float auxUB = vertexB.normalX * auxScaleU;
		float auxVA = vertexA.normalY * auxScaleV;
		float auxVB = vertexB.normalY * auxScaleV;
		float xStepY = 0.0F;
		float zStepY = 0.0F;
		float redStepY = 0.0F;
		float greenStepY = 0.0F;
		float blueStepY = 0.0F;
		float uzStepY = 0.0F;
		float vzStepY = 0.0F;
		float auxUStepY = 0.0F;
		float auxVStepY = 0.0F;
		float invZStepY = 0.0F;
		// invHeight turns each end difference into a change per row of y.
		float invHeight = 1.0F / (edgeYB - edgeYA);
		xStepY = (edgeXB - edgeXA) * invHeight;
		zStepY = (zB - zA) * invHeight;
		redStepY = (edgeRedB - edgeRedA) * invHeight;
		greenStepY = (edgeGreenB - edgeGreenA) * invHeight;
		blueStepY = (edgeBlueB - edgeBlueA) * invHeight;
		uzStepY = (edgeUZB - edgeUZA) * invHeight;
		vzStepY = (edgeVZB - edgeVZA) * invHeight;
		auxUStepY = (auxUB - auxUA) * invHeight;
		auxVStepY = (auxVB - auxVA) * invHeight;
		invZStepY = (invZB - invZA) * invHeight;
		// subPixel is the gap from edgeYA to the first covered row centre, e.g. 2 - 1.8 = 0.2 for
		// y 2.3. Every start value is advanced by that fraction of a step.
		float subPixel = (float) (scanStart - (edgeYA - 0.5D));
		// An edge that starts above the screen is moved down by -scanStart rows, so row 0 gets the
		// value it would have had.
		if (scanStart < 0) {
			edgeXA -= scanStart * xStepY;
			zA -= scanStart * zStepY;
			edgeRedA -= (int) (scanStart * redStepY);
			edgeGreenA -= (int) (scanStart * greenStepY);
			edgeBlueA -= (int) (scanStart * blueStepY);
			auxUA -= scanStart * auxUStepY;
			auxVA -= scanStart * auxVStepY;
			edgeUZA -= scanStart * uzStepY;
			edgeVZA -= scanStart * vzStepY;
			invZA -= scanStart * invZStepY;
			scanStart = 0;
		}
		// x is kept as 16.16 fixed point, so an x of 12.5 becomes 819200.
		int rowX = (int) ((edgeXA + subPixel * xStepY) * 65536.0F);
		int rowRed = (int) (edgeRedA + subPixel * redStepY);
		int rowGreen = (int) (edgeGreenA + subPixel * greenStepY);
		int rowBlue = (int) (edgeBlueA + subPixel * blueStepY);
		float rowZ = zA + subPixel * zStepY;
		float rowAuxU = auxUA + subPixel * auxUStepY;
		float rowAuxV = auxVA + subPixel * auxVStepY;
		int rowUZ = (int) (edgeUZA + subPixel * uzStepY);
		int rowVZ = (int) (edgeVZA + subPixel * vzStepY);
		float rowInvZ = invZA + subPixel * invZStepY;
		// The row buffers hold Render.height entries (see init), so rows past that are dropped.
		if (scanEnd > Render.height)
			scanEnd = Render.height;
		// Each edge widens the row range [minY, maxY) that the span loops walk. drawFace resets it
		// to an empty range before the edges are built.
		if (edgeYA < super.minY)
			super.minY = scanStart;
		if (edgeYB > super.maxY)
			super.maxY = scanEnd;
		// u/z and v/z step by a truncated whole amount per row, so their fractional change per row
		// is dropped.
		int xStepFixed = (int) (xStepY * 65536.0F);
		int uzStepInt = (int) uzStepY;
		int vzStepInt = (int) vzStepY;
		if (leftEdge) {
			for (int i = scanStart; i < scanEnd;) {
				super.leftBounds[i] = rowX;
				super.leftDepths[i] = rowZ;
				leftAuxU[i] = rowAuxU + auxScaleU;
				leftAuxV[i] = rowAuxV + auxScaleV;
				leftRed[i] = rowRed;
				leftGreen[i] = rowGreen;
				leftBlue[i] = rowBlue;
				// Negative u/z and v/z are clamped to zero, so the texture coordinates for a row
				// start non-negative.
				leftUZ[i] = rowUZ < 0 ? 0 : rowUZ;
				leftVZ[i] = rowVZ < 0 ? 0 : rowVZ;
				leftInvZ[i] = rowInvZ;
				rowX += xStepFixed;
				rowZ += zStepY;
				rowRed = (int) (rowRed + redStepY);
				rowGreen = (int) (rowGreen + greenStepY);
				rowBlue = (int) (rowBlue + blueStepY);
				rowUZ += uzStepInt;
				rowVZ += vzStepInt;
				rowAuxU += auxUStepY;
				rowAuxV += auxVStepY;
				rowInvZ += invZStepY;
				i++;
			}

		} else {
			for (int i = scanStart; i < scanEnd;) {
				super.rightBounds[i] = rowX;
				super.rightDepths[i] = rowZ;
				rightAuxU[i] = rowAuxU + auxScaleU;
				rightAuxV[i] = rowAuxV + auxScaleV;
				rightRed[i] = rowRed;
				rightGreen[i] = rowGreen;
				rightBlue[i] = rowBlue;
				rightUZ[i] = rowUZ < 0 ? 0 : rowUZ;
				rightVZ[i] = rowVZ < 0 ? 0 : rowVZ;
				rightInvZ[i] = rowInvZ;
				rowX += xStepFixed;
				rowZ += zStepY;
				rowRed = (int) (rowRed + redStepY);
				rowGreen = (int) (rowGreen + greenStepY);
				rowBlue = (int) (rowBlue + blueStepY);
				rowUZ += uzStepInt;
				rowVZ += vzStepInt;
				rowAuxU += auxUStepY;
				rowAuxV += auxVStepY;
				rowInvZ += invZStepY;
				i++;
			}

		}
	}

	// perspective-correct texture coordinates, recomputed every 16 pixels
	void drawSpan() {
		// len pixels are drawn from spanStartX. With len 37 there are two 16-pixel runs and then a
		// run of 5. With len 32 the loop ends with nothing left.
		int len = spanEndX - spanStartX;
		// u and v at the run start are recovered as (u/z) divided by (1/z).
		invZ = 1.0F / spanInvZ;
		texU = (int) (spanUZ * invZ);
		texV = (int) (spanVZ * invZ);
		for (; len >= 16; len -= 16) {
			spanInvZ += invZStep16;
			spanUZ = (int) (spanUZ + uzStep16);
			spanVZ = (int) (spanVZ + vzStep16);
			prevU = texU;
			prevV = texV;
			invZ = 1.0F / spanInvZ;
			nextU = (int) (spanUZ * invZ);
			nextV = (int) (spanVZ * invZ);
			texU = prevU;
			texV = prevV;
			// Within a run, u and v step linearly between the two exact samples. >> 4 divides the
			// difference by 16, rounding toward negative infinity.
			uStep = nextU - prevU >> 4;
			vStep = nextV - prevV >> 4;
			runLength = 16;
			// The mode picks the run loop and, through it, the sampler. A mode outside these three
			// draws nothing.
			switch (super.drawingMode) {
			case NOSHADE:
				drawRunRaw(runLength);
				break;

			case FLAT:
				drawRunFlat(runLength);
				break;

			case GOURAUD:
				drawRunGouraud(runLength);
				break;
			}
		}

		if (len <= 0)
			return;
		// The tail uses the one-pixel steps times its length to reach the span end, then divides
		// the difference by len.
		spanInvZ += invZStep * len;
		spanUZ += uzStep * len;
		spanVZ += vzStep * len;
		prevU = texU;
		prevV = texV;
		invZ = 1.0F / spanInvZ;
		nextU = (int) (spanUZ * invZ);
		nextV = (int) (spanVZ * invZ);
		texU = prevU;
		texV = prevV;
		uStep = (nextU - prevU) / len;
		vStep = (nextV - prevV) / len;
		switch (super.drawingMode) {
		case NOSHADE:
			drawRunRaw(len);
			break;

		case FLAT:
			drawRunFlat(len);
			break;

		case GOURAUD:
			drawRunGouraud(len);
			break;
		}
	}

	/**
	 * The count is passed before it is incremented, and that slot is returned, so the first call
	 * passes and returns 0.
	 */
	public final int setTexture(Texture texture) {
		textures = appendTexture(texture, textures, textureCount++);
		return textureCount - 1;
	}

	/**
	 * Chooses the texture used for every face when useFaceTexture is off. It takes effect at the
	 * next selectTexture.
	 */
	public final void setTexture(int myTex) {
		textureIndex = myTex;
	}

	public final void wrapUV(boolean wrapUV) {
		super.wrapUv = wrapUV;
	}
}
