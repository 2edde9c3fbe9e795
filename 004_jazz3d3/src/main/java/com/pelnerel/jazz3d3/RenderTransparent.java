package com.pelnerel.jazz3d3;

/**
 * Render transparent faces by adding the desired RGB values together, using
 * precalculated fixed-point RGB values.
 */
public class RenderTransparent extends Render
{
	/**
	 * Create a new transparent renderer with the same drawing mode.
	 *
	 * Renderer interface.
	 */
	public Render cloneRenderer()
	{
		// Only drawingMode carries over to the copy; every other field starts from the constructor's
		// defaults.
		Render renderer = new RenderTransparent();

		renderer.setDrawingMode(drawingMode);

		return renderer;
	}

	/**
	 * Module-friendly interface to get renderers to draw objects to the World.
	 *
	 * Renderer interface.
	 *
	 * @param object the object to render
	 * @param pixelBuffer pixel array to draw into
	 * @param depthBuffer depth array matching the pixel array
	 * @param sceneLights lights applied to the object
	 * @param checkBounds whether to skip the object when its bounding box is off screen
	 */
	final void render(Object3d object, int[] pixelBuffer, double[] depthBuffer, Light[] sceneLights, boolean checkBounds)
	{
		// Cache the buffers and lights in fields so drawFace, drawFlat and drawShaded can reach
		// them without parameters.
		this.object = object;
		pixels = pixelBuffer;
		depths = depthBuffer;
		lights = sceneLights;

		projectVertices();

		if(checkBounds && !object.isBoundsVisible()) return;

		// When drawingMode is 5, every vertex colour is rebuilt from the lights before any face is drawn,
		// so drawEdge interpolates fresh values.
		if(drawingMode == GOURAUD)
		{
			object.computeFaceNormals();

			for(int i = 0; i < object.vertexCount; ++i)
			{
				Vertex vertex = object.vertices[i];

				// Reset per vertex, because the light sums accumulate into these fields.
				this.shadeR = 0;
				this.shadeG = 0;
				this.shadeB = 0;

				for(int j = 0; j < lights.length; j++)
				{
					LightColor colour = lights[j].shade(vertex, object);
					this.shadeR += colour.red;
					this.shadeG += colour.green;
					this.shadeB += colour.blue;
				}

				// Cap each channel by the vertex's limits first, then floor it by the object's; if
				// the two cross, the floor wins.
				if(this.shadeR > vertex.maxRed) this.shadeR = vertex.maxRed;
				if(this.shadeG > vertex.maxGreen) this.shadeG = vertex.maxGreen;
				if(this.shadeB > vertex.maxBlue) this.shadeB = vertex.maxBlue;

				if(this.shadeR < object.ambientRed) this.shadeR = object.ambientRed;
				if(this.shadeG < object.ambientGreen) this.shadeG = object.ambientGreen;
				if(this.shadeB < object.ambientBlue) this.shadeB = object.ambientBlue;

				// Stored as 16.16 fixed point so edge and span interpolation keep sub-unit
				// precision. For example, red 200 becomes 200 << 16 = 13107200.
				vertex.red = this.shadeR <<  16;
				vertex.green = this.shadeG <<  16;
				vertex.blue = this.shadeB <<  16;
			}
		}

		if(FOG == true)
		{
			// Shifted by World.depthResetCountdown so they compare directly with the span z values, which carry
			// the same offset.
			nearZ = World.fogStart + World.depthResetCountdown;
			farZ  = World.fogEnd + World.depthResetCountdown;

			// depthScale maps the near-to-far range onto 0..256 for the fog factor, keeping its
			// fraction.
			invDepthRange = 1.0 / (World.fogEnd - World.fogStart);
			depthScale    = invDepthRange * 256;
		}

		// minZ and maxZ carry the same World.depthResetCountdown offset as the per-pixel z.
		minZ = HITHER + World.depthResetCountdown;
		maxZ = maximumDistance + World.depthResetCountdown;

		/* Sort faces by depth. */
		sortFaces(object);

		/* Do not cull backfaces. */
		object.setCulling(false);

		/**
		 * Do the rendering for each face.
		 */
		for(int i = 0; i < object.faceCount; ++i)
		{
			// faceOrder is back to front after sortFaces, so each transparent face blends over
			// whatever was drawn behind it.
			if(!object.isOnScreen(object.faces[faceOrder[i]]))
			{
				continue;
			}

			drawFace(faceOrder[i]);
		}
	}

