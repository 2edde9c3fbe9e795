/*
 * Draws one 3D object into a packed RGB pixel buffer with a float depth buffer, scan line by scan
 * line, in flat or Gouraud mode, with optional environment mapping, transparency and linear fog.
 * draw stores the buffers and lights in shared fields, projects the vertices, lights each vertex
 * in Gouraud mode, prepares the fog and transparency weights, and passes each front-facing,
 * on-screen face to drawFace. drawFace lights the face in flat mode, loads the environment texture
 * and sorts the vertices. It then draws the shape and fills rows minY to maxY-1 with drawSpans or
 * drawShadedSpans. drawEdge writes one edge into per-row left or right arrays of x, depth, texture
 * coordinates and colour, and the span routines read those arrays. initialize must run before
 * drawing, because it sizes the per-row arrays to the screen height.
 */
package com.pelnerel.jazz3d3;

public class RenderSolid extends Render
{
	// Colour components of the light
	int litRed, litGreen, litBlue;
	// Far, near clipping planes and clipping scaling factors
	double far, near, clipScale, clipScaleInt, nearLimit, farLimit;
	// Edge parameters
	float startX, endX, startY, endY;
	float texU, texV, texUEnd, texVEnd;
	/**
	 * In flat mode red, green and blue hold the lit colour already moved to its packed byte
	 * positions (red shifted 16, green 8); textured pixels overwrite them pixel by pixel.
	 */
	int red, green, blue, blendRed, blendGreen, backColour, blendBlue;
	float stepU, stepV, temp;
	boolean textured, transparent;
	int leftRed, leftGreen, leftBlue, rightRed, rightGreen, rightBlue;
	int texel, colour;
	/**
	 * Texel weight out of 256, taken from reflectivity; 256 shows the texel alone.
	 */
	int reflectScale;
	/**
	 * Texture shifts are read from the texture for each face; each mask is (1 << (shift-1)) - 1,
	 * so a shift of 8 gives 127.
	 */
	int uBits=8, uMask, vBits=8, vMask;
	double reflectivity, transparentPercent, transparentFrac;
	/**
	 * Blend weights out of 256, for the shape colour and for the background pixel, set in draw
	 * from transparentPercent.
	 */
	int transparentScale, transparentInverse;
	/**
	 * Per-row edge colours in 16.16 fixed point; From is the left edge and To the right, written
	 * by drawEdge and read by drawShadedSpans.
	 */
	int redFrom[], redTo[], blueFrom[], blueTo[], greenFrom[], greenTo[];
	/**
	 * Per-row texture coordinates for each edge, already offset by the mask so they index from 0.
	 */
	float uLeft_array[], vLeft_array[], uRight_array[], vRight_array[];
	/**
	 * Environment colour added to each scaled texel: the base colour at its packed byte positions,
	 * times 1 - reflectivity.
	 */
	int envRed, envGreen, envBlue;
	
	/**
	 * Only the drawing mode is copied here; texture, reflectivity and transparency settings are
	 * not passed on.
	 */
	public Render cloneRenderer()
	{
		Render renderer=new RenderSolid();
		renderer.setDrawingMode(drawingMode);
		return(renderer);
	}
	
