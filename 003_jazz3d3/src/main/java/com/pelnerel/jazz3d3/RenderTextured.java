/*
 * Rasterises the visible faces of one 3D object into a shared pixel array and depth buffer,
 * sampling a texture per pixel and, depending on the drawing mode, scaling it by flat per-face or
 * Gouraud per-vertex lighting and fading it toward a fog colour. drawObject stores the buffers and
 * lights, lights the vertices in Gouraud mode and copies the depth and fog limits, then calls
 * drawFace for each face that is front-facing and on screen. drawFace lights the face in flat
 * mode, picks the texture and sets up the edges; setupEdge fills per-row left and right arrays
 * with x, depth, colour and texture coordinates, and a span loop walks each row between them. The
 * per-row arrays come from allocateBuffers and are indexed by screen row, and most per-pixel
 * values pass between the span loops and the texel methods through shared fields.
 */
package com.pelnerel.jazz3d3;

public class RenderTextured extends Render {
	/**
	 * Drawing-mode values tested in drawFace: 4 scales the texture by one light level per face, 5
	 * by levels interpolated from the vertices; mode 3 there draws the texture unlit.
	 */
	static final int FLAT = 4;
	static final int GOURAUD = 5;

	/**
	 * Screen endpoints of the edge setupEdge is tracing; x0 is moved forward when the edge is
	 * clipped at the top.
	 */
	float x0;
	float x1;
	float y0;
	float y1;
	/**
	 * Edge end colours copied from the vertices, which drawObject stores shifted left by 16 bits.
	 */
	int redStart;
	int redEnd;
	int greenStart;
	int greenEnd;
	int blueStart;
	int blueEnd;
	/**
	 * Per-pixel steps added to leftU and leftV along a span.
	 */
	float gradU;
	float gradV;
	float texU0;
	float texU1;
	float texV0;
	float texV1;
	float leftU;
	float rightU;
	float leftV;
	float rightV;
	
	int spare4;
	int spare5;
	
	/**
	 * Per-row edge values indexed by screen y, written by setupEdge and read by the span loops;
	 * allocateBuffers sizes them to Render.height.
	 */
	int[] leftReds;
	int[] rightReds;
	int[] leftGreens;
	int[] rightGreens;
	int[] leftBlues;
	int[] rightBlues;
	float[] leftUs;
	float[] rightUs;
	float[] leftVs;
	float[] rightVs;
	int[] leftTexUs;
	int[] leftTexVs;
	int[] rightTexUs;
	int[] rightTexVs;
	
	int spare8;
	
	float swapTemp;
	/**
	 * Current fixed-point texture coordinates, stepped per pixel by the span loops and read by the
	 * texel methods.
	 */
	int texU;
	int texV;
	
	/**
	 * Gouraud light at the current pixel, kept with 16 fractional bits as stored in the vertices.
	 */
	int currentRed;
	int green;
	int blue;
	
	Shape currentFace;
	/**
	 * Scratch channel results of the texel methods, also read by the fog blending.
	 */
	int greenChannel;
	int blueChannel;
	/**
	 * Starts with one slot; setTexture(Texture) grows it through appendTexture.
	 */
	Texture[] textures = new Texture[1];
	
	/**
	 * Texture lookup parameters for 256 by 256 texels; selectTexture overwrites them before each
	 * face is drawn.
	 */
	int shiftBits = 8;
	int uShift = 16;
	int rowShift = 8;
	int vShift = 8;
	int textureIndex;
	int spare29;
	int uMask = 254;
	int vMask = 254;
	
	int texWidth = 256;
	int texHeight = 256;
	int[] texels;
	
	/**
	 * Multipliers for the vertices' rawU and rawV in setupEdge; each stored row value also gets
	 * one of them added.
	 */
	int texScaleU;
	int texScaleV;
	/**
	 * Packed flat light from drawFace; the fog loops reuse it as scratch for the sampled colour.
	 */
	int flatColour;
	/**
	 * Copied from Render each drawObject; outside the fog branch a pixel is drawn only with depth
	 * strictly between minDepth and maxDepth.
	 */
	double minDepth;
	double maxDepth;
	double nearZ;
	double farZ;
	double invDepthRange;
	double depthFadeScale;
	
	/**
	 * Summed light per channel after clamping; flatTexel uses them as multipliers out of 256.
	 */
	int redSum;
	int greenSum;
	int blueSum;

	/**
	 * The first texture added gets index 0; the returned index is what setTexture(int) takes to
	 * choose the texture used when faces do not carry their own.
	 */
	public final int setTexture(Texture texture) {
		// The count before the increment is passed to appendTexture, and that slot is returned.
		this.textures = appendTexture(texture, this.textures, this.textureCount++);
		return this.textureCount - 1;
	}

	public final void setTexture(int value) {
		// Read by selectTexture whenever useFaceTexture is false.
		this.textureIndex = value;
	}