	/**
	 * Module-friendly method.
	 */
	final void drawFace(int faceIndex)
	{
		// Start with an empty row range (first row height, end row 0) so that drawEdge can widen it
		// to the edges it writes.
		super.maxY = 0;
		super.minY = height;

		/**
		 * Get face, calculate shading, initialise edge list,
		 * add vertices, and rasterise.
		 */
		Shape face = object.faces[faceIndex];

		// face.transparency is a percentage. With 25, transparency256 = 64 weights the pixel behind and
		// opacity256 = 192 weights the face colour; the two sum to about 256.
		transparencyFraction = ((double)face.transparency / 100);
		opacity256 = (int)(((double)(100 - face.transparency) / 100) * 256);
		transparency256 = (int)(transparencyFraction * 256);

		if(drawingMode == FLAT)
		{
			this.shadeR = 0;
			this.shadeG = 0;
			this.shadeB = 0;

			for(int i = 0; i < lights.length; i++)
			{
				LightColor colour = lights[i].shade(face, object);
				this.shadeR += colour.red;
				this.shadeG += colour.green;
				this.shadeB += colour.blue;
			}

			// Cap each channel by the face colour first, then floor it by the object's values; if
			// the two cross, the floor wins.
			if(this.shadeR > face.red) this.shadeR = face.red;
			if(this.shadeG > face.green ) this.shadeG = face.green;
			if(this.shadeB > face.blue ) this.shadeB = face.blue;

			if(this.shadeR < object.ambientRed) this.shadeR = object.ambientRed;
			if(this.shadeG < object.ambientGreen) this.shadeG = object.ambientGreen;
			if(this.shadeB < object.ambientBlue) this.shadeB = object.ambientBlue;

			// Packed as 0xRRGGBB so the masks below can pull each channel out while it stays in
			// its own byte position.
			int shade = (this.shadeR <<  16) +
						(this.shadeG <<  8) +
						(this.shadeB);

			/**
			 * Get 'flat' RGB components as fixed point
			 * 8.8 values. This means that division by
			 * 256 is carried out simply by shifting
			 * the bits by 8.
			 */
			tintR = shade & RED_MASK;
			tintG = shade & GREEN_MASK;
			tintB = shade & 0x0000ff;

			/**
			 * Apply opacity (through 256) so we only have
			 * to shift down later.
			 */
			tintR *= opacity256;
			// Example: red 200 at transparency 25 gives (200 << 16) * 192 >> 8 = 150 << 16, so the
			// face adds 150 to red.
			tintG *= opacity256;
			tintB *= opacity256;

			/**
			 * Get into 8.8 so that shading is added to
			 * pixels in 8.8 math and only shifted down
			 * at the end so we minimise fixed-point to
			 * int and fixed-point to fixed-point
			 * conversions.
			 */
			tintR = tintR >> 8;
			tintG = tintG >> 8;
			tintB = tintB >> 8;
		}

		vertexA = object.vertices[face.vertexA];
		vertexB = object.vertices[face.vertexB];
		super.vertexC = object.vertices[face.vertexC];
		super.isQuad = false;

		// A quad has a real fourth index, while a triangle keeps the NO_VERTEX default.
		if(face.vertexD < Shape.NO_VERTEX) 
		{
			super.vertexD = object.vertices[face.vertexD];
			super.isQuad = true;
		}

		sortByY(super.isQuad);
		if(super.isQuad)
			drawQuad(vertexA, vertexB, super.vertexC, super.vertexD);
		else
			drawTriangle(vertexA, vertexB, super.vertexC);

		// drawingMode 4 draws flat; every other value interpolates vertex colours.
		if(drawingMode == FLAT) 
		{
			/**
			 * Draw the face using flat shading.
			 */
			drawFlat();
		} 
		else 
		{
			drawShaded();
		}
	}