	/**
	 * checkVisibility lets the caller skip the bounds test, and projection runs in either case.
	 * The buffers and lights are kept in fields so drawFace and the span loops can use them.
	 */
	final void draw(Object3d obj, int buf[], float buf_z[], Light light[], boolean checkVisibility)
	{
		object3d=obj;
		pixels=buf;
		depths=buf_z;
		lights=light;
		projectVertices();
		if (checkVisibility && object3d.isBoundsVisible()==false) { return; }
		
		// Mode 5: smooth shading, the light is calculated per vertex
		if (drawingMode==GOURAUD)
		{
			// Each vertex gets the sum of all lights, capped at its maximum colour and then raised
			// to the object's ambient level, so ambient wins where it is above the cap; the result
			// is stored in 16.16 fixed point for interpolation.
			for (int i=0;i<object3d.vertexCount;i++)
			{
				Vertex v=object3d.vertices[i];
				litRed=0; litGreen=0; litBlue=0;
				for (int j=0;j<lights.length;j++)
				{
					LightColor result=lights[j].shade(v, object3d);
					litRed+=result.red;
					litGreen+=result.green;
					litBlue+=result.blue;
				}
				if (litRed>v.maxRed) { litRed=v.maxRed; }
				if (litGreen>v.maxGreen) { litGreen=v.maxGreen; }
				if (litBlue>v.maxBlue) { litBlue=v.maxBlue; }
				
				if (litRed<object3d.ambientRed) { litRed=object3d.ambientRed; }
				if (litGreen<object3d.ambientGreen) { litGreen=object3d.ambientGreen; }
				if (litBlue<object3d.ambientBlue) { litBlue=object3d.ambientBlue; }
				v.red=litRed<<16; v.green=litGreen<<16; v.blue=litBlue<<16;
			}
		}
		
		if (Render.FOG)
		{
			// Fog runs linearly from fogStart to fogEnd; near and far here are those fog bounds,
			// not the depth limits set below.
			near=World.fogStart;
			far=World.fogEnd;
			clipScale=1.0/(World.fogEnd-World.fogStart);
			// Fog slope in 1/256 units, kept with its fraction; e.g. far-near=100 gives 2.56.
			clipScaleInt=clipScale*256;
		}
		
		// Depth limits for the span tests. Unfogged pixels must lie strictly between minDepth and
		// maximumDistance, while fogged pixels are checked only against the far limit.
		nearLimit=minDepth;
		farLimit=maximumDistance;
		
		if (transparent)
		{
			// transparentPercent is the share of the background kept: 30 gives
			// transparentScale=(int)(0.7*256)=179 for the shape and
			// transparentInverse=(int)(0.3*256)=76 for the background.
			transparentFrac=transparentPercent/100;
			transparentScale=(int)((100-transparentPercent)/100*256);
			transparentInverse=(int)(transparentFrac*256);
		}
		
		for (int i=0;i<object3d.faceCount;i++)
		{
			// Back-facing faces are skipped before the screen test is made.
			if (object3d.isBackFacing(object3d.faces[i])==false)
			{
				if (object3d.isOnScreen(object3d.faces[i]))
				{
					drawFace(i);
				}
			}
		}
		
	}

	Shape s;
	
	
	/**
	 * minY starts at height and maxY at 0, so only the edge scans can widen the row range, and a
	 * shape that reaches no row draws nothing.
	 */
	final void drawFace(int num) {
		maxY=0; minY=height;
		s=object3d.faces[num];
		
		if (drawingMode!=GOURAUD)
		{
			// Flat mode lights the whole face once: the light sum is capped by the face colour,
			// raised to the ambient level, and packed into colour.
			litRed=0; litGreen=0; litBlue=0;
			for (int i=0;i<lights.length;i++)
			{
				LightColor result=lights[i].shade(s, object3d);
				litRed+=result.red;
				litGreen+=result.green;
				litBlue+=result.blue;
			}
			if (litRed>s.red) { litRed=s.red; }
			if (litGreen>s.green) { litGreen=s.green; }
			if (litBlue>s.blue) { litBlue=s.blue; }
			
			if (litRed<object3d.ambientRed) { litRed=object3d.ambientRed; }
			if (litGreen<object3d.ambientGreen) { litGreen=object3d.ambientGreen; }
			if (litBlue<object3d.ambientBlue) { litBlue=object3d.ambientBlue; }
			
			red=litRed<<16; green=litGreen<<8; blue=litBlue;
			colour=(litRed<<16)+(litGreen<<8)+litBlue;
		}
		
		vertexA=object3d.vertices[s.vertexA];
		vertexB=object3d.vertices[s.vertexB];
		vertexC=object3d.vertices[s.vertexC];
		isQuad=false;
		// A fourth vertex index below NO_VERTEX marks a quad, and only then is the face read as a
		// Quad.
		if (s.vertexD<Shape.NO_VERTEX)
		{
			vertexD=object3d.vertices[((Quad)s).vertexD];
			isQuad=true;
		}
		
		if (textured)
		{
			// In Gouraud mode the light is applied per pixel later, so the environment colour uses
			// the face's own colour, while flat mode uses the lit colour; reflectivity 0.75 keeps
			// a quarter of each channel.
			if (drawingMode==GOURAUD)
			{
				envRed=(int)((s.red<<16)*(1-reflectivity));
				envGreen=(int)((s.green<<8)*(1-reflectivity));
				envBlue=(int)((s.blue)*(1-reflectivity));
			} else
			{
				envRed=(int)((litRed<<16)*(1-reflectivity));
				envGreen=(int)((litGreen<<8)*(1-reflectivity));
				envBlue=(int)((litBlue)*(1-reflectivity));
			}
			// The masks follow from the texture's shifts: a shift of 7 gives (1<<6)-1 = 63.
			texels=textures[textureIndex].pixels;
			uBits=textures[textureIndex].widthShift; uMask=(1<<(uBits-1))-1;
			vBits=textures[textureIndex].heightShift; vMask=(1<<(vBits-1))-1;
		}
		
		// The span loops read per-row data for rows minY..maxY-1, so the shape's edges must be
		// scanned before them.
		sortVerticesByY(isQuad);
		
		if (isQuad) { drawQuad(vertexA, vertexB, vertexC, vertexD);
		} else { drawTriangle(vertexA, vertexB, vertexC); }
		
		// Mode 5 needs the per-vertex colours set up in draw before any shape is drawn.
		if (drawingMode==GOURAUD)
		{
			drawShadedSpans();
		} else
		{
			drawSpans();
		}
		
	}
	