	public final void wrapUV(boolean wrap) {
		this.wrapUv = wrap;
	}

	/**
	 * Index into pixels and zBuffer; each span sets it one before its first pixel so the
	 * pre-increment in the depth test lands on startX.
	 */
	int pixelIndex;
	
	/**
	 * Only the drawing mode carries over; the new renderer starts with its own single-slot texture
	 * array and no textures added.
	 */
	public Render cloneRenderer() {
		Render r = new RenderTextured();
		r.setDrawingMode(this.drawingMode);
		return r;
	}
	
	void drawObject(Object3d object, int[] pixels, float[] zBuffer, Light[] lights, boolean tileHint) {
		this.object3d = object;
		this.pixels = pixels;
		this.zBuffer = zBuffer;
		this.lights = lights;
		prepareFrame();
		// With tileHint set, an object that reports itself not visible is skipped after
		// prepareFrame has run.
		if (tileHint && !this.object3d.isVisible()) {
			return;
		}
		if (this.drawingMode == 5) {
			// Gouraud shaded: light every vertex
			for (int i = 0; i < this.object3d.vertexCount; i++) {
				Vertex v = this.object3d.vertices[i];
				this.blueSum = 0;
				this.greenSum = 0;
				this.redSum = 0;
				for (int j = 0; j < this.lights.length; j++) {
					LightValue l = this.lights[j].shade(v, this.object3d);
					this.redSum += l.red;
					this.greenSum += l.green;
					this.blueSum += l.blue;
				}

				if (this.redSum > v.maxRed) {
					this.redSum = v.maxRed;
				}
				if (this.greenSum > v.maxGreen) {
					this.greenSum = v.maxGreen;
				}
				if (this.blueSum > v.maxBlue) {
					this.blueSum = v.maxBlue;
				}
				if (this.redSum < this.object3d.minRed) {
					this.redSum = this.object3d.minRed;
				}
				if (this.greenSum < this.object3d.minGreen) {
					this.greenSum = this.object3d.minGreen;
				}
				if (this.blueSum < this.object3d.minBlue) {
					this.blueSum = this.object3d.minBlue;
				}

				// The shift by 16 gives the per-row and per-pixel interpolation 16 fractional bits
				// in plain ints; 255 is stored as 16711680.
				v.red = this.redSum << 16;
				v.green = this.greenSum << 16;
				v.blue = this.blueSum << 16;
			}
		}
		
		this.minDepth = Render.minDepth;
		this.maxDepth = Render.maxDepth;
		// The fog range is refreshed only when depthTest is on, which is also the only case in
		// which the span loops read it.
		if (Render.depthTest) {
			this.nearZ = World.nearZ;
			this.farZ = World.farZ;
			this.invDepthRange = 1.0 / (World.farZ - World.nearZ);
			this.depthFadeScale = 256.0 * this.invDepthRange;
		}
		
		// Back faces and faces off screen are skipped before any edge setup is done.
		for (int i = 0; i < this.object3d.faceCount; i++) {
			if (this.object3d.isBackFace(this.object3d.faces[i])) {
				continue;
			}
			if (!this.object3d.isOnScreen(this.object3d.faces[i])) {
				continue;
			}
			drawFace(i);
		}
	}