	/**
	 * Draw a face using flat shading.
	 */
	final void drawFlat()
	{
		// Rows run from the smallest first row to the largest end row written by drawEdge, with
		// the end row excluded.
		for(int y = super.minY; y < super.maxY; ++y)
		{
			double startZ = leftDepths[y];
			double endZ   = rightDepths[y];

			// Edge x is 16.16 fixed point, so >> 16 gives the pixel column.
			int left  = super.leftBounds[y] >> 16;
			int right = super.rightBounds[y] >> 16;

			// Edges can arrive in either order; swap so the span runs left to right, taking the
			// depths along.
			if(left > right)
			{
				left  = left ^ right;
				right = left ^ right;
				left  = left ^ right;

				double swapZ = startZ;
				startZ = endZ;
				endZ = swapZ;
			}

			// Clip to column 0 by moving startZ along the span. For left -10 and right 30 the
			// ratio is 0.75, so startZ lands a quarter of the way from the old start.
			if(left < 0)
			{
				startZ = endZ
				- (((double)right / (right - left)) * (endZ - startZ));

				left = 0;
			}

			double zStep = endZ - startZ;

			// An empty span (left == right) keeps the raw difference, which avoids dividing by
			// zero; the loop then draws nothing.
			if(left != right) zStep /= (right - left);

			// Clip to the last column after the steps are taken, so the span keeps its slope.
			if(right > width) right = width;

			// Starts one before the first pixel because every depth test pre-increments offset.
			int offset = (y * width) + left - 1;
			double z = startZ + World.depthResetCountdown;

			if(FOG == true)
			{
				for(int x = left;
						x < right;
						++x)
				{
					// With FOG set, z beyond nearZ and before farZ is fogged; z at or before nearZ
					// takes the unfogged path, and z at or past farZ is not drawn.
					if(z > nearZ)
					{
						if(z < farZ)
						{
							if(z < depths[++offset] && z < maxZ)
							{
								/* Read the pixel behind. */
								int rgb        = pixels[offset];
								// Fog weight runs from 0 at nearZ to 256 at farZ, so distant
								// pixels move fully to the fog colour FOG_RED/FOG_GREEN/FOG_BLUE.
								int fogFactor  = (int)(256 - ((farZ - z) * depthScale));

								/* Mix and shift down. */
								int pixelR     = ((((rgb & 0x00ff0000) * transparency256) >> 8) + tintR);
								int pixelG     = ((((rgb & 0x0000ff00) * transparency256) >> 8) + tintG);
								int pixelB     = ((((rgb & 0x000000ff) * transparency256) >> 8) + tintB);

								pixelR += ((FOG_RED - (pixelR & RED_MASK)) * fogFactor) >> 8;
								pixelG += ((FOG_GREEN - pixelG) * fogFactor) >> 8;
								pixelB += ((FOG_BLUE - pixelB) * fogFactor) >> 8;

								pixels[offset] = (pixelR & RED_MASK) | (pixelG & GREEN_MASK) | pixelB;
								depths[offset] = z;
							}
						}
					}
					else
					{
						if(z < depths[++offset] && z > minZ && z < maxZ)
						{
							int rgb    = pixels[offset];

							/* Mix and shift down. */
							int pixelR = ((((rgb & 0x00ff0000) * transparency256) >> 8) + tintR);
							int pixelG = ((((rgb & 0x0000ff00) * transparency256) >> 8) + tintG);
							int pixelB = ((((rgb & 0x000000ff) * transparency256) >> 8) + tintB);

							pixels[offset] = (pixelR & RED_MASK) | (pixelG & GREEN_MASK) | pixelB;
							depths[offset] = z;
						}
					}

					z += zStep;
				}
			}
			else
			{
				for(int x = left;
						x < right;
						++x)
				{
					if(z < depths[++offset] && z > minZ && z < maxZ)
					{
						int rgb    = pixels[offset];

						/* Mix and shift down. */
						int pixelR = (((rgb & 0x00ff0000) >> 8) * transparency256) + tintR;
						int pixelG = ((((rgb & 0x0000ff00) * transparency256) >> 8) + tintG);
						int pixelB = ((((rgb & 0x000000ff) * transparency256) >> 8) + tintB);

						pixels[offset] = (pixelR & RED_MASK) | (pixelG & GREEN_MASK) | pixelB;
						depths[offset] = z;
					}

					z += zStep;
				}
			}
		}
	}