	/**
	 * Draws the visible portion of the horizontal spans of a shape using flat colour shading
	 */
	final void drawSpans()
	{
		
		for (int y=minY;y<maxY;y++)
		{
			// Edge x values are 16.16 fixed point, and the shift keeps the whole pixel column.
			double z1=leftZ[y]; double z2=rightZ[y]; 
			int startX_int=(leftX[y]>>16);
			int endX_int=(rightX[y]>>16);
			
			// Calculate edge texture coordinates
			texV=vLeft_array[y];
			texU=uLeft_array[y];
			texVEnd=vRight_array[y];
			texUEnd=uRight_array[y];
			
			// Swap values of left and right edges if necessary
			if (startX_int>endX_int)
			{
				int swap=startX_int;
				startX_int=endX_int;
				endX_int=swap;
				double zSwap=z1; z1=z2; z2=zSwap;
				//Swap u
				temp=texU;
				texU=texUEnd;
				texUEnd=temp;
				//Swap v
				temp=texV;
				texV=texVEnd;
				texVEnd=temp;
			}
			
			// If the left edge is off-screen, alter its position without affecting the slopes of the edges
			if (startX_int<0)
			{
				double ratio;
				// The left end moves to column 0 by keeping the share of the span that is still on
				// screen: startX -10 and endX 30 give ratio 0.75, so z, u and v take the values
				// three quarters of the way back from the right end. Equal ends use ratio 1.
				if (endX_int!=startX_int) { ratio=(float)endX_int/(endX_int-startX_int); } else { ratio=1.0; }
				z1=z2-(z2-z1)*ratio;
				temp=(float)((texUEnd-texU)*ratio);
				texU=texUEnd-temp;
				temp=(float)((texVEnd-texV)*ratio);
				texV=texVEnd-temp;
				startX_int=0;
			}
			
			// These are per-pixel steps; a span of one column keeps the whole difference as its
			// step, but no pixel uses it, since the loop stops before endX.
			double zScale=z2-z1;
			stepU=texUEnd-texU;
			stepV=texVEnd-texV;
			
			// Calculate z scaling factor
			if (startX_int!=endX_int)
			{
				zScale=zScale/(endX_int-startX_int);
				stepU/=(float)(endX_int-startX_int);
				stepV/=(float)(endX_int-startX_int);
			}
			
			// Calculate pointers to screen and buffer position
			if (endX_int>=width) { endX_int=width-1; }
			// Starts one before the first pixel, because every loop pass increments it before use.
			int pixelPosition=y*width+startX_int-1;
						
			// If clipping is enabled use clipping-enabled drawing routine
			if (Render.FOG)
			{
				// Pixels beyond near are fogged and drawn only if they are closer than far; pixels
				// at or before near are drawn unfogged, with the same tests as the path without
				// fog.
				for (int x=startX_int;x<endX_int;x++)
				{
					if (z1>near)
					{
						// Advanced before the far test, so the position stays in step with x even
						// for pixels beyond the fog end.
						pixelPosition++;
						if (z1<far)
						{
							if (z1<depths[pixelPosition] && z1<farLimit)
							{
								if (textured)
								{
									// The texel index is u shifted by uBits, plus v; each channel
									// is weighted by reflectScale/256 and the environment colour
									// is added.
									texel=texels[((int)texU<<uBits)+(int)texV];
									
									red=(((texel&0xFF0000)*reflectScale)>>8)+envRed;
									green=(((texel&0xFF00)*reflectScale)>>8)+envGreen;
									blue=(((texel&0xFF)*reflectScale)>>8)+envBlue;
									
									colour=(red&0xff0000)|(green&0xff00)|blue;
								}
								
								if (transparent)
								{
									// Blends with what is already on screen: the background keeps
									// transparentInverse/256 of each channel and the shape colour
									// adds transparentScale/256.
									backColour=pixels[pixelPosition];
									blendRed=((backColour&0xFF0000)>>8)*transparentInverse+((red*transparentScale)>>8);
									blendGreen=(((backColour&0xff00)*transparentInverse)>>8)+((green*transparentScale)>>8);
									blendBlue=(((backColour&0xff)*transparentInverse)>>8)+((blue*transparentScale)>>8);
									colour=(blendRed&0xff0000)|(blendGreen&0xff00)|blendBlue;
								}
									
								//Alter fade by using colour blending
								int colorFactor=(int)(256-(far-z1)*clipScaleInt);
								
								// colorFactor rises from 0 at near to 256 at far, and each channel
								// moves that share of the way toward the fog colour. With near
								// 100, far 200 and z 150 the factor is 256-50*2.56=128, so the
								// pixel lands halfway.
								blendRed=colour&0xff0000;
								blendGreen=colour&0xff00;
								blendBlue=(colour&0xff);
								
								blendRed+=((FOG_RED-blendRed)*(colorFactor))>>8;
								blendGreen+=((FOG_GREEN-blendGreen)*(colorFactor))>>8;
								blendBlue+=((FOG_BLUE-blendBlue)*(colorFactor))>>8;
								
								pixels[pixelPosition]=(blendRed&0xff0000)|(blendGreen&0xff00)|blendBlue; 
								// Depth is written only where a pixel is drawn, so later shapes
								// are tested against the nearest surface drawn so far.
								depths[pixelPosition]=(float)z1;
								
							}
						}
					} else
					{
						pixelPosition++;
						// Unfogged pixels nearer than the fog start must still lie past the near
						// depth limit.
						if (z1<depths[pixelPosition] && z1>nearLimit && z1<farLimit)
						{
							if (textured)
							{
								texel=texels[((int)texU<<uBits)+(int)texV];
								
								red=(((texel&0xFF0000)*reflectScale)>>8)+envRed;
								green=(((texel&0xFF00)*reflectScale)>>8)+envGreen;
								blue=(((texel&0xFF)*reflectScale)>>8)+envBlue;
								
								colour=(red&0xff0000)|(green&0xff00)|blue;
							}
							if (transparent)
							{
								backColour=pixels[pixelPosition];
								blendRed=((backColour&0xFF0000)>>8)*transparentInverse+((red*transparentScale)>>8);
								blendGreen=(((backColour&0xff00)*transparentInverse)>>8)+((green*transparentScale)>>8);
								blendBlue=(((backColour&0xff)*transparentInverse)>>8)+((blue*transparentScale)>>8);
								colour=(blendRed&0xff0000)|(blendGreen&0xff00)|blendBlue;
							}
							
							pixels[pixelPosition]=colour; 
							depths[pixelPosition]=(float)z1;
						}
					}
					
					// Step along z and texture coordinates
					z1+=zScale;
					texV+=stepV;
					texU+=stepU;
				}
			} else
			{
				// Without fog, each pixel meets only the depth-buffer test and the two depth
				// limits.
				for (int x=startX_int;x<endX_int;x++)
				{
					pixelPosition++;
					if (z1<depths[pixelPosition] && z1>nearLimit && z1<farLimit)
					{
						if (textured)
						{
							texel=texels[((int)texU<<uBits)+(int)texV];
							
							red=(((texel&0xFF0000)*reflectScale)>>8)+envRed;
							green=(((texel&0xFF00)*reflectScale)>>8)+envGreen;
							blue=(((texel&0xFF)*reflectScale)>>8)+envBlue;
							
							colour=(red&0xff0000)|(green&0xff00)|blue;
						}
						
						if (transparent)
						{
							backColour=pixels[pixelPosition];
							blendRed=((backColour&0xFF0000)>>8)*transparentInverse+((red*transparentScale)>>8);
							blendGreen=(((backColour&0xff00)*transparentInverse)>>8)+((green*transparentScale)>>8);
							blendBlue=(((backColour&0xff)*transparentInverse)>>8)+((blue*transparentScale)>>8);
							colour=(blendRed&0xff0000)|(blendGreen&0xff00)|blendBlue;
						}
						
						
						pixels[pixelPosition]=colour; 
						depths[pixelPosition]=(float)z1;
					}
					
					// Step along z and texture coordinates
					z1+=zScale;
					texU+=stepU;
					texV+=stepV;
				}
			}
		}
	}