	int textureCount;
	
	
	void drawFace(int face) {
		// reset edges
		this.spanEnd = 0;
		this.spanStart = Render.height;
		this.currentFace = this.object3d.faces[face];
		if (this.drawingMode == 4) {
			// Flat shaded
			this.blueSum = 0;
			this.greenSum = 0;
			this.redSum = 0;
			for (int j = 0; j < this.lights.length; j++) {
				LightValue l = this.lights[j].shade(this.currentFace, this.object3d);
				this.redSum += l.red;
				this.greenSum += l.green;
				this.blueSum += l.blue;
			}
			if (this.redSum > this.currentFace.maxRed) {
				this.redSum = this.currentFace.maxRed;
			}
			if (this.greenSum > this.currentFace.maxGreen) {
				this.greenSum = this.currentFace.maxGreen;
			}
			if (this.blueSum > this.currentFace.maxBlue) {
				this.blueSum = this.currentFace.maxBlue;
			}
			if (this.redSum < this.object3d.minRed) {
				this.redSum = this.object3d.minRed;
			}
			if (this.greenSum < this.object3d.minGreen) {
				this.greenSum = this.object3d.minGreen;
			}
			if (this.blueSum < this.object3d.minBlue) {
				this.blueSum = this.object3d.minBlue;
			}
			this.flatColour = (this.redSum << 16) + (this.greenSum << 8) + this.blueSum;
		}
		
		// Needs currentFace already set, since the face's own texture index may be used.
		selectTexture();
		
		this.vertex0 = this.object3d.vertices[this.currentFace.vertex0Index];
		this.vertex1 = this.object3d.vertices[this.currentFace.vertex1Index];
		this.vertex2 = this.object3d.vertices[this.currentFace.vertex2Index];
		this.hasQuad = false;
		// Only a fourth index below 20000000 makes the face a quad.
		if (this.currentFace.vertex3Index < 20000000) {
			this.vertex3 = this.object3d.vertices[this.currentFace.vertex3Index];
			this.hasQuad = true;
		}
		
		// Texture coordinates come from each vertex's stored pair when the object has per-vertex
		// coordinates, otherwise from the face; all four vertex slots are written.
		if (this.object3d.hasVertexUV) {
			this.vertex0.texU = this.vertex0.origU;
			this.vertex1.texU = this.vertex1.origU;
			this.vertex2.texU = this.vertex2.origU;
			this.vertex3.texU = this.vertex3.origU;
			this.vertex0.texV = this.vertex0.origV;
			this.vertex1.texV = this.vertex1.origV;
			this.vertex2.texV = this.vertex2.origV;
			this.vertex3.texV = this.vertex3.origV;
		} else {
			this.vertex0.texU = this.currentFace.u0;
			this.vertex1.texU = this.currentFace.u1;
			this.vertex2.texU = this.currentFace.u2;
			this.vertex3.texU = this.currentFace.u3;
			this.vertex0.texV = this.currentFace.v0;
			this.vertex1.texV = this.currentFace.v1;
			this.vertex2.texV = this.currentFace.v2;
			this.vertex3.texV = this.currentFace.v3;
		}
		
		// Edges are set up before the span loop, which reads only rows from spanStart up to
		// spanEnd.
		beginFace(this.hasQuad);
		if (this.hasQuad) {
			traceEdges(this.vertex0, this.vertex1, this.vertex2, this.vertex3);
		} else {
			traceEdges(this.vertex0, this.vertex1, this.vertex2);
		}
		
		// Any other mode sets up the edges but draws no pixels.
		switch (this.drawingMode) {
		case 4:{
			drawFlatShaded();
			return;
		}
		case 5:{
			drawGouraudShaded();
			return;
		}
		case 3:{
			drawTextured();
			return;
		}
		}
	}
	
