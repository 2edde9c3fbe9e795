package com.pelnerel.jazz3d3;

/**
 * Represents a vector processing renderer that draws objects in wireframe
 * style. Only edges and vertices are drawn resulting in a style that is often
 * referred to as 'vector-graphics'. Individual vertex colours or textures can
 * not be used with this class. Instead, vertices are drawn as dots or textured
 * with images.
 * 
 * <p>Lines are antialiased by gradually changing the brightness
 * and colour of the two nearest pixels of the 'perfect line' that represents
 * the lines between two vertices. This reduces the jagged effect normally
 * associated with low resolution raster displays.
 * 
 * <p>RenderOutline also provides support for hidden line removal. When enabled,
 * back facing faces are not drawn. This removes the clutter associated with
 * see through wireframe graphics.
 */
public class RenderOutline
extends Render
{

/*----------------------------------------------------------------------------*/
/* Class Variables                                                            */
/*----------------------------------------------------------------------------*/

/**
 * A constant to use when specifying the size of textures to use with this
 * renderer. Refer to the setImageSize method. This constant defines a vertex
 * texture of 16x16 pixels, the default vertex image size.
 * @see #setImageSize(int)
 */
public static final int SIXTEEN    = 0;

/**
 * A constant to use when specifying the size of textures to use with this
 * renderer. Refer to the setImageSize method. This constant defines a vertex
 * texture of 32x32 pixels.
 * @see #setImageSize(int)
 */
public static final int THIRTYTWO  = 1;

/**
 * A constant to use when specifying the size of textures to use with this
 * renderer. Refer to the setImageSize method. This constant defines a vertex
 * texture of 64x64 pixels.
 * @see #setImageSize(int)
 */
public static final int SIXTYFOUR  = 2;


/*----------------------------------------------------------------------------*/
/* Instance Variables                                                         */
/*----------------------------------------------------------------------------*/

int                    penColour;

// temporary variables for optimisation
int                    penRed = 255;
int                    penGreen;
int                    penBlue;
int                    spare4;
int                    spare5;
int                    spare6;
int                    spare8;
int                    spare11;
int                    imageWidth;
int                    imageHeight;
int                    imageShiftX;
int                    imageShiftY;
int                    shadedRed;
int                    shadedGreen;
int                    shadedBlue;
int                    depthShade;
double                 depthShadeScale;
int                    spare28;
int                    spare37;
int                    spare38;
int                    transparentKey;
int                    textureCount;
double                 inverseDepthRange;
double                 farDepth;
double                 nearDepth;
double                 minDepth;
double                 maxDepth;
double                 spare3;
private boolean        hiddenLineRemoval = false;


/*----------------------------------------------------------------------------*/
/* Constructors                                                               */
/*----------------------------------------------------------------------------*/

/**
 * Constructs a RenderOutline with a drawing mode of 'LINE', a white pen,
 * 16x16 vertex images and the hidden line removal option set to false.
 */
public RenderOutline()
{
	super();
	// penRed is initialised to 255 at its declaration, giving a white pen.
	penGreen    = 255;
	penBlue     = 255;
	imageWidth  = 16;
	imageHeight = 16;
	// Must stay log2 of the 16 pixel image size; setImageSize keeps the two in step.
	imageShiftX = 4;
	imageShiftY = 4;
	// drawing mode 0 draws the edges of each face
	drawingMode = LINE;
}


/*----------------------------------------------------------------------------*/
/* Instance Methods                                                           */
/*----------------------------------------------------------------------------*/

/**
 * Returns a new renderer configured with the same drawing mode as this
 * renderer.
 */
public Render cloneRenderer()
{
	Render renderer = new RenderOutline();
	// Only the drawing mode is copied; pen colour, image size, hidden line removal and vertex
	// images take constructor defaults.
	renderer.setDrawingMode(super.drawingMode);
	return renderer;
}


/**
 * Renders the supplied object by drawing its edges.
 *
 * @param		object3d	the object to render
 * @param		pixels		the screen or buffer
 * @param		depthBuffer	the depth buffer associated with the screen
 * @param		lights		the array of lights to use
 * @param		checkBounds flag used to determine if the object's bounding
 * box is tested
 */
final void render(Object3d object3d, int[] pixels, double[] depthBuffer, Light[] lights, boolean checkBounds)
{
	// cache references for optimised performance
	this.object = object3d;
	// Cached in fields because drawFace, drawLine and plotPixel read them rather than taking
	// parameters.
	this.pixelBuffer = pixels;
	this.depthBuffer = depthBuffer;
	this.lights = lights;
	
	// call the projectVertices method of this abstract renderer to calculate resolution
	// widths and heights
	projectVertices();
	
	// quick test to see if the object's bounding box is on screen
	if (checkBounds && !object.isBoundsVisible()) return;
	
	// loop through each face in turn
	for (int i = 0; i < object.faceCount; i++)
	{
		// hidden line removal does not apply to drawing mode 2 (vertex images)
		if (hiddenLineRemoval && drawingMode != IMAGE)
		{
			// hidden line removal is enabled so ensure we only render 'front
			// faces' and ignore 'back faces'
			if ((!object.isBackFacing(object.faces[i])) && (object.isOnScreen(object.faces[i])))
				drawFace(i);
		}
		else
		{
			// no hidden line removal so all faces are drawn
			if (object.isOnScreen(object.faces[i]))
				drawFace(i);
		}
	}
}


/**
 * Renders the supplied face by drawing its edges.
 *
 * @param		index	the index of the face to render
 */
final void drawFace(int index)
{
	// reset the row range of the face to empty
	maxY = 0;

	// no rows drawn yet
	super.minY = height;

	// temporary shape
	Shape shape;

	// cache reference for more efficient performance
	shape = object.faces[index];
	
	// cache 32 bit RGB values
	penColour = (penRed << 16) + (penGreen << 8) + penBlue;

	// cache value for faster shading performance
	inverseDepthRange = 1.0 / (World.fogEnd - World.fogStart);
	// Kept with its fraction: a far-near range of 64 gives 4, and 512 gives 0.5.
	depthShadeScale   = inverseDepthRange * 256;

	// local polygon vertices
	vertexA = object.vertices[shape.vertexA];
	vertexB = object.vertices[shape.vertexB];
	
	// objects in render mode 2 also get their first edge drawn here
	if (object.mode == 2)
	{
		drawLine(vertexA, vertexB);
	}
	
	vertexC = object.vertices[shape.vertexC];
	isQuad  = false;

	// test to see if the face is a quad
	if (shape.vertexD < Shape.NO_VERTEX)
	{
		vertexD = object.vertices[((Quad)shape).vertexD];
		isQuad  = true;
	}

	// cache shading depth limits for faster performance
	minDepth  = HITHER + World.depthResetCountdown;
	farDepth  = World.fogEnd + World.depthResetCountdown;
	nearDepth = World.fogStart  + World.depthResetCountdown;
	maxDepth  = maximumDistance + World.depthResetCountdown;

	
	// test to see if shape is a quad (else it's a triangle)
	if (isQuad)
	{
		drawQuad();
	}
	else
	{
		drawTriangle();
	}
}


/**
 * Draw the face as a 'quad'. This method is called by the drawFace method.
 */
final void drawQuad()
{
	// A drawing mode other than 0, 1 or 2 draws nothing.
	switch (drawingMode)
	{
		case LINE : // edges
		         drawLine(vertexA, vertexB);
		         drawLine(vertexB, vertexC);
		         drawLine(vertexC, vertexD);
		         drawLine(vertexD, vertexA);
		         break;
		case PARTICLE : // vertex dots
		         plotAt((int)vertexA.screenX, (int)vertexA.screenY, vertexA.viewZ, penColour);
		         plotAt((int)vertexB.screenX, (int)vertexB.screenY, vertexB.viewZ, penColour);
		         plotAt((int)vertexC.screenX, (int)vertexC.screenY, vertexC.viewZ, penColour);
		         plotAt((int)vertexD.screenX, (int)vertexD.screenY, vertexD.viewZ, penColour);
		         break;
		case IMAGE : // vertex images
		         plotTextured((int)vertexA.screenX, (int)vertexA.screenY, vertexA.viewZ, vertexA.textureIndex);
		         plotTextured((int)vertexB.screenX, (int)vertexB.screenY, vertexB.viewZ, vertexB.textureIndex);
		         plotTextured((int)vertexC.screenX, (int)vertexC.screenY, vertexC.viewZ, vertexC.textureIndex);
		         plotTextured((int)vertexD.screenX, (int)vertexD.screenY, vertexD.viewZ, vertexD.textureIndex);
	}
}


/**
 * Draw the face as a 'triangle'. This method is called by the drawFace
 * method.
 */
final void drawTriangle()
{
	switch (drawingMode)
	{
		case LINE : // edges
		         drawLine(vertexA, vertexB);
		         drawLine(vertexB, vertexC);
		         drawLine(vertexC, vertexA);
		         break;
		case PARTICLE : // vertex dots
		         plotAt((int)vertexA.screenX, (int)vertexA.screenY, vertexA.viewZ, penColour);
		         plotAt((int)vertexB.screenX, (int)vertexB.screenY, vertexB.viewZ, penColour);
		         plotAt((int)vertexC.screenX, (int)vertexC.screenY, vertexC.viewZ, penColour);
		         break;
		case IMAGE : // vertex images
		         plotTextured((int)vertexA.screenX, (int)vertexA.screenY, vertexA.viewZ, vertexA.textureIndex);
		         plotTextured((int)vertexB.screenX, (int)vertexB.screenY, vertexB.viewZ, vertexB.textureIndex);
		         plotTextured((int)vertexC.screenX, (int)vertexC.screenY, vertexC.viewZ, vertexC.textureIndex);
	}
}


/**
 * Version of drawEdge used to draw plain coloured lines (not
 * texture mapped). The line is drawn using floating point accuracy and
 * antialiased.
 *
 * @param			vertexA	the start vertex of the line
 * @param			vertexB	the end vertex of the line
 */
final void drawLine(Vertex vertexA, Vertex vertexB)
{
	// optimise access to these values
	double depthA = vertexA.viewZ;
	double depthB = vertexB.viewZ;
	float xA      = vertexA.screenX;
	float xB      = vertexB.screenX;
	float yA      = vertexA.screenY;
	float yB      = vertexB.screenY;

	float lineWidth  = xB - xA;
	float lineHeight = yB - yA;
	double depthRun  = depthB - depthA;

	float xPos;
	float yPos;
	double depthPos;
	float xStart;
	float yStart;
	int pixelX;
	int pixelY;
	double depthEnd;
	float xEnd;
	float xInnerLoop;
	int weightTop;
	int weightBottom;

	// line is mostly horizontal
	if (((lineWidth > 0) ? lineWidth : -lineWidth) > ((lineHeight > 0) ? lineHeight : -lineHeight))
	{
		// Swapping makes x increase along the line so the loop below always steps forward.
		if (xA > xB)
		{
			// swap vertices
			double temp;
			temp = xA;
			xA   = xB;
			xB   = (float)temp;
			temp = yA;
			yA   = yB;
			yB   = (float)temp;
			temp = depthA;
			depthA = depthB;
			depthB = temp;

			// recalculate line height and depth
			lineWidth  = xB - xA;
			lineHeight = yB - yA;
			depthRun   = depthB - depthA;
		}

		// step sizes per pixel along x
		float inverseWidth = 1.0f / lineWidth;
		float yStep     = lineHeight * inverseWidth;
		double depthStep = depthRun * inverseWidth;

		// draw beginning edge pixel
		xStart       = (float)Math.floor(xA + 0.5);
		yStart       = yA + (yStep * (xStart - xA));
		depthPos     = depthA + (depthStep * (xStart - xA));
		// Coverage of the start pixel along x; e.g. xA 10.2 rounds to pixel 10 and gives 1 -
		// frac(10.7) = 0.3.
		float deltaStart = inverseFraction(xA + 0.5f);

		pixelX = (int)xStart;
		pixelY = (int)yStart;

		// calculate weighting ratios
		weightTop     = (int)(inverseFraction(yStart) * deltaStart * 256);
		weightBottom  = (int)(fraction(yStart) * deltaStart * 256);

		// calculate pixel colours
		int pixelStartTopColour = (penRed * weightTop) << 8 & RED_MASK | (penGreen * weightTop) & GREEN_MASK | (penBlue * weightTop)>>8;
		int pixelStartBotColour = (penRed * weightBottom) << 8 & RED_MASK | (penGreen * weightBottom) & GREEN_MASK | (penBlue * weightBottom)>>8;

		// draw pixels
		plotAt(pixelX, pixelY, depthPos, pixelStartTopColour);
		plotAt(pixelX, pixelY + 1, depthPos, pixelStartBotColour);

		// progress along line by stepping through x coordinates
		yPos = yStart + yStep;
		depthPos += depthStep;

		// end edge pixel
		xEnd   = (float)Math.floor(xB + 0.5);
		yStart = yB + (yStep * (xEnd - xB));
		depthEnd = depthB + (depthStep * (xEnd - xB));
		float deltaEnd = fraction(xB + 0.5f);

		pixelX = (int)xEnd;
		pixelY = (int)yStart;

		// calculate weighting ratios
		weightTop     = (int)(inverseFraction(yStart) * deltaEnd * 256);
		weightBottom  = (int)(fraction(yStart) * deltaEnd * 256);

		// calculate pixel colours
		int pixelEndTopColour = (penRed * weightTop) << 8 & RED_MASK | (penGreen * weightTop) & GREEN_MASK | (penBlue * weightTop)>>8;
		int pixelEndBotColour = (penRed * weightBottom) << 8 & RED_MASK | (penGreen * weightBottom) & GREEN_MASK | (penBlue * weightBottom)>>8;

		// draw pixels
		plotAt(pixelX, pixelY, depthEnd, pixelEndTopColour);
		plotAt(pixelX, pixelY + 1, depthEnd, pixelEndBotColour);

		// inner loop across surface
		int innerStartX = (int)xStart + 1;
		int column = innerStartX;
		xInnerLoop = innerStartX;

		// Stops before xEnd because the end pixel has already been drawn with its own coverage.
		while (xInnerLoop < xEnd)
		{
			// calculate weighting ratios
			int inverseTransWeightTop    = (int)(inverseFraction(yPos) * 256);
			int inverseTransWeightBottom = (int)(fraction(yPos) * 256);

			// calculate pixel colours
			int inverseTransTopColor    = (penRed * inverseTransWeightTop) << 8 & RED_MASK | (penGreen * inverseTransWeightTop) & GREEN_MASK | (penBlue * inverseTransWeightTop)>>8;
			int inverseTransBottomColor = (penRed * inverseTransWeightBottom) << 8 & RED_MASK | (penGreen * inverseTransWeightBottom) & GREEN_MASK | (penBlue * inverseTransWeightBottom)>>8;

			// draw pixels
			plotAt(column, (int)yPos, depthPos, inverseTransTopColor);
			plotAt(column, (int)yPos + 1, depthPos, inverseTransBottomColor);

			// progress along line
			depthPos += depthStep;
			xInnerLoop += 1;
			yPos += yStep;
			column += 1;
		}
	}

	else     // line is mostly vertical
	{
		if (yA > yB)
		{
			// swap vertices
			double temp;
			temp = xA;
			xA   = xB;
			xB   = (float)temp;
			temp = yA;
			yA   = yB;
			yB   = (float)temp;
			temp = depthA;
			depthA = depthB;
			depthB = temp;

			// recalculate line height and depth
			lineWidth  = xB - xA;
			lineHeight = yB - yA;
			depthRun   = depthB - depthA;
		}

		// calculate plot adjustment ratios (xstep and depthstep)
		float inverseHeight = 1.0f / lineHeight;
		float xStep     = lineWidth * inverseHeight;
		double depthStep = depthRun * inverseHeight;

		// draw first edge pixel
		yStart       = (float)Math.floor(yA + 0.5);
		xStart       = xA + (xStep * (yStart - yA));
		depthPos     = depthA + (depthStep * (yStart - yA));
		float deltaStartW = inverseFraction(yA + 0.5f);

		pixelX = (int)xStart;
		pixelY = (int)yStart;

		// calculate weighting ratios
		weightTop     = (int)(inverseFraction(xStart) * deltaStartW * 256);
		weightBottom  = (int)(fraction(xStart) * deltaStartW * 256);

		// calculate pixel colours
		int pixelStartTopColour = (penRed * weightTop) << 8 & RED_MASK | (penGreen * weightTop) & GREEN_MASK | (penBlue * weightTop)>>8;
		int pixelStartBotColour = (penRed * weightBottom) << 8 & RED_MASK | (penGreen * weightBottom) & GREEN_MASK | (penBlue * weightBottom)>>8;

		// draw pixels
		plotAt(pixelX, pixelY, depthPos, pixelStartTopColour);
		// In the vertical branch the second pixel is the one to the right, not the one below.
		plotAt(pixelX + 1, pixelY, depthPos, pixelStartBotColour);

		// progress along line by stepping through y coordinates
		xPos = xStart + xStep;
		depthPos += depthStep;

		// finish by drawing last line element
		float yFinish = (float)Math.floor(yB + 0.5);
		xStart = xB + (xStep * (yFinish - yB));
		depthEnd = depthB + (depthStep * (yFinish - yB));
		float deltaEndW = fraction(yB + 0.5f);

		pixelX = (int)xStart;
		int yLast  = (int)yFinish;

		// calculate weighting ratios
		weightTop     = (int)(inverseFraction(xStart) * deltaEndW * 256);
		weightBottom  = (int)(fraction(xStart) * deltaEndW * 256);

		// calculate pixel colours
		int pixelEndTopColour = (penRed * weightTop) << 8 & RED_MASK | (penGreen * weightTop) & GREEN_MASK | (penBlue * weightTop)>>8;
		int pixelEndBotColour = (penRed * weightBottom) << 8 & RED_MASK | (penGreen * weightBottom) & GREEN_MASK | (penBlue * weightBottom)>>8;

		// draw pixels
		plotAt(pixelX, yLast, depthEnd, pixelEndTopColour);
		plotAt(pixelX + 1, yLast, depthEnd, pixelEndBotColour);

		// inner loop across surface
		int innerStartY = (int)yStart + 1;
		int row = innerStartY;

		// Exclusive of yLast, which was drawn above as the end pixel.
		while (row < yLast)
		{
			// calculate weighting ratios
			int inverseTransWeightTop    = (int)(inverseFraction(xPos) * 256);
			int inverseTransWeightBottom = (int)(fraction(xPos) * 256);

			// calculate pixel colours
			int inverseTransTopColor    = (penRed * inverseTransWeightTop) << 8 & RED_MASK | (penGreen * inverseTransWeightTop) & GREEN_MASK | (penBlue * inverseTransWeightTop)>>8;
			int inverseTransBottomColor = (penRed * inverseTransWeightBottom) << 8 & RED_MASK | (penGreen * inverseTransWeightBottom) & GREEN_MASK | (penBlue * inverseTransWeightBottom)>>8;

			// draw pixels
			plotAt((int)xPos, row, depthPos, inverseTransTopColor);
			plotAt((int)xPos + 1, row, depthPos, inverseTransBottomColor);

			// progress along line
			xPos += xStep;
			depthPos += depthStep;
			row += 1;
		}
	}
}

/**
 * Render's edge method, which this renderer does not use: it draws nothing.
 *
 * @param			vertexA	the start vertex of the line
 * @param			vertexB	the end vertex of the line
 * @param			left	ignored
 */
final void drawEdge(Vertex vertexA, Vertex vertexB, boolean left)
{
	// unused method
}


/**
 * Returns the fractional part of the supplied value.
 */
final float fraction(float value)
{
	// Floor keeps the result in 0..1 for negative values too; e.g. -1.25 gives 0.75.
	return value - (float)Math.floor(value);
}


/**
 * Returns one minus the fractional part of the supplied value.
 */
final float inverseFraction(float value)
{
	return 1.0f - fraction(value);
}


/**
 * Writes a pixel to the screen if it passes the depth test. When depth shading
 * is enabled and the pixel lies between the near and far planes, its colour is
 * blended towards the shading colour according to its depth.
 *
 * @param		colour	the 24bit RGB pixel colour
 * @param		index   the offset of the pixel in the screen buffer
 * @param		depth		the depth of the pixel
 */
final void plotPixel(int colour, int index, double depth)
{
	if (FOG && depth > nearDepth && depth < farDepth)
	{
		// A smaller depth is nearer, so the pixel is written only if it is nearer than what the
		// buffer holds.
		if (depth < depthBuffer[index] && depth < maxDepth)
		{
			// depthShade grows from 0 at the far plane towards 256 nearer in; e.g. far minus near
			// of 64 gives a scale of 4, and a pixel 16 units in front of farDepth gets 256 - 64 =
			// 192.
			depthShade  = (int)(256.0 - (farDepth - depth) * depthShadeScale);
			shadedRed   = colour & RED_MASK;
			shadedGreen = colour & GREEN_MASK;
			shadedBlue  = colour & 0x0000FF;
			// Channels stay in their packed bit positions; the masks on the write below drop bits
			// that fall under each channel.
			shadedRed   += (FOG_RED - shadedRed) * depthShade >> 8;
			shadedGreen += (FOG_GREEN - shadedGreen) * depthShade >> 8;
			shadedBlue  += (FOG_BLUE - shadedBlue) * depthShade >> 8;
			pixelBuffer[index] = shadedRed & RED_MASK | shadedGreen & GREEN_MASK | shadedBlue;
			depthBuffer[index] = depth;
		}
	}
	else if (depth < depthBuffer[index] && depth > minDepth && depth < maxDepth)
	{
		pixelBuffer[index] = colour;
		depthBuffer[index] = depth;
	}
}


/**
 * Plots the an antialiased pixel in the specified colour and depth.
 * Depth shaded and depth buffered rendering are also supported.
 *
 * @param		colour	the 24bit RGB pixel colour
 * @param		x       the x coordinate of the pixel
 * @param		y       the y coordinate of the pixel
 * @param		depth		the depth of the pixel
 */
final void plotAt(int x, int y, double depth, int colour)
{
	// x and y are off screen
	if ((x < 0) | (x > width - 1) | (y < 0) | (y > height - 1)) return;

	// offset depth by world offset
	depth += World.depthResetCountdown;

	// Depth carries World.depthResetCountdown here, and drawFace caches minDepth, maxDepth, nearDepth
	// and farDepth with the same offset, so plotPixel compares values in one space.
	plotPixel(colour, width * y + x, depth);
}


/**
 * Draws a texture mapped vertex dot at the specified location.
 *
 * @param		xStart		the x position of the dot
 * @param		yStart		the y position of the dot
 * @param		depth		  the depth of the dot
 * @param   textureIndex the index of the texture to use
 **/
final void plotTextured(int xStart, int yStart, double depth, int textureIndex)
{
	// bounding check
	if ((xStart < -imageWidth) | (xStart > width - 1) | (yStart < -imageHeight) | (yStart > height - 1)) return;

	// get the pixels for the selected texture
	texelData = textures[textureIndex].pixels;
	// Texture pixels equal to this key are skipped as transparent.
	transparentKey = textures[textureIndex].transparentColour;

	// offset depth by world offset
	depth += World.depthResetCountdown;

	// temporary variables
  int imageRow;
	int imageColumn;
	// One texel at a time; plotPixel writes it to the pixelBuffer field array.
	int texel;

	// loop through and draw each pixel
	for (imageRow = 0; imageRow < imageWidth; imageRow++)
	{
    for (imageColumn = 0; imageColumn < imageHeight; imageColumn++)
		{
			// check for bounds errors
			if (yStart + imageRow >= height) continue;
			if (xStart + imageColumn >= width) continue;
			if (yStart + imageRow < 0) continue;
			if (xStart + imageColumn < 0) continue;

      // get pixel and test for transparency
      texel = texelData[(imageRow << imageShiftX) + imageColumn];
			if (texel == transparentKey) continue;

			// plot pixel
			plotPixel(texel, width*(yStart + imageRow) + xStart + imageColumn, depth);
		}
	}
}


/**
 * Returns the current hiddenLineRemoval setting.
 */
public final boolean getHiddenLineRemoval()
{
	return hiddenLineRemoval;
}


/**
 * Returns the blue component of the pen colour.
 */
public final int getPenColourB()
{
	return penBlue;
}


/**
 * Returns the green component of the pen colour.
 */
public final int getPenColourG()
{
	return penGreen;
}


/**
 * Returns the red component of the pen colour.
 */
public final int getPenColourR()
{
	return penRed;
}


/**
 * Set the hiddenLineRemoval property to the option specified by the supplied
 * argument.
 *
 * @param			value	true or false
 */
public final void setHiddenLineRemoval(boolean value)
{
	hiddenLineRemoval = value;
}


/**
 * Sets the size of vertex images to the desired size. The constants SIXTEEN,
 * THIRTYTWO and SIXTYFOUR can be supplied to define image sizes of 16x16,
 * 32x32 and 64x64 pixels respectively.
 *
 * @param		size the size to accommodate for (see the class constants)
 */
public final void setImageSize(int size)
{
	// The shift is both the log2 of the image side and the row stride used when reading vertex
	// images, so it must stay equal to log2(imageWidth): SIXTEEN (0) gives shift 4 and 16x16,
	// THIRTYTWO (1) gives 5 and 32x32, SIXTYFOUR (2) gives 6 and 64x64.
	imageShiftX  = imageShiftY = size + 4;
	imageWidth  = imageHeight = 1 << imageShiftX;
}


/**
 * Sets the colour of the drawing 'pen' to the specified values.
 *
 * @param		r  the redness component of the pen colour
 * @param		g  the greenness component of the pen colour
 * @param		b  the blueness component of the pen colour
 * @see       #getPenColourR()
 * @see       #getPenColourG()
 * @see       #getPenColourB()
 */
public final void setPenColour(int r, int g, int b)
{
	penRed   = r;
	penGreen = g;
	penBlue  = b;
}


/**
 * Set a texture to use for texturing vertex dots. The method returns the
 * image ID.
 * 
 * <p>The source texture will be resized to the vertex image size configured 
 * using the setImageSize() method.
 *
 * @param		texture	the texture to use. This can be of any size.
 * @return     the id of the texture for use with this renderer.
 */
public final int setVertexImage(Texture texture)
{
	// resample the original texture so the rest of the software can assume the
	// vertex image is the correct size
	Texture textureCopy = new Texture();
	// Resampling uses the image size current at this call, so setImageSize must be called before
	// adding vertex images; images added earlier keep their old size.
	resample(texture, textureCopy);

	// also add the transparent colour of the original texture
	textureCopy.transparentColour = texture.transparentColour;

	// add new texture to list
	textures = appendTexture(textureCopy, textures, textureCount++);

	// The index the image was stored at, so the first image added returns 0.
	return textureCount - 1;
}


/**
 * Simple texture resampling algorithm. Used to convert an input texture
 * to the correct image size for the vertex images required by the renderer.
 */
final void resample(Texture sourceTexture, Texture finalTexture)
{
	// set up integer variables
	int sourceWidth        = sourceTexture.getWidth();
	int sourceHeight       = sourceTexture.getHeight();

	int targetWidth       = imageWidth;
	int targetHeight       = imageHeight;

	// A new array replaces any pixels the target texture held.
	finalTexture.pixels = new int[imageWidth * imageHeight];

	// Source pixels per image pixel; e.g. a 100 wide source into 16 gives 6.25, so image column 3
	// reads source column 18.
	double incrementX       = (double)sourceWidth / targetWidth;
	double incrementY       = (double)sourceHeight / targetHeight;
	int currentPosition = 0;

	// nearest neighbour sampling, one row of the final texture at a time
	for (int y = 0; y < targetHeight; y++)
	{
		// Nearest neighbour by truncation: an 8 wide source into 16 repeats each source pixel
		// twice.
		int sourceRow = (int)(incrementY * y) * sourceWidth;
		double sourceRunPos = 0;

		for (int x = 0; x < targetWidth; x++)
		{
			finalTexture.pixels[x + currentPosition] = sourceTexture.pixels[(int)sourceRunPos + sourceRow];
			sourceRunPos += incrementX;
		}

		currentPosition += targetWidth;
	}
}
}