	/**
	 * Draw the face using Gouraud (vertex RGB) shading.
	 */
	final void drawShaded()
	{
		// Same span walk as drawFlat, but colour is also interpolated across each span.
		for(int y = super.minY; y < super.maxY; ++y)
		{
			double startZ = leftDepths[y];
			double endZ   = rightDepths[y];

			int left  = super.leftBounds[y] >> 16;
			int right = super.rightBounds[y] >> 16;
			int r0 = scanR0[y];
			int g0 = scanG0[y];
			int b0 = scanB0[y];
			int r1 = scanR1[y];
			int g1 = scanG1[y];
			int b1 = scanB1[y];

			if(left > right)
			{
				left  = left ^ right;
				right = left ^ right;
				left  = left ^ right;

				// The colour ends swap with the x ends so each colour stays tied to its own edge.
				r0 = r0 ^ r1;
				r1 = r0 ^ r1;
				r0 = r0 ^ r1;

				g0 = g0 ^ g1;
				g1 = g0 ^ g1;
				g0 = g0 ^ g1;

				b0 = b0 ^ b1;
				b1 = b0 ^ b1;
				b0 = b0 ^ b1;

				double swapZ = startZ;
				startZ = endZ;
				endZ = swapZ;
			}

			if(left < 0)
			{
				double ratio =
				((double)right / (right - left));

				// Move the left colours and depth to column 0 by the same ratio that clips x.
				r0
				= r1
				- (int)(((r1 - r0) * ratio));
				g0
				= g1
				- (int)(((g1 - g0) * ratio));
				b0
				= b1
				- (int)(((b1 - b0) * ratio));
				startZ
				= endZ
				- (ratio * (endZ - startZ));

				left = 0;
			}

			double zStep =  endZ - startZ;
			int    rStep =  r1 - r0;
			int    gStep =  g1 - g0;
			int    bStep =  b1 - b0;

			// The guard keeps the integer steps from dividing by zero, which would throw an
			// ArithmeticException. Because the values are 16.16, truncation in the division loses
			// little.
			if(left != right)
			{
				int span = (right - left);

				zStep /= span;
				rStep /= span;
				gStep /= span;
				bStep /= span;
			}

			if(right > width) right = width;

			int offset = (y*width)+left-1;
			double z = startZ + World.depthResetCountdown;

			int startColour = (r0 & RED_MASK) + ((g0 & RED_MASK) >> 8) + (b0 >> 16);
			int rgb;
			int pixelR;
			int pixelG;
			int pixelB;

			if(FOG == true)
			{
				for(int x = left;
						x < right;
						++x)
				{
					if(z > nearZ)
					{
						if(z < farZ)
						{
							if(z < depths[++offset] && z < maxZ)
							{
								/* Read the pixel behind. */
								rgb        = pixels[offset];
								int fogFactor  = (int)(256 - ((farZ - z) * depthScale));

								/* Mix and shift down. */
								pixelR     = ((((rgb & 0x00ff0000) * transparency256) >> 8) + (r0 * opacity256 >> 8));
								// r0 is already in the red byte position. g0 >> 8 moves into the
								// green byte and b0 >> 16 into the blue byte. For example, green
								// 128 << 16 >> 8 = 128 << 8.
								pixelG     = ((((rgb & 0x0000ff00) * transparency256) >> 8) + ((g0 >> 8) * opacity256 >> 8));
								pixelB     = ((((rgb & 0x000000ff) * transparency256) >> 8) + ((b0 >> 16) * opacity256 >> 8));

								pixelR += ((FOG_RED - (pixelR & RED_MASK)) * fogFactor) >> 8;
								pixelG += ((FOG_GREEN - pixelG) * fogFactor) >> 8;
								pixelB += ((FOG_BLUE - pixelB) * fogFactor) >> 8;

								pixels[offset] = (pixelR & RED_MASK) | (pixelG & GREEN_MASK) | pixelB;
								depths[offset] = z;
							}
						}
					}
					else
					{
						if(z < depths[++offset] && z > minZ && z < maxZ)
						{
							rgb    = pixels[offset];

							/* Mix and shift down. */
							pixelR = ((((rgb & 0x00ff0000) * transparency256) >> 8) + (r0 * opacity256 >> 8));
							pixelG = ((((rgb & 0x0000ff00) * transparency256) >> 8) + ((g0 >> 8) * opacity256 >> 8));
							pixelB = ((((rgb & 0x000000ff) * transparency256) >> 8) + ((b0 >> 16) * opacity256 >> 8));

							pixels[offset] = (pixelR & RED_MASK) | (pixelG & GREEN_MASK) | pixelB;
							depths[offset] = z;
						}
					}

					z += zStep;

					r0 += rStep;
					g0 += gStep;
					b0 += bStep;
				}
			}
			else
			{
				for(int x = left;
						x < right;
						++x)
				{
					if(z < depths[++offset] && z > minZ && z < maxZ)
					{
						rgb    = pixels[offset];

						/* Mix and shift down. */
						pixelR = ((((rgb & 0x00ff0000) * transparency256) >> 8) + (r0 * opacity256 >> 8));
						pixelG = ((((rgb & 0x0000ff00) * transparency256) >> 8) + ((g0 >> 8) * opacity256 >> 8));
						pixelB = ((((rgb & 0x000000ff) * transparency256) >> 8) + ((b0 >> 16) * opacity256 >> 8));

						pixels[offset] = (pixelR & RED_MASK) | (pixelG & GREEN_MASK) | pixelB;
						depths[offset] = z;
					}

					z += zStep;

					r0 += rStep;
					g0 += gStep;
					b0 += bStep;
				}
			}
		}
	}