	/**
	 * Fills each row of the face with the texture scaled by the face's light level from redSum,
	 * greenSum and blueSum.
	 */
	final void drawFlatShaded() {
		for (int y = this.spanStart; y < this.spanEnd; y++) {
			float depth = this.leftDepths[y];
			float rightDepth = this.rightDepths[y];
			// Edge x values are 16.16 fixed point; the shift keeps the whole pixel column.
			int startX = this.leftXs[y] >> 16;
			int endX = this.rightXs[y] >> 16;
			this.leftU = this.leftUs[y];
			this.leftV = this.leftVs[y];
			this.rightU = this.rightUs[y];
			this.rightV = this.rightVs[y];
			this.texU = this.leftTexUs[y];
			int rightTexU = this.rightTexUs[y];
			this.texV = this.leftTexVs[y];
			int rightTexV = this.rightTexVs[y];
			// The two edges can cross, so every paired value is swapped to keep the loop running
			// left to right.
			if (startX > endX) {
				int tmp = endX;
				endX = startX;
				startX = tmp;
				float depthTmp = depth;
				depth = rightDepth;
				rightDepth = depthTmp;
				this.swapTemp = this.leftU;
				this.leftU = this.rightU;
				this.rightU = this.swapTemp;
				this.swapTemp = this.leftV;
				this.leftV = this.rightV;
				this.rightV = this.swapTemp;
				int texTmp = rightTexU;
				rightTexU = this.texU;
				this.texU = texTmp;
				texTmp = rightTexV;
				rightTexV = this.texV;
				this.texV = texTmp;
			}
			if (startX < 0) {
				// clip the span at the left of the screen
				float clip;
				// clip is the share of the span that lies on screen: startX -10 and endX 30 give
				// 30 / 40 = 0.75, and each value becomes right minus 0.75 of the difference, its
				// value at x 0.
				if (endX != startX) {
					clip = (float) endX / (endX - startX);
				} else {
					clip = 1.0F;
				}
				depth = rightDepth - (rightDepth - depth) * clip;
				float du = (this.rightU - this.leftU) * clip;
				this.leftU = this.rightU - du;
				float dv = (this.rightV - this.leftV) * clip;
				this.leftV = this.rightV - dv;
				startX = 0;
				this.texU = rightTexU - (int) ((rightTexU - this.texU) * clip);
				this.texV = rightTexV - (int) ((rightTexV - this.texV) * clip);
			}
			// Steps are the full difference when the span is a single column, where the loop runs
			// zero times; texture steps are truncated by integer division.
			float depthStep = rightDepth - depth;
			this.gradU = this.rightU - this.leftU;
			this.gradV = this.rightV - this.leftV;
			int texUStep = rightTexU - this.texU;
			int texVStep = rightTexV - this.texV;
			if (startX != endX) {
				int span = endX - startX;
				depthStep /= (float) span;
				this.gradU /= (float) span;
				this.gradV /= (float) span;
				texUStep /= span;
				texVStep /= span;
			}
			// The loop excludes endX, so clamping it to width - 1 keeps pixelIndex inside the row.
			if (endX >= Render.width) {
				endX = Render.width - 1;
			}
			this.pixelIndex = (y * Render.width) + startX - 1;
			// A smaller depth is nearer; a pixel is drawn only where it beats the z-buffer, and a
			// negative texel result leaves both buffers unchanged.
			if (!Render.depthTest) {
				for (int x = startX; x < endX; x++) {
					if (depth < this.zBuffer[++this.pixelIndex] && depth > this.minDepth && depth < this.maxDepth) {
						int colour = flatTexel();
						if (colour >= 0) {
							this.pixels[this.pixelIndex] = colour;
							this.zBuffer[this.pixelIndex] = depth;
						}
					}
					depth += depthStep;
					this.leftU += this.gradU;
					this.leftV += this.gradV;
					this.texU += texUStep;
					this.texV += texVStep;
				}
			} else {
				for (int x = startX; x < endX; x++) {
					// Both branches advance pixelIndex exactly once per pixel through the
					// pre-increment in their first test, keeping it aligned with x; the fog branch
					// checks farZ and maxDepth instead of minDepth.
					if (depth > this.nearZ) {
						// fade towards the fog colour with depth
						if (depth < this.zBuffer[++this.pixelIndex] && depth < this.farZ && depth < this.maxDepth) {
							this.flatColour = flatTexel();
							if (this.flatColour >= 0) {
								this.redChannel = this.flatColour & 0xff0000;
								this.greenChannel = this.flatColour & 0xff00;
								this.blueChannel = this.flatColour & 0xff;
								// fade grows from near to far. With nearZ 0 and farZ 100,
								// depthFadeScale is 2.56, so depth 50 gives 256 - 128 = 128, and
								// depth at nearZ gives 0.
								int fade = (int) (256.0 - (this.farZ - depth) * this.depthFadeScale);
								// Each channel moves toward fog by fade / 256 with its bits still
								// in place: fade 128, red 0x200000 and fogRed 0x800000 give
								// 0x200000 + 0x300000 = 0x500000.
								this.redChannel += (Render.fogRed - (this.redChannel & 0xff0000)) * fade >> 8;
								this.greenChannel += (Render.fogGreen - (this.greenChannel & 0xff00)) * fade >> 8;
								this.blueChannel += (Render.fogBlue - (this.blueChannel & 0xff)) * fade >> 8;
								this.pixels[this.pixelIndex] = this.redChannel & 0xff0000 | this.greenChannel & 0xff00 | this.blueChannel;
								this.zBuffer[this.pixelIndex] = depth;
							}
						}
					} else if (depth < this.zBuffer[++this.pixelIndex] && depth > this.minDepth && depth < this.maxDepth) {
						int colour = flatTexel();
						if (colour >= 0) {
							this.pixels[this.pixelIndex] = colour;
							this.zBuffer[this.pixelIndex] = depth;
						}
					}
					depth += depthStep;
					this.leftU += this.gradU;
					this.leftV += this.gradV;
					this.texU += texUStep;
					this.texV += texVStep;
				}
			}
		}
	}
	