	/**
	 * Draws the visible portion of the horizontal spans of a shape using Gouraud shading
	 */
	
	final void drawShadedSpans()
	{
		
		for (int y=minY;y<maxY;y++)
		{
			int startX_int=(leftX[y]>>16); int endX_int=(rightX[y]>>16);
			float z1=leftZ[y]; float z2=rightZ[y];
			
			// Retrieve colours of the edges
			int leftRed=redFrom[y];
			int leftGreen=greenFrom[y];
			int leftBlue=blueFrom[y];
			int rightRed=redTo[y];
			int rightGreen=greenTo[y];
			int rightBlue=blueTo[y];
			
			// Calculate edge texture coordinates
			texV=vLeft_array[y];
			texU=uLeft_array[y];
			texVEnd=vRight_array[y];
			texUEnd=uRight_array[y];
			
			// Swap values of left and right edges if necessary
			if (startX_int>endX_int)
			{
				// The colours swap along with x, so the interpolation still runs from left to
				// right.
				int swap=startX_int;
				startX_int=endX_int;
				endX_int=swap;
				//Swap colour
				swap=leftRed;
				leftRed=rightRed;
				rightRed=swap;
				swap=leftGreen;
				leftGreen=rightGreen;
				rightGreen=swap;
				swap=leftBlue;
				leftBlue=rightBlue;
				rightBlue=swap;
				//Swap z
				float zSwap=z1; z1=z2; z2=zSwap;
				//Swap u
				temp=texU;
				texU=texUEnd;
				texUEnd=temp;
				//Swap v
				temp=texV;
				texV=texVEnd;
				texVEnd=temp;
			}
			
			// If the left edge is off-screen, alter its position without affecting the slopes of the edges
			if (startX_int<0)
			{
				// Same clip to column 0 as in drawSpans, also applied to the three colours, whose
				// results are cut to int.
				float ratio=(float)endX_int/(endX_int-startX_int);
				leftRed=rightRed-(int)((rightRed-leftRed)*ratio);
				leftGreen=rightGreen-(int)((rightGreen-leftGreen)*ratio);
				leftBlue=rightBlue-(int)((rightBlue-leftBlue)*ratio);
				z1=z2-(z2-z1)*ratio;
				temp=(texUEnd-texU)*ratio;
				texU=texUEnd-temp;
				temp=(texVEnd-texV)*ratio;
				texV=texVEnd-temp;
				startX_int=0;
			}
			
			float zScale=z2-z1;
			// The colour steps use integer division, truncating toward zero, which loses less than
			// 1/65536 of a level per pixel.
			int redStep=rightRed-leftRed;
			int greenStep=rightGreen-leftGreen;
			int blueStep=rightBlue-leftBlue;
			stepU=texUEnd-texU;
			stepV=texVEnd-texV;
			
			// Calculate the initial colour of the span
			colour=(leftRed&0xFF0000)+((leftGreen&0xFF0000)>>8)+(leftBlue>>16);
			
			// Calculate z scaling factor and colour gradients
			if (startX_int!=endX_int)
			{
				zScale=zScale/(endX_int-startX_int);
				redStep/=endX_int-startX_int;
				greenStep/=endX_int-startX_int;
				blueStep/=endX_int-startX_int;
				stepU/=(endX_int-startX_int);
				stepV/=(endX_int-startX_int);
			}
			
			// Calculate pointers to screen and buffer position
			if (endX_int>=width) { endX_int=width-1; }
			int pixelPosition=y*width+startX_int-1;
			
			// If clipping is enabled use clipping-enabled drawing routine
			if (Render.FOG)
			{
				for (int x=startX_int;x<endX_int;x++)
				{
					if (z1>near)
					{
						pixelPosition++;
						if (z1<far)
						{
							if (z1<depths[pixelPosition] && z1<farLimit)
							{
								// A textured pixel weights the texel by reflectScale, adds the
								// environment colour and multiplies by the pixel's integer light
								// level (the 16.16 value shifted right 16) over 256. An untextured
								// pixel takes the integer part of each channel, so a leftGreen of
								// 200<<16 packs as 200<<8.
								if (textured)
								{
									texel=texels[((int)texU<<uBits)+(int)texV];
									
									red=((((texel&0xFF0000)>>8)*reflectScale+envRed)>>8)*(leftRed>>16);
									green=((((texel&0xFF00)*reflectScale)>>8)+envGreen)*(leftGreen>>16)>>8;
									blue=((((texel&0xFF)*reflectScale)>>8)+envBlue)*(leftBlue>>16)>>8;
									
									colour=(red&0xFF0000)|(green&0xFF00)|blue;
								} else
								{
									colour=(leftRed&0xFF0000)|((leftGreen&0xFF0000)>>8)|(leftBlue>>16);
								}
								
								if (transparent)
								{
									// The shape's share comes from the interpolated light colour
									// leftRed, leftGreen and leftBlue, each moved to its byte
									// position.
									backColour=pixels[pixelPosition];
									
									blendRed=((backColour&0xFF0000)>>8)*transparentInverse+(leftRed>>8)*transparentScale;
									blendGreen=(((backColour&0xff00)*transparentInverse)>>8)+(((leftGreen>>8)*transparentScale)>>8);
									blendBlue=(((backColour&0xff)*transparentInverse)>>8)+(((leftBlue>>16)*transparentScale)>>8);
									colour=(blendRed&0xFF0000)|(blendGreen&0xFF00)|blendBlue;
								}
								
								//Alter fade by using colour blending
								int colorFactor=(int)(256-(far-z1)*clipScaleInt);
								blendRed=colour&0xFF0000;
								blendGreen=(colour&0xFF00); // Note: this has been left shifted by 8
								blendBlue=(colour&0xFF);
								
								blendRed+=((FOG_RED-blendRed)*(colorFactor))>>8;
								blendGreen+=((FOG_GREEN-blendGreen)*(colorFactor))>>8;
								blendBlue+=((FOG_BLUE-blendBlue)*(colorFactor))>>8;
								
								pixels[pixelPosition]=(blendRed&0xFF0000)|(blendGreen&0xFF00)|blendBlue; depths[pixelPosition]=z1;
								
							}
						}
					} else
					{
						pixelPosition++;
						if (z1<depths[pixelPosition] && z1>nearLimit && z1<farLimit)
						{
							if (textured)
							{
								texel=texels[((int)texU<<uBits)+(int)texV];
								
								red=((((texel&0xFF0000)>>8)*reflectScale+envRed)>>8)*(leftRed>>16);
								green=((((texel&0xFF00)*reflectScale)>>8)+envGreen)*(leftGreen>>16)>>8;
								blue=((((texel&0xFF)*reflectScale)>>8)+envBlue)*(leftBlue>>16)>>8;
								
								colour=(red&0xFF0000)|(green&0xFF00)|blue;
							} else
							{
								colour=(leftRed&0xFF0000)|((leftGreen&0xFF0000)>>8)|(leftBlue>>16);
							}
							
							if (transparent)
							{
								backColour=pixels[pixelPosition];
								
								blendRed=((backColour&0xFF0000)>>8)*transparentInverse+(leftRed>>8)*transparentScale;
								blendGreen=(((backColour&0xff00)*transparentInverse)>>8)+(((leftGreen>>8)*transparentScale)>>8);
								blendBlue=(((backColour&0xff)*transparentInverse)>>8)+(((leftBlue>>16)*transparentScale)>>8);
								colour=(blendRed&0xFF0000)|(blendGreen&0xFF00)|blendBlue;
							}
							
							pixels[pixelPosition]=colour; depths[pixelPosition]=z1;
						}
					}
					
					// Step along z, texture and colour gradients
					leftRed+=redStep;
					leftGreen+=greenStep;
					leftBlue+=blueStep;
					z1+=zScale;
					texU+=stepU;
					texV+=stepV;
				}
			} else
			{
				for (int x=startX_int;x<endX_int;x++)
				{
					pixelPosition++;
					if (z1<depths[pixelPosition] && z1>nearLimit && z1<farLimit)
					{
						if (textured)
						{
							texel=texels[((int)texU<<uBits)+(int)texV];
							
							red=((((texel&0xFF0000)>>8)*reflectScale+envRed)>>8)*(leftRed>>16);
							green=((((texel&0xFF00)*reflectScale)>>8)+envGreen)*(leftGreen>>16)>>8;
							blue=((((texel&0xFF)*reflectScale)>>8)+envBlue)*(leftBlue>>16)>>8;
							
							colour=(red&0xFF0000)|(green&0xFF00)|blue;
						} else
						{
							colour=(leftRed&0xFF0000)|((leftGreen&0xFF0000)>>8)|(leftBlue>>16);
						}
						
						if (transparent)
						{
							backColour=pixels[pixelPosition];
							
							blendRed=((backColour&0xFF0000)>>8)*transparentInverse+(leftRed>>8)*transparentScale;
							blendGreen=(((backColour&0xff00)*transparentInverse)>>8)+(((leftGreen>>8)*transparentScale)>>8);
							blendBlue=(((backColour&0xff)*transparentInverse)>>8)+(((leftBlue>>16)*transparentScale)>>8);
							colour=(blendRed&0xFF0000)|(blendGreen&0xFF00)|blendBlue;
						}
						
						pixels[pixelPosition]=colour; depths[pixelPosition]=z1;
					}
					
					// Step along z, texture and colour gradients
					leftRed+=redStep;
					leftGreen+=greenStep;
					leftBlue+=blueStep;
					z1+=zScale;
					texU+=stepU;
					texV+=stepV;
				}
			}
		}
	}
	