	/**
	 * Init edges, etc. of the renderer.
	 *
	 * Interface.
	 */
	final void init()
	{
		allocateBuffers();

		// One entry per row; drawEdge clamps rows to height so writes stay inside these arrays.
		scanR0 = new int[height];
		scanR1 = new int[height];
		scanG0 = new int[height];
		scanG1 = new int[height];
		scanB0 = new int[height];
		scanB1 = new int[height];
	}

	/**
	 * Sort depths into descending order, keeping faceOrder in step.
	 */
	private final void quickSort(float a[], int lo, int hi)
	{
		int i = lo;
		int j = hi;

		if(hi > lo)
		{
			// Partition around the middle value; larger values move left, so the result is
			// descending.
			float x = a[(lo + hi) / 2];

			while(i <= j)
			{
				while( (i < hi) && (a[i] > x)) i++;
				while( (j > lo) && (a[j] < x)) j--;

				if( i <= j)
				{
					// swap also moves faceOrder, so faceOrder[i] stays the face whose depth is
					// a[i].
					swap(a, i, j);
					i++;
					j--;
				}
			}

			if(lo < j) quickSort(a, lo, j);
			if( i < hi) quickSort(a, i, hi);
		}
	}

	/**
	 * Constructor.
	 */
	public RenderTransparent()
	{
		// Defaults: drawingMode of 4 selects flat drawing in drawFace.
		TRANSPARENCY = 1;
		drawingMode = FLAT;
		TRANSPARENCY_PERCENT = 100;
	}

	/**
	 * Set up starting X, Y values, RGB values, and deltas with respect
	 * to the start Y.
	 *
	 * Interface
	 *
	 * @param from start vertex
	 * @param to   end vertex
	 * @param firstSide fill the first set of edge arrays (true) or the second (false)
	 */
	final void drawEdge(Vertex from, Vertex to, boolean firstSide)
	{
		startX = from.screenX;
		endX   = to.screenX;
		startY = from.screenY;
		endY   = to.screenY;

		startR = from.red;
		endR   = to.red;
		startG = from.green;
		endG   = to.green;
		startB = from.blue;
		endB   = to.blue;

		// Rows are sampled at their centres (y + 0.5): firstRow is the first row whose centre is
		// at or below startY.
		int firstRow = (int)Math.ceil( startY - 0.5);
		int lastRow  = (int)Math.ceil(  endY  - 0.5);

		// An edge that covers no row centre writes nothing; this also avoids dividing by a zero
		// height.
		if(firstRow == lastRow) return;

		float startDepth = from.viewZ;
		float endDepth   = to.viewZ;

		float height = endY - startY;

		float deltaX     = (endX - startX) / height;
		float deltaDepth = (endDepth - startDepth) / height;
		float deltaR     = ( endR - startR) / height;
		float deltaG     = ( endG - startG) / height;
		float deltaB     = ( endB - startB) / height;

		/**
		 * Top left can go off screen, so we need to clip a vertex on the top
		 * left. To do this we need to work out a new start X (and shade)
		 * because the top left is above 0.
		 */
		float subPixel = (float)(firstRow - (startY - 0.5));

		// Rows above the screen are skipped by advancing the start values. subPixel was taken
		// before this step, so it is still added below.
		if(firstRow < 0)
		{
			startX     = (int)(startX - firstRow * deltaX);
			startDepth -=       firstRow * deltaDepth;
			startR     = (int)(startR - firstRow * deltaR);
			startG     = (int)(startG - firstRow * deltaG);
			startB     = (int)(startB - firstRow * deltaB);
			firstRow   =  0;
		}

		// x goes to 16.16; r, g and b are already 16.16 from the vertex colours.
		int x =  (int)((startX + (deltaX * subPixel)) * 65536);
		int r =  (int)( startR +(deltaR * subPixel));
		int g =  (int)( startG +(deltaG * subPixel));
		int b =  (int)( startB +(deltaB * subPixel));
		startDepth +=      (deltaDepth * subPixel);

		// Clamped so that y never reaches Render.height, the length of the scan colour arrays.
		if(lastRow > Render.height) lastRow = Render.height;

		if(startY < super.minY) super.minY = firstRow;
		if(endY   > super.maxY) super.maxY = lastRow;

		int xStep = (int)(deltaX * 65536);

		if(firstSide == true) 
		{
			// An edge pointing upward has lastRow below firstRow, so neither loop writes anything.
			for(int y = firstRow; y < lastRow; ++y)
			{
				super.leftBounds[y] = x;
				leftDepths[y]       = startDepth;
				scanR0[y]    = r;
				scanG0[y]    = g;
				scanB0[y]    = b;

				x+=xStep;
				startDepth+=deltaDepth;
				// int += float truncates at every step; the 16.16 scale keeps that error below one
				// colour unit per row.
				r+=deltaR;
				g+=deltaG;
				b+=deltaB;
			}
		}
		else
		{
			for(int y = firstRow; y < lastRow; ++y)
			{
				super.rightBounds[y] = x;
				rightDepths[y] = startDepth;
				scanR1[y] = r;
				scanG1[y] = g;
				scanB1[y] = b;

				x+=xStep;
				startDepth+=deltaDepth;
				r+=deltaR;
				g+=deltaG;
				b+=deltaB;
			}
		}
	}