	/**
	 * Like drawFlatShaded, but also steps a light level per pixel between the two edges and
	 * samples through gouraudTexel.
	 */
	final void drawGouraudShaded() {
		for (int y = this.spanStart; y < this.spanEnd; y++) {
			int startX = this.leftXs[y] >> 16;
			int endX = this.rightXs[y] >> 16;
			float depth = this.leftDepths[y];
			float rightDepth = this.rightDepths[y];
			this.currentRed = this.leftReds[y];
			this.green = this.leftGreens[y];
			this.blue = this.leftBlues[y];
			int rightRed = this.rightReds[y];
			int rightGreen = this.rightGreens[y];
			int rightBlue = this.rightBlues[y];
			this.leftU = this.leftUs[y];
			this.leftV = this.leftVs[y];
			this.rightU = this.rightUs[y];
			this.rightV = this.rightVs[y];
			this.texU = this.leftTexUs[y];
			int rightTexU = this.rightTexUs[y];
			this.texV = this.leftTexVs[y];
			int rightTexV = this.rightTexVs[y];
			if (startX > endX) {
				int tmp = endX;
				endX = startX;
				startX = tmp;
				tmp = rightRed;
				rightRed = this.currentRed;
				this.currentRed = tmp;
				tmp = rightGreen;
				rightGreen = this.green;
				this.green = tmp;
				tmp = rightBlue;
				rightBlue = this.blue;
				this.blue = tmp;
				tmp = rightTexU;
				rightTexU = this.texU;
				this.texU = tmp;
				tmp = rightTexV;
				rightTexV = this.texV;
				this.texV = tmp;
				float depthTmp = depth;
				depth = rightDepth;
				rightDepth = depthTmp;
				this.swapTemp = this.leftU;
				this.leftU = this.rightU;
				this.rightU = this.swapTemp;
				this.swapTemp = this.leftV;
				this.leftV = this.rightV;
				this.rightV = this.swapTemp;
			}
			if (startX < 0) {
				// clip the span at the left of the screen
				float clip = (float) endX / (endX - startX);
				this.currentRed = rightRed - (int) ((rightRed - this.currentRed) * clip);
				this.green = rightGreen - (int) ((rightGreen - this.green) * clip);
				this.blue = rightBlue - (int) ((rightBlue - this.blue) * clip);
				depth = rightDepth - (rightDepth - depth) * clip;
				float du = (this.rightU - this.leftU) * clip;
				this.leftU = this.rightU - du;
				float dv = (this.rightV - this.leftV) * clip;
				this.leftV = this.rightV - dv;
				this.texU = rightTexU - (int) ((rightTexU - this.texU) * clip);
				this.texV = rightTexV - (int) ((rightTexV - this.texV) * clip);
				startX = 0;
			}
			float depthStep = rightDepth - depth;
			this.gradU = this.rightU - this.leftU;
			this.gradV = this.rightV - this.leftV;
			// Light steps keep 16 fractional bits, so integer division loses little: 0 to 255 <<
			// 16 across 100 pixels steps by 167116.
			int redStep = rightRed - this.currentRed;
			int greenStep = rightGreen - this.green;
			int blueStep = rightBlue - this.blue;
			int texUStep = rightTexU - this.texU;
			int texVStep = rightTexV - this.texV;
			if (startX != endX) {
				//
				// calculate stepping
				//
				int span = endX - startX;
				depthStep /= (float) span;
				redStep /= span;
				greenStep /= span;
				blueStep /= span;
				this.gradU /= (float) span;
				this.gradV /= (float) span;
				texUStep /= span;
				texVStep /= span;
			}
			if (endX >= Render.width) {
				endX = Render.width - 1;
			}
			this.pixelIndex = (y * Render.width) + startX - 1;
			if (!Render.depthTest) {
				for (int x = startX; x < endX; x++) {
					if (depth < this.zBuffer[++this.pixelIndex] && depth > this.minDepth && depth < this.maxDepth) {
						int colour = gouraudTexel();
						if (colour >= 0) {
							this.pixels[this.pixelIndex] = colour;
							this.zBuffer[this.pixelIndex] = depth;
						}
					}
					this.currentRed += redStep;
					this.green += greenStep;
					this.blue += blueStep;
					depth += depthStep;
					this.leftU += this.gradU;
					this.leftV += this.gradV;
					this.texU += texUStep;
					this.texV += texVStep;
				}
			} else {
				for (int x = startX; x < endX; x++) {
					if (depth > this.nearZ) {
						// fade towards the fog colour with depth
						if (depth < this.zBuffer[++this.pixelIndex] && depth < this.farZ && depth < this.maxDepth) {
							// gouraudTexel returns the packed colour and leaves the green and blue
							// products in their fields; red is taken from the packed result and
							// the other two from those fields.
							this.redChannel = gouraudTexel();
							if (this.redChannel >= 0) {
								int fade = (int) (256.0 - (this.farZ - depth) * this.depthFadeScale);
								int r = this.redChannel & 0xff0000;
								int g = this.greenChannel & 0xff00;
								int b = this.blueChannel & 0xff;
								// The faded channels are local and go straight into the pixel.
								int fadedRed = r + ((Render.fogRed - r) * fade >> 8);
								int fadedGreen = g + ((Render.fogGreen - g) * fade >> 8);
								int fadedBlue = b + ((Render.fogBlue - b) * fade >> 8);
								this.pixels[this.pixelIndex] = fadedRed & 0xff0000 | fadedGreen & 0xff00 | fadedBlue;
								this.zBuffer[this.pixelIndex] = depth;
							}
						}
					} else if (depth < this.zBuffer[++this.pixelIndex] && depth > this.minDepth && depth < this.maxDepth) {
						int colour = gouraudTexel();
						if (colour >= 0) {
							this.pixels[this.pixelIndex] = colour;
							this.zBuffer[this.pixelIndex] = depth;
						}
					}
					this.currentRed += redStep;
					this.green += greenStep;
					this.blue += blueStep;
					depth += depthStep;
					this.leftU += this.gradU;
					this.leftV += this.gradV;
					this.texU += texUStep;
					this.texV += texVStep;
				}
			}
		}
	}

	int texel;