	final void initialize()
	{
		// The per-row arrays hold one entry per screen row, indexed by y, so height must be known
		// when this runs.
		allocateBuffers();
		vLeft_array=new float[height];
		vRight_array=new float[height];
		uLeft_array=new float[height];
		uRight_array=new float[height];
		redFrom=new int[height];
		redTo=new int[height];
		greenFrom=new int[height];
		greenTo=new int[height];
		blueFrom=new int[height];
		blueTo=new int[height];
	}
	
	/**
	 * Defaults are no texture, full reflectivity, opaque and flat shading. A reflectScale of 256
	 * gives textured pixels the texel alone with no environment colour, and masks of 127 match a
	 * texture shift of 8.
	 */
	public RenderSolid()
	{
		uMask=127; vMask=127;
		textured=false;
		reflectivity=1.0; reflectScale=256;
		transparent=false;
		// Flat shading mode
		drawingMode=FLAT;
	}
	
	/**
	 * Writes rows from v1's row to v2's row, inclusive, so nothing is written when v1 lies below
	 * v2. It interpolates screen x (stored as 16.16), view depth, environment-map coordinates and
	 * the vertex colours.
	 */
	final void drawEdge(Vertex v1, Vertex v2, boolean leftEdge)
	{
		startX=v1.screenX; endX=v2.screenX; startY=v1.screenY; endY=v2.screenY;
		leftRed=v1.red; rightRed=v2.red;
		leftGreen=v1.green; rightGreen=v2.green;
		leftBlue=v1.blue; rightBlue=v2.blue;
		// A row is covered when its centre y+0.5 is at or past the edge start: startY 2.3 gives
		// ceil(1.8)=2.
		int startY_int=(int)Math.ceil(startY-0.5); 
		int endY_int=(int)Math.ceil(endY-0.5);
		
		// Texture coordinates scaled to the environment map
		float uLeft2=v1.normalX*uMask; float uRight2=v2.normalX*uMask;
		float vLeft2=v1.normalY*vMask; float vRight2=v2.normalY*vMask;

float zLeft=v1.viewZ; float zRight=v2.viewZ;
float zScale=0.0f; float xScale=0.0f; float uScale=0.0f; float vScale=0.0f;
float redScale=0.0f; float greenScale=0.0f; float blueScale=0.0f;

float factor=endY-startY;
// An edge that lies within one row gets divisor 1, which keeps the steps finite even when startY
// equals endY.
if (startY_int==endY_int) { factor=1; }

		xScale=(endX-startX)/factor; zScale=(zRight-zLeft)/factor;
redScale=(float)(rightRed-leftRed)/factor; greenScale=(float)(rightGreen-leftGreen)/factor; blueScale=(float)(rightBlue-leftBlue)/factor;
		uScale=(uRight2-uLeft2)/factor; vScale=(vRight2-vLeft2)/factor;
		
		//adjust initial values
		float offset=(float)(startY_int-(startY-0.5));
		// offset is the distance from startY down to the first row centre, 0.2 for startY 2.3. An
		// edge starting above the screen has its start values moved down by -startY_int rows (3
		// steps for startY_int -3) before row 0 is written.
		if (startY_int<0)
		{
			startX-=startY_int*xScale; zLeft-=startY_int*zScale;
			leftRed-=startY_int*redScale;
			leftGreen-=startY_int*greenScale;
			leftBlue-=startY_int*blueScale;
			uLeft2-=startY_int*uScale; vLeft2-=startY_int*vScale;
			startY_int=0;
		}
		// x is kept in 16.16 fixed point, and the span routines shift it back to a column.
		int currentX=(int)((startX+xScale*offset)*65536);
		int currentRed=(int)(leftRed+redScale*offset);
		int currentGreen=(int)(leftGreen+greenScale*offset);
		int currentBlue=(int)(leftBlue+blueScale*offset);
		float u=uLeft2+offset*uScale; float v=vLeft2+offset*vScale;
		float currentZ=zLeft+offset*zScale;
		// Rows are clamped to the per-row arrays, which initialize allocates with height entries.
		if (endY_int>=height) endY_int=height-1;
		// This widens the row range [minY, maxY) that the span loops walk; drawFace(int) resets it to
		// empty before each shape.
		if (startY<minY) minY=startY_int;
		if (endY>maxY) maxY=endY_int;
		int xStep=(int)(xScale*65536); //for fixed point
		if (leftEdge)
		{
			// The += on the int colour values truncates each sum back to an int on every row.
			for (int current_Y=startY_int;current_Y<=endY_int;current_Y++)
			{
				leftX[current_Y]=currentX;
				leftZ[current_Y]=currentZ;
				uLeft_array[current_Y]=u+uMask;
				vLeft_array[current_Y]=v+vMask;
				redFrom[current_Y]=currentRed;
				greenFrom[current_Y]=currentGreen;
				blueFrom[current_Y]=currentBlue;
				currentX+=xStep; currentZ+=zScale;
				currentRed+=redScale; currentGreen+=greenScale; currentBlue+=blueScale;
				u+=uScale; v+=vScale;
			}
		}
		else
		{
			for (int current_Y=startY_int;current_Y<=endY_int;current_Y++)
			{
				rightX[current_Y]=currentX;
				rightZ[current_Y]=currentZ;
				uRight_array[current_Y]=u+uMask;
				vRight_array[current_Y]=v+vMask;
				redTo[current_Y]=currentRed;
				greenTo[current_Y]=currentGreen;
				blueTo[current_Y]=currentBlue;
				currentX+=xStep; currentZ+=zScale;
				currentRed+=redScale; currentGreen+=greenScale; currentBlue+=blueScale;
				u+=uScale; v+=vScale;
			}
		}
	}