	double transparencyFraction;
	int transparency256;
	int opacity256;
	int tintR;
	int tintB;
	int tintG;
	Light[] lights;
	int[] pixels;
	double[] depths;
	int[] faceOrder;
	float startX;
	float endX;
	float startY;
	float endY;
	int startR;
	int endR;
	int startG;
	int endG;
	int startB;
	int endB;
	double minZ;
	double maxZ;
	double depthScale;
	double invDepthRange;
	double nearZ;
	double farZ;

	int shadeR;
	int shadeG;
	int shadeB;

	int[] scanR0;
	int[] scanR1;
	int[] scanG0;
	int[] scanG1;
	int[] scanB0;
	int[] scanB1;

	/**
	 * Set the transparency, from 0 to 1; other values are ignored.
	 */
	public final void setTransparency(double transparency)
	{
		// Out-of-range values are silently ignored. 0.35 is stored as 35.
		if(transparency < 0) return;
		if(transparency > 1) return;
		TRANSPARENCY_PERCENT = (int)(transparency * 100);
	}

	/**
	 * Sort a whole array of depths.
	 */
	private final void sort(float a[])
	{
		quickSort(a, 0, a.length-1);
	}

	/**
	 * Fill faceOrder with the faces sorted by the middle of their depth range.
	 */
	final void sortFaces(Object3d object)
	{
		// Rebuilt on every call. With no faces both arrays are empty and the sort does nothing.
		faceOrder = new int[object.faceCount];

		float faceDepths[] = new float[object.faceCount];
		Shape face;
		float zA, zB, zC, zD;
		float highest, lowest;

		face = null;

		for(int i = 0; i < faceOrder.length; i++)
		{
			faceOrder[i] = i;
			face = object.faces[i];

			zA = object.vertices[face.vertexA].z;
			zB = object.vertices[face.vertexB].z;
			zC = object.vertices[face.vertexC].z;
			zD = 0;

			// A triangle reuses zA as its fourth depth so that the minimum and maximum stay
			// unchanged.
			if(face.vertexD != Shape.NO_VERTEX) 
			{
				zD = object.vertices[face.vertexD].z;
			}
			else
			{
				zD = zA;
			}

			highest = zA;

			if(zB > highest) highest = zB;
			if(zC > highest) highest = zC;
			if(zD > highest) highest = zD;

			lowest = zA;

			if(zB < lowest) lowest = zB;
			if(zC < lowest) lowest = zC;
			if(zD < lowest) lowest = zD;

			// The key is the midpoint of the face's depth range. Ties come out in no fixed order.
			faceDepths[i] = (highest + lowest) / (float)2;
		}

		sort(faceDepths);
	}

	/**
	 * Swap two depths and the matching entries of faceOrder.
	 */
	private final void swap(float a[], int first, int second)
	{
		float t = a[first];
		a[first] = a[second];
		a[second] = t;

		int t1 = faceOrder[first];
		faceOrder[first] = faceOrder[second];
		faceOrder[second] = t1;

		return;
	}

}