	/**
	 * Draws the texel as sampled, with no lighting, using the same row setup, left clipping and
	 * depth tests as the lit loops.
	 */
	final void drawTextured() {
		for (int y = this.spanStart; y < this.spanEnd; y++) {
			float depth = this.leftDepths[y];
			float rightDepth = this.rightDepths[y];
			int startX = this.leftXs[y] >> 16;
			int endX = this.rightXs[y] >> 16;
			this.leftU = this.leftUs[y];
			this.leftV = this.leftVs[y];
			this.rightU = this.rightUs[y];
			this.rightV = this.rightVs[y];
			this.texU = this.leftTexUs[y];
			int rightTexU = this.rightTexUs[y];
			this.texV = this.leftTexVs[y];
			int rightTexV = this.rightTexVs[y];
			if (startX > endX) {
				int tmp = endX;
				endX = startX;
				startX = tmp;
				float depthTmp = depth;
				depth = rightDepth;
				rightDepth = depthTmp;
				this.swapTemp = this.leftU;
				this.leftU = this.rightU;
				this.rightU = this.swapTemp;
				this.swapTemp = this.leftV;
				this.leftV = this.rightV;
				this.rightV = this.swapTemp;
				int texTmp = rightTexU;
				rightTexU = this.texU;
				this.texU = texTmp;
				texTmp = rightTexV;
				rightTexV = this.texV;
				this.texV = texTmp;
			}
			if (startX < 0) {
				// clip the span at the left of the screen
				float clip;
				if (endX != startX) {
					clip = (float) endX / (endX - startX);
				} else {
					clip = 1.0F;
				}
				depth = rightDepth - (rightDepth - depth) * clip;
				float du = (this.rightU - this.leftU) * clip;
				this.leftU = this.rightU - du;
				float dv = (this.rightV - this.leftV) * clip;
				this.leftV = this.rightV - dv;
				startX = 0;
				this.texU = rightTexU - (int) ((rightTexU - this.texU) * clip);
				this.texV = rightTexV - (int) ((rightTexV - this.texV) * clip);
			}
			float depthStep = rightDepth - depth;
			this.gradU = this.rightU - this.leftU;
			this.gradV = this.rightV - this.leftV;
			int texUStep = rightTexU - this.texU;
			int texVStep = rightTexV - this.texV;
			if (startX != endX) {
				int span = endX - startX;
				depthStep /= (float) span;
				this.gradU /= (float) span;
				this.gradV /= (float) span;
				texUStep /= span;
				texVStep /= span;
			}
			if (endX >= Render.width) {
				endX = Render.width - 1;
			}
			this.pixelIndex = (y * Render.width) + startX - 1;
			if (!Render.depthTest) {
				for (int x = startX; x < endX; x++) {
					if (depth < this.zBuffer[++this.pixelIndex] && depth > this.minDepth && depth < this.maxDepth) {
						int colour = plainTexel();
						if (colour >= 0) {
							this.pixels[this.pixelIndex] = colour;
							this.zBuffer[this.pixelIndex] = depth;
						}
					}
					depth += depthStep;
					this.leftU += this.gradU;
					this.leftV += this.gradV;
					this.texU += texUStep;
					this.texV += texVStep;
				}
			} else {
				for (int x = startX; x < endX; x++) {
					if (depth > this.nearZ) {
						// fade towards the fog colour with depth
						if (depth < this.zBuffer[++this.pixelIndex] && depth < this.farZ && depth < this.maxDepth) {
							// flatColour is reused as scratch; after masking, each channel is
							// faded in place like the lit loops.
							this.flatColour = plainTexel();
							if (this.flatColour >= 0) {
								this.redChannel = this.flatColour & 0xff0000;
								this.greenChannel = this.flatColour & 0xff00;
								this.blueChannel = this.flatColour & 0xff;
								int fade = (int) (256.0 - (this.farZ - depth) * this.depthFadeScale);
								this.redChannel += (Render.fogRed - this.redChannel) * fade >> 8;
								this.greenChannel += (Render.fogGreen - this.greenChannel) * fade >> 8;
								this.blueChannel += (Render.fogBlue - this.blueChannel) * fade >> 8;
								this.pixels[this.pixelIndex] = this.redChannel & 0xff0000 | this.greenChannel & 0xff00 | this.blueChannel;
								this.zBuffer[this.pixelIndex] = depth;
							}
						}
					} else if (depth < this.zBuffer[++this.pixelIndex] && depth > this.minDepth && depth < this.maxDepth) {
						int colour = plainTexel();
						if (colour >= 0) {
							this.pixels[this.pixelIndex] = colour;
							this.zBuffer[this.pixelIndex] = depth;
						}
					}
					depth += depthStep;
					this.leftU += this.gradU;
					this.leftV += this.gradV;
					this.texU += texUStep;
					this.texV += texVStep;
				}
			}
		}
	}
	

	/**
	 * Red product of the texel methods, also holding the packed sample in the Gouraud fog branch.
	 */
	int redChannel;