	/**
	 * Returns the index the texture was added at; passing it to setEnvironmentMap(int) selects
	 * that texture.
	 */
	public final int setEnvironmentMap(Texture texture)
	{
		// environmentCount is passed before incrementing, and the slot it gave is returned.
		textures=addTexture(texture, textures, environmentCount++);
		return(environmentCount - 1);
	}
	
	/**
	 * Selects which added texture drawFace reads; it is read only while environment mapping is on.
	 */
	public final void setEnvironmentMap(int i)
	{
		textureIndex=i;
	}
	
	/**
	 * Switches environment mapping on or off for every face drawn afterwards.
	 */
	public final void setEnvMapping(boolean status)
	{
		textured=status;
	}
	
	/**
	 * Values outside 0..1 are ignored. A value of 0.75 gives reflectScale 192, and drawFace then
	 * weights the environment colour by 0.25.
	 */
	public final void setReflectivity(double value)
	{
		if (value<0 || value>1) { return; }
		reflectivity=value;
		reflectScale=(int)(reflectivity*256);
	}
	
	/**
	 * @param value in 0..1
	 */
	public final void setTransparency(double value)
	{
		// Out-of-range values are ignored. The value is kept as a whole percent of background to
		// keep, so 0.3 keeps 30%, while 0.004 becomes 0 and turns transparency off.
		if (value<0 || value>1) return;
		transparentPercent=(int)(value*100);
		transparent=true;		
		if (transparentPercent==0) { transparent=false; } 
	}
	
}
