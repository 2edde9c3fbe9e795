package com.pelnerel.jazz3d3;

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
	static final int FLAT = 4;
	static final int GOURAUD = 16;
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
	 * Only the drawing mode is copied. The clone starts with its own one-slot texture array and a
	 * count of 0.
	 */
	public Render cloneRenderer() {
		Render clone = new RenderTextured();
		clone.setDrawingMode(super._15);
		return clone;
	}

	void _0(Object3d obj3d, int[] colors, double[] zBuffer,
			Light[] lights, boolean backfaceCull) {
		super._18 = obj3d;
		super._23 = colors;
		super._40 = zBuffer;
		super._12 = lights;
		_0();
		if (backfaceCull ? !super._18._0() : false)
			return;
		if (super._15 == 5) {
			// per-vertex lighting for gouraud mode, stored as 16.16 fixed point
			for (int vt = 0; vt < super._18._28; vt++) {
				Vertex vertex = super._18._59[vt];
				lightBlue = 0;
				lightGreen = 0;
				lightRed = 0;
				for (int light = 0; light < super._12.length; light++) {
					_2 data = super._12[light]._0(vertex,
							super._18);
					lightRed += data._5;
					lightGreen += data._4;
					lightBlue += data._0;
				}

				// Each light sum is capped by the vertex's value and floored at the object's
				// value, channel by channel.
				if (lightRed > vertex._2)
					lightRed = vertex._2;
				if (lightGreen > vertex._1)
					lightGreen = vertex._1;
				if (lightBlue > vertex._0)
					lightBlue = vertex._0;
				if (lightRed < super._18._2)
					lightRed = super._18._2;
				if (lightGreen < super._18._1)
					lightGreen = super._18._1;
				if (lightBlue < super._18._0)
					lightBlue = super._18._0;
				// These values are stored as 16.16 fixed point. sampleTexShaded shifts them back,
				// so a light of 256 leaves a texel unchanged.
				vertex._27 = lightRed << 16;
				vertex._26 = lightGreen << 16;
				vertex._25 = lightBlue << 16;
			}

		}
		// The near and far limits carry the same World._58 offset that is added to span depth.
		nearZ = Render._9 + World._58;
		farZ = Render._39 + World._58;
		if (Render._3) {
			fogStart = World._27 + World._58;
			fogEnd = World._24 + World._58;
			invFogRange = 1.0D / (World._24 - World._27);
			// The (int) cast truncates the scale. A fog range of 256 gives a fogScale of 1.
			fogScale = (int) (256D * invFogRange);
		}
		for (int face = 0; face < super._18._27; face++)
			if (!super._18._0(super._18._13[face])
					&& super._18._1(super._18._13[face]))
				renderFace(face);

	}

	void renderFace(int faceIndex) {
		super._37 = 0;
		super._38 = Render._8;
		currentFace = super._18._13[faceIndex];
		if (super._15 == 4) {
			lightBlue = 0;
			lightGreen = 0;
			lightRed = 0;
			for (int light = 0; light < super._12.length; light++) {
				_2 data = super._12[light]._0(
						currentFace, super._18);
				lightRed += data._5;
				lightGreen += data._4;
				lightBlue += data._0;
			}

			if (lightRed > currentFace._13)
				lightRed = currentFace._13;
			if (lightGreen > ((Shape) currentFace)._2)
				lightGreen = ((Shape) currentFace)._2;
			if (lightBlue > ((Shape) currentFace)._0)
				lightBlue = ((Shape) currentFace)._0;
			if (lightRed < super._18._2)
				lightRed = super._18._2;
			if (lightGreen < super._18._1)
				lightGreen = super._18._1;
			if (lightBlue < super._18._0)
				lightBlue = super._18._0;
			flatColor = (lightRed << 16) + (lightGreen << 8) + lightBlue;
		}
		selectTexture();
		super._31 = super._18._59[currentFace._33];
		super._32 = super._18._59[currentFace._34];
		super._33 = super._18._59[currentFace._35];
		super._20 = false;
		if (currentFace._36 < 20000000) {
			super._34 = super._18._59[((Quad) currentFace)._36];
			super._20 = true;
		}
		if (super._18._54) {
			super._31._20 = super._31._32;
			super._32._20 = super._32._32;
			super._33._20 = super._33._32;
			super._34._20 = super._34._32;
			super._31._23 = super._31._33;
			super._32._23 = super._32._33;
			super._33._23 = super._33._33;
			super._34._23 = super._34._33;
		} else {
			super._31._20 = currentFace._14;
			super._32._20 = currentFace._15;
			super._33._20 = currentFace._16;
			super._34._20 = currentFace._17;
			super._31._23 = currentFace._18;
			super._32._23 = currentFace._19;
			super._33._23 = currentFace._20;
			super._34._23 = currentFace._21;
		}
		_0(super._20);
		if (super._20)
			_0(super._31, super._32, super._33,
					super._34);
		else
			_0(super._31, super._32, super._33);
		// Values 3 and 4 share the same span setup. spanPos then picks the sampler by the same
		// value.
		switch (super._15) {
		case 3:
			flatSpans();
			break;

		case 4:
			flatSpans();
			break;

		case 5:
			gouraudSpans();
			break;
		}
	}

	final void gouraudSpans() {
		for (int row = super._38; row < super._37;) {
			// The buffers filled by _0 hold 16.16 fixed point x values, so >> 16 gives the pixel
			// column.
			spanStartX = super._11[row] >> 16;
			spanEndX = super._22[row] >> 16;
			spanZ = super._41[row];
			spanZEnd = super._42[row];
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
			// Edges can arrive in either order, so every paired value is swapped together to keep
			// the span running left to right.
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
				double ds = spanZ;
				spanZ = spanZEnd;
				spanZEnd = ds;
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
				double ds0 = (spanZEnd - spanZ) * factor;
				spanZ = spanZEnd - ds0;
				double ds1 = (auxUEnd - auxU) * factor;
				auxU = auxUEnd - (float) ds1;
				double ds2 = (auxVEnd - auxV) * factor;
				auxV = auxVEnd - (float) ds2;
				double d2 = (spanUZEnd - spanUZ) * factor;
				spanUZ = spanUZEnd - (int) d2;
				double d3 = (spanVZEnd - spanVZ) * factor;
				spanVZ = spanVZEnd - (int) d3;
				spanStartX = 0;
				double d4 = (spanInvZEnd - spanInvZ) * factor;
				spanInvZ = spanInvZEnd - (float) d4;
			}
			// The steps are taken after the left clip, so both they and dist use the clipped
			// start.
			zStep = spanZEnd - spanZ;
			auxUStep = auxUEnd - auxU;
			auxVStep = auxVEnd - auxV;
			spanRedStep = endRed - spanRed;
			spanGreenStep = endGreen - spanGreen;
			spanBlueStep = endBlue - spanBlue;
			uzStep = spanUZEnd - spanUZ;
			vzStep = spanVZEnd - spanVZ;
			invZStep = spanInvZEnd - spanInvZ;
			// With equal ends the raw differences are left as the steps. spanPos then gets len 0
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
			// The right edge is clamped only after the steps are divided, so the per-pixel slope
			// stays that of the unclipped span.
			if (spanEndX >= Render._35)
				spanEndX = Render._35 - 1;
			// Starts one pixel before the span because every span loop increments pixelOffset
			// before it writes.
			pixelOffset = row * Render._35 + spanStartX - 1;
			// Depth is moved into the same offset space as nearZ, farZ, fogStart and fogEnd, which
			// all add World._58. This happens only after zStep is taken, so the step is unchanged.
			spanZ += World._58;
			uzStep16 = uzStep * 16;
			vzStep16 = vzStep * 16;
			invZStep16 = invZStep * 16.0F;
			spanPos();
			row++;
		}

	}

	final void flatSpans() {
		for (int rowIdx = super._38; rowIdx < super._37;) {
			spanZ = super._41[rowIdx];
			spanZEnd = super._42[rowIdx];
			spanStartX = super._11[rowIdx] >> 16;
			spanEndX = super._22[rowIdx] >> 16;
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
				double ds = spanZ;
				spanZ = spanZEnd;
				spanZEnd = ds;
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
				// A zero-width span skips the interpolation, which would divide by zero, and only
				// has its start moved to 0.
				if (spanEndX != spanStartX) {
					// clip the span at the left screen edge
					double factor = spanEndX / (double) (spanEndX - spanStartX);
					double ds = (spanZEnd - spanZ) * factor;
					spanZ = spanZEnd - ds;
					double ds2 = (auxUEnd - auxU) * factor;
					auxU = auxUEnd - (float) ds2;
					double ds3 = (auxVEnd - auxV) * factor;
					auxV = auxVEnd - (float) ds3;
					double d4 = (spanUZEnd - spanUZ) * factor;
					spanUZ = spanUZEnd - (int) d4;
					double d5 = (spanVZEnd - spanVZ) * factor;
					spanVZ = spanVZEnd - (int) d5;
					double d6 = (spanInvZEnd - spanInvZ) * factor;
					spanInvZ = spanInvZEnd - (float) d6;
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
			if (spanEndX >= Render._35)
				spanEndX = Render._35 - 1;
			pixelOffset = rowIdx * Render._35 + spanStartX - 1;
			spanZ += World._58;
			spanPos();
			rowIdx++;
		}

	}

	final void flatSpansTex(int count) {
		if (Render._3) {
			for (; count-- > 0;) {
				if (spanZ > fogStart) {
					pixelOffset++;
					// With fog on, a pixel at or beyond fogEnd is never drawn, so both its colour
					// and its depth stay as they were.
					if (spanZ < fogEnd && spanZ < super._40[pixelOffset]
							&& spanZ < farZ) {
						flatColor = sampleTex();
						if (flatColor >= 0) {
							red = flatColor & 0xff0000;
							green = flatColor & 0xff00;
							blue = flatColor & 0xff;
							// fogFactor runs from 0 at fogStart to 256 at fogEnd when fogScale
							// equals 256 / (fog range). For example, with a range of 256 the scale
							// is 1, and a pixel 64 short of fogEnd gets a factor of 192.
							fogFactor = (int) (256D - (fogEnd - spanZ)
									* fogScale);
							// Moves each channel toward the matching Render static by
							// fogFactor/256. A factor of 256 gives that value outright.
							red += (Render._6 - red) * fogFactor >> 8;
							green += (Render._5 - green) * fogFactor >> 8;
							blue += (Render._4 - blue) * fogFactor >> 8;
							super._23[pixelOffset] = red & 0xff0000
									| green & 0xff00 | blue;
							super._40[pixelOffset] = spanZ;
						}
					}
				} else {
					pixelOffset++;
					if (spanZ < super._40[pixelOffset]
							&& spanZ < farZ) {
						pixel = sampleTex();
						if (pixel >= 0) {
							super._23[pixelOffset] = pixel;
							super._40[pixelOffset] = spanZ;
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
				if (spanZ < super._40[pixelOffset]
						&& spanZ > nearZ
						&& spanZ < farZ) {
					pixel = sampleTex();
					if (pixel >= 0) {
						super._23[pixelOffset] = pixel;
						super._40[pixelOffset] = spanZ;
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

	int sampleTex() {
		// The texture coordinates are scaled so that 2^20 covers one texture repeat whatever its
		// size: shifting by 20 - bits gives the texel column, % wraps it, and << texRowShift steps
		// whole rows. With 8 bits the shift is 12, so texU 0x80000 reads column 128 of 256.
		texel = texels[(((texV >> texShiftV) % texHeight) << texRowShift)
				+ ((texU >> texShiftU) % texWidth)];
		// Each channel is scaled by its light value over 256, so 256 keeps the texel unchanged.
		// With a red of 200 and lightRed 128, (200 << 8) * 128 is 0x640000, which gives red 100.
		red = ((texel & 0xff0000) >> 8) * lightRed;
		green = ((texel & 0xff00) * lightGreen) >> 8;
		blue = ((texel & 0xff) * lightBlue) >> 8;
		return red & 0xff0000 | green & 0xff00 | blue;
	}

	int sampleTexShaded() {
		texel = texels[(((texV >> texShiftV) % texHeight) << texRowShift)
				+ ((texU >> texShiftU) % texWidth)];
		// spanRed, spanGreen and spanBlue are 16.16 fixed point. The shifts line each product up
		// with its channel, so a light of 256 << 16 leaves the texel unchanged. With a green of
		// 200 and light 128, the result is 0x6400, which gives green 100.
		red = (texel >> 16) * (spanRed >> 8);
		green = (((texel & 0xff00) >> 8) * (spanGreen >> 16));
		blue = ((texel & 0xff) * (spanBlue >> 16)) >> 8;
		return red & 0xff0000 | green & 0xff00 | blue;
	}

	int sampleTexRaw() {
		return texels[(((texV >> texShiftV) % texHeight) << texRowShift)
				+ ((texU >> texShiftU) % texWidth)];
	}

	void selectTexture() {
		// When super._30 is set the face picks its own texture. Otherwise the index given to
		// setTexture(int) is used.
		texels = super._30 ? textures[currentFace._22]._8
				: textures[textureIndex]._8;
		textureBits = super._30 ? textures[currentFace._22]._4
				: textures[textureIndex]._4;
		// This shift pairs with the 20-bit coordinate scale used in the samplers. With 7 bits the
		// texture is 128 wide and the shift is 13.
		texShiftU = 20 - textureBits;
		texRowShift = textureBits;
		texWidth = 1 << textureBits;
		texMaskU = texWidth - 2;
		textureBits = super._30 ? textures[currentFace._22]._5
				: textures[textureIndex]._5;
		texShiftV = 20 - textureBits;
		texHeight = 1 << textureBits;
		texMaskV = texHeight - 2;
	}

	final void flatSpansGouraud(int count) {
		if (Render._3) {
			for (; count-- > 0;) {
				if (spanZ > fogStart) {
					pixelOffset++;
					if (spanZ < fogEnd && spanZ < super._40[pixelOffset]
							&& spanZ < farZ) {
						red = sampleTexShaded();
						if (red >= 0) {
							fogFactor = (int) (256D - (fogEnd - spanZ)
									* fogScale);
							fogRed = red & 0xff0000;
							// green and blue here are the fields that sampleTexShaded has just
							// written, not the colour it returned. Nothing may write those fields
							// between the call and these lines.
							fogGreen = green & 0xff00;
							fogBlue = blue & 0xff;
							fogRed += (Render._6 - fogRed) * fogFactor >> 8;
							fogGreen += (Render._5 - fogGreen) * fogFactor >> 8;
							fogBlue += (Render._4 - fogBlue) * fogFactor >> 8;
							super._23[pixelOffset] = fogRed & 0xff0000
									| fogGreen & 0xff00 | fogBlue;
							super._40[pixelOffset] = spanZ;
						}
					}
				} else {
					pixelOffset++;
					if (spanZ < super._40[pixelOffset]
							&& spanZ < farZ) {
						pixel = sampleTexShaded();
						if (pixel >= 0) {
							super._23[pixelOffset] = pixel;
							super._40[pixelOffset] = spanZ;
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
				if (spanZ < super._40[pixelOffset]
						&& spanZ > nearZ
						&& spanZ < farZ) {
					pixel = sampleTexShaded();
					if (pixel >= 0) {
						super._23[pixelOffset] = pixel;
						super._40[pixelOffset] = spanZ;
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

	final void _1() {
		_2();
		// Every per-row buffer holds one entry for each of the Render._8 rows. Call this again if
		// Render._8 changes.
		leftAuxV = new float[Render._8];
		rightAuxV = new float[Render._8];
		leftAuxU = new float[Render._8];
		rightAuxU = new float[Render._8];
		leftRed = new int[Render._8];
		rightRed = new int[Render._8];
		leftGreen = new int[Render._8];
		rightGreen = new int[Render._8];
		leftBlue = new int[Render._8];
		rightBlue = new int[Render._8];
		leftUZ = new int[Render._8];
		rightUZ = new int[Render._8];
		leftVZ = new int[Render._8];
		rightVZ = new int[Render._8];
		leftInvZ = new float[Render._8];
		rightInvZ = new float[Render._8];
	}

	final void flatSpansRaw(int count) {
		if (Render._3) {
			for (; count-- > 0;) {
				if (spanZ > fogStart) {
					pixelOffset++;
					if (spanZ < fogEnd && spanZ < super._40[pixelOffset]
							&& spanZ < farZ) {
						// The texel is used as stored. A texel with bit 31 set is negative and is
						// skipped below, leaving both the colour and the depth untouched.
						flatColor = sampleTexRaw();
						if (flatColor >= 0) {
							red = flatColor & 0xff0000;
							green = flatColor & 0xff00;
							blue = flatColor & 0xff;
							fogFactor = (int) (256D - (fogEnd - spanZ)
									* fogScale);
							red += (Render._6 - red) * fogFactor >> 8;
							green += (Render._5 - green) * fogFactor >> 8;
							blue += (Render._4 - blue) * fogFactor >> 8;
							super._23[pixelOffset] = red & 0xff0000
									| green & 0xff00 | blue;
							super._40[pixelOffset] = spanZ;
						}
					}
				} else {
					pixelOffset++;
					if (spanZ < super._40[pixelOffset]
							&& spanZ < farZ) {
						pixel = sampleTexRaw();
						if (pixel >= 0) {
							super._23[pixelOffset] = pixel;
							super._40[pixelOffset] = spanZ;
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
				if (spanZ < super._40[pixelOffset]
						&& spanZ > nearZ
						&& spanZ < farZ) {
					pixel = sampleTexRaw();
					if (pixel >= 0) {
						super._23[pixelOffset] = pixel;
						super._40[pixelOffset] = spanZ;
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
	 * The defaults match a 256 by 256 texture, and mode 4 is used until setDrawingMode changes it.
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
		super._15 = 4;
	}

	// interpolates the edge attributes per scanline into the left or right span buffers
	final void _0(Vertex vertexA, Vertex vertexB,
			boolean leftEdge) {
		edgeXA = vertexA._16;
		edgeXB = vertexB._16;
		edgeYA = vertexA._17;
		edgeYB = vertexB._17;
		edgeRedA = vertexA._27;
		edgeRedB = vertexB._27;
		edgeGreenA = vertexA._26;
		edgeGreenB = vertexB._26;
		edgeBlueA = vertexA._25;
		edgeBlueB = vertexB._25;
		float zA = vertexA._5;
		float zB = vertexB._5;
		// u/z, v/z and 1/z vary linearly across the screen. spanPos divides by the interpolated
		// 1/z to get back u and v.
		float invZA = 1.0F / zA;
		float invZB = 1.0F / zB;
		edgeUZA = vertexA._20 * invZA;
		edgeVZA = vertexA._23 * invZA;
		edgeUZB = vertexB._20 * invZB;
		edgeVZB = vertexB._23 * invZB;
		// A row is covered when its centre, y + 0.5, lies in [yA, yB). For yA = 2.3 and yB = 5.5
		// that gives rows 2 to 4.
		int scanStart = (int) Math.ceil(edgeYA - 0.5D);
		int scanEnd = (int) Math.ceil(edgeYB - 0.5D);
		// When no row centre is crossed nothing is stored, and the division by yB - yA is never
		// reached.
		if (scanStart == scanEnd)
			return;
		float auxUA = vertexA._10 * auxScaleU;
		float auxUB = vertexB._10 * auxScaleU;
		float auxVA = vertexA._11 * auxScaleV;
		float auxVB = vertexB._11 * auxScaleV;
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
		// subPixel is the distance from yA to the first row centre. For yA = 2.3 it is 0.2.
		float subPixel = (float) (scanStart - (edgeYA - 0.5D));
		// Rows above the screen are skipped by advancing every start value by -scanStart steps.
		// subPixel was taken before this, so it still applies.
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
		// x is stored as 16.16 fixed point. For example, 12.75 becomes 835584.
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
		// The row buffers hold Render._8 entries (see _1), so rows past that are dropped.
		if (scanEnd > Render._8)
			scanEnd = Render._8;
		// Each edge widens the row range [_38, _37) that the span loops walk. renderFace resets it
		// to an empty range before the edges are built.
		if (edgeYA < super._38)
			super._38 = scanStart;
		if (edgeYB > super._37)
			super._37 = scanEnd;
		int xStepFixed = (int) (xStepY * 65536.0F);
		int uzStepInt = (int) uzStepY;
		int vzStepInt = (int) vzStepY;
		if (leftEdge) {
			for (int i = scanStart; i < scanEnd;) {
				super._11[i] = rowX;
				super._41[i] = rowZ;
				leftAuxU[i] = rowAuxU + auxScaleU;
				leftAuxV[i] = rowAuxV + auxScaleV;
				leftRed[i] = rowRed;
				leftGreen[i] = rowGreen;
				leftBlue[i] = rowBlue;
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
				super._22[i] = rowX;
				super._42[i] = rowZ;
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
	void spanPos() {
		// The span covers spanStartX up to but not including spanEndX.
		int len = spanEndX - spanStartX;
		invZ = 1.0F / spanInvZ;
		texU = (int) (spanUZ * invZ);
		texV = (int) (spanVZ * invZ);
		// Texture coordinates are divided by z exactly at the end of each 16-pixel run. Inside a
		// run they step linearly.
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
			// >> 4 divides by the 16-pixel run. Going from prevU 1000 to nextU 1320 gives a uStep
			// of 20.
			uStep = nextU - prevU >> 4;
			vStep = nextV - prevV >> 4;
			runLength = 16;
			switch (super._15) {
			case 3:
				flatSpansRaw(runLength);
				break;

			case 4:
				flatSpansTex(runLength);
				break;

			case 5:
				flatSpansGouraud(runLength);
				break;
			}
		}

		if (len <= 0)
			return;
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
		// The last partial run divides by its own length instead of by 16.
		uStep = (nextU - prevU) / len;
		vStep = (nextV - prevV) / len;
		switch (super._15) {
		case 3:
			flatSpansRaw(len);
			break;

		case 4:
			flatSpansTex(len);
			break;

		case 5:
			flatSpansGouraud(len);
			break;
		}
	}

	/**
	 * The count is passed before it is incremented and returned after, so the first call passes 0
	 * and returns 1.
	 */
	public final int setTexture(Texture texture) {
		textures = _0(texture, textures, textureCount++);
		return textureCount;
	}

	public final void setTexture(int myTex) {
		textureIndex = myTex;
	}

	public final void wrapUV(boolean wrapUV) {
		super._36 = wrapUV;
	}
}