	// texture coordinates are fixed point with 1 << 20 spanning the texture; lookups wrap around
	int flatTexel() {
		// % binds tighter than <<, so the row wraps before it is scaled; with 256-texel rows and
		// uShift 12, texU 0x80000 gives column 128 and texV 0x40000 row 64, index 16512.
		this.texel = this.texels[(((this.texV >> this.vShift) % this.texHeight << this.rowShift) + ((this.texU >> this.uShift) % this.texWidth))];
		// Each channel is scaled by its sum out of 256: red 200 with redSum 128 becomes 0x640000,
		// red 100; green and blue work out the same at their positions.
		this.redChannel = ((this.texel & 0xff0000) >> 8) * this.redSum;
		this.greenChannel = ((this.texel & 0xff00) * this.greenSum) >> 8;
		this.blueChannel = ((this.texel & 0xff) * this.blueSum) >> 8;
		return this.redChannel & 0xff0000 | this.greenChannel & 0xff00 | this.blueChannel;
	}

	/**
	 * Same lookup as flatTexel; currentRed >> 8 and green >> 16 put the interpolated level where
	 * red 200 at level 128 gives red 100, and likewise for the other channels.
	 */
	int gouraudTexel() {
		this.texel = this.texels[(((this.texV >> this.vShift) % this.texHeight << this.rowShift) + ((this.texU >> this.uShift) % this.texWidth))];
		this.redChannel = (this.texel >> 16) * (this.currentRed >> 8);
		this.greenChannel = ((this.texel & 0xff00) >> 8) * (this.green >> 16);
		this.blueChannel = ((this.texel & 0xff) * (this.blue >> 16)) >> 8;
		return this.redChannel & 0xff0000 | this.greenChannel & 0xff00 | this.blueChannel;
	}

	/**
	 * The raw texel; one with its top bit set is negative, and the span loops do not draw it.
	 */
	int plainTexel() {
		return this.texels[(((this.texV >> this.vShift) % this.texHeight << this.rowShift) + ((this.texU >> this.uShift) % this.texWidth))];
	}
	
	// select the face's own texture or the current one and set up its lookup parameters
	void selectTexture() {
		// uShift is 20 minus the width bits, so a 1 << 20 coordinate range maps onto the columns:
		// 7 width bits give uShift 13, 128 columns and rows 128 texels apart.
		this.texels = (this.useFaceTexture) ? this.textures[this.currentFace.textureIndex].texels : this.textures[this.textureIndex].texels;
		this.shiftBits = (this.useFaceTexture) ? this.textures[this.currentFace.textureIndex].widthBits : this.textures[this.textureIndex].widthBits;
		this.uShift = 20 - this.shiftBits;
		this.rowShift = this.shiftBits;
		this.texWidth = 1 << this.shiftBits;
		this.uMask = this.texWidth - 2;
		this.shiftBits = (this.useFaceTexture) ? this.textures[this.currentFace.textureIndex].heightBits : this.textures[this.textureIndex].heightBits;
		this.vShift = 20 - this.shiftBits;
		this.texHeight = 1 << this.shiftBits;
		this.vMask = this.texHeight - 2;
	}
	
	// allocate buffers for face edges rasterisation
	final void allocateBuffers() {
		resetSpans();
		this.leftVs = new float[Render.height];
		this.rightVs = new float[Render.height];
		this.leftUs = new float[Render.height];
		this.rightUs = new float[Render.height];
		this.leftReds = new int[Render.height];
		this.rightReds = new int[Render.height];
		this.leftGreens = new int[Render.height];
		this.rightGreens = new int[Render.height];
		this.leftBlues = new int[Render.height];
		this.rightBlues = new int[Render.height];
		this.leftTexUs = new int[Render.height];
		this.rightTexUs = new int[Render.height];
		this.leftTexVs = new int[Render.height];
		this.rightTexVs = new int[Render.height];
	}
	
	public RenderTextured() {
		// New renderers draw flat-lit textures until setDrawingMode changes the mode.
		this.drawingMode = 4;
	}	
	
	/**
	 * Writes one edge into the left or right row arrays; rows are written only when v1 lies below
	 * v0, otherwise the loop range is empty.
	 */
	final void setupEdge(Vertex v0, Vertex v1, boolean leftEdge) {
		this.x0 = v0.screenX;
		this.x1 = v1.screenX;
		this.y0 = v0.screenY;
		this.y1 = v1.screenY;
		this.redStart = v0.red;
		this.redEnd = v1.red;
		this.greenStart = v0.green;
		this.greenEnd = v1.green;
		this.blueStart = v0.blue;
		this.blueEnd = v1.blue;
		this.texU0 = v0.texU;
		this.texV0 = v0.texV;
		this.texU1 = v1.texU;
		this.texV1 = v1.texV;
		// A row is covered when its pixel centre y + 0.5 lies in [y0, y1): y0 2.3 gives row 2 and
		// y0 2.7 gives row 3.
		int startY = (int) Math.ceil(this.y0 - 0.5);
		int endY = (int) Math.ceil(this.y1 - 0.5);
		// An edge covering no row centre returns before dividing by its height.
		if (startY == endY) {
			return;
		}
		float uStart = v0.rawU * this.texScaleU;
		float uEnd = v1.rawU * this.texScaleU;
		float vStart = v0.rawV * this.texScaleV;
		float vEnd = v1.rawV * this.texScaleV;
		float depthStart = v0.depth;
		float depthEnd = v1.depth;
		// Per-row increments of every interpolated value, from one division by the edge height.
		float invHeight = 1.0F / (this.y1 - this.y0);
		float xInc = (this.x1 - this.x0) * invHeight;
		float depthInc = (depthEnd - depthStart) * invHeight;
		float redInc = (this.redEnd - this.redStart) * invHeight;
		float greenInc = (this.greenEnd - this.greenStart) * invHeight;
		float blueInc = (this.blueEnd - this.blueStart) * invHeight;
		float texUInc = (this.texU1 - this.texU0) * invHeight;
		float texVInc = (this.texV1 - this.texV0) * invHeight;
		float uInc = (uEnd - uStart) * invHeight;
		float vInc = (vEnd - vStart) * invHeight;
		// distance from the edge start to the first pixel centre
		float yOffset = (float) (startY - (this.y0 - 0.5));
		if (startY < 0) {
			// clip the edge at the top of the screen
			this.x0 -= startY * xInc;
			depthStart -= startY * depthInc;
			this.redStart -= (int) (startY * redInc);
			this.greenStart -= (int) (startY * greenInc);
			this.blueStart -= (int) (startY * blueInc);
			uStart -= startY * uInc;
			vStart -= startY * vInc;
			this.texU0 -= startY * texUInc;
			this.texV0 -= startY * texVInc;
			startY = 0;
		}
		// x is stored as 16.16 fixed point
		int edgeX = (int) ((this.x0 + yOffset * xInc) * 65536.0F);
		int edgeRed = (int) (this.redStart + yOffset * redInc);
		int edgeGreen = (int) (this.greenStart + yOffset * greenInc);
		int edgeBlue = (int) (this.blueStart + yOffset * blueInc);
		float depth = depthStart + yOffset * depthInc;
		float u = uStart + yOffset * uInc;
		float v = vStart + yOffset * vInc;
		int edgeTexU = (int) (this.texU0 + yOffset * texUInc);
		int edgeTexV = (int) (this.texV0 + yOffset * texVInc);
		// Rows at or below the screen bottom are not written.
		if (endY > Render.height) {
			endY = Render.height;
		}
		// Widens the face's row range; later edges of the same face can only extend it.
		if (this.y0 < this.spanStart) {
			this.spanStart = startY;
		}
		if (this.y1 > this.spanEnd) {
			this.spanEnd = endY;
		}
		int xStep = (int) (xInc * 65536.0F);
		// Texture coordinates step by whole fixed-point units per row, truncated toward zero.
		int texUStep = (int) texUInc;
		int texVStep = (int) texVInc;
		if (leftEdge) {
			for (int y = startY; y < endY; y++) {
				this.leftXs[y] = edgeX;
				this.leftDepths[y] = depth;
				this.leftUs[y] = u + this.texScaleU;
				this.leftVs[y] = v + this.texScaleV;
				this.leftReds[y] = edgeRed;
				this.leftGreens[y] = edgeGreen;
				this.leftBlues[y] = edgeBlue;
				// Negative coordinates are clamped to 0, since a negative % in the texel lookup
				// would give a negative column or row.
				this.leftTexUs[y] = edgeTexU < 0 ? 0 : edgeTexU;
				this.leftTexVs[y] = edgeTexV < 0 ? 0 : edgeTexV;
				edgeX += xStep;
				depth += depthInc;
				// Light levels are stepped through float and truncated each row.
				edgeRed = (int) (edgeRed + redInc);
				edgeGreen = (int) (edgeGreen + greenInc);
				edgeBlue = (int) (edgeBlue + blueInc);
				edgeTexU += texUStep;
				edgeTexV += texVStep;
				u += uInc;
				v += vInc;
			}
			return;
		}
		// Right edge: the same values go to the right-hand arrays.
		for (int y = startY; y < endY; y++) {
			this.rightXs[y] = edgeX;
			this.rightDepths[y] = depth;
			this.rightUs[y] = u + this.texScaleU;
			this.rightVs[y] = v + this.texScaleV;
			this.rightReds[y] = edgeRed;
			this.rightGreens[y] = edgeGreen;
			this.rightBlues[y] = edgeBlue;
			this.rightTexUs[y] = edgeTexU < 0 ? 0 : edgeTexU;
			this.rightTexVs[y] = edgeTexV < 0 ? 0 : edgeTexV;
			edgeX += xStep;
			depth += depthInc;
			edgeRed = (int) (edgeRed + redInc);
			edgeGreen = (int) (edgeGreen + greenInc);
			edgeBlue = (int) (edgeBlue + blueInc);
			edgeTexU += texUStep;
			edgeTexV += texVStep;
			u += uInc;
			v += vInc;
		}
	}
}
