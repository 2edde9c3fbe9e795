package com.pelnerel.jazz3d3;

/**
 * Renders solid objects, flat or Gouraud shaded according to the
 * current drawing mode, with optional environment mapping and
 * transparency.
 */
public class RenderSolid extends Render {
  int blueStart;
  int blueEnd;
  float stepU;
  float stepV;
  int colour;
  int texel;
  int uScale;
  int vScale;
  /**
   * Environment-mapping enabled/disabled.
   */
  boolean environmentMapping;
  /**
   * Number of environment maps added with setEnvironmentMap(Texture).
   */
  int environmentCount;
  int widthBits;
  int heightBits;
  Shape shape;
  int reflectBlue;
  int reflectGreen;
  double fogFar;
  double fogNear;
  int reflectRed;
  int greenStart;
  int greenEnd;
  double minDepthBiased;
  int blue;
  int red;
  float u;
  float uEnd;
  float v;
  float vEnd;
  int redStart;
  int redEnd;
  /**
   * Reflectivity (0 to 1).
   */
  double reflectivity;
  int reflectScale;
  /**
   * Transparency fraction.
   */
  double transparencyFrac;
  /**
   * Transparency blend factor (0 to 256).
   */
  int transparencyScale;
  int opaqueScale;
  int existing;
  float startX;
  float endX;
  float startY;
  float endY;
  double[] depths;
  /**
   * Far clip depth, including depth bias.
   */
  double maxDepthBiased;
  /**
   * List of lights affecting the drawn polygons.
   */
  Light[] lightSources;
  /**
   * Left-edge colour components.
   */
  int[] leftBlue;
  int[] leftGreen;
  /**
   * U coord for left-edge pixel.
   */
  float[] leftU;
  /**
   * V texture coord for left-edge pixel.
   */
  float[] leftV;
  int[] leftRed;
  int green;
  int mixRed;
  int packedRed;
  /**
   * Destination buffer for pixels.
   */
  int[] pixels;
  /**
   * Right-edge colour components.
   */
  int[] rightBlue;
  int[] rightGreen;
  /**
   * U texture coord for right-edge pixel.
   */
  float[] rightU;
  /**
   * V texture coord for right-edge pixel.
   */
  float[] rightV;
  int[] rightRed;
  int mixBlue;
  int packedBlue;
  /**
   * Transparency enabled/disabled.
   */
  boolean hasTransparency;
  /**
   * Temporary value for swapping.
   */
  float tmp;
  int mixGreen;
  int packedGreen;
  double fogInverseRange;
  double fogScale;
  double transparencyPercent;

  /**
   * Return copy of this renderer.
   */
  public Render cloneRenderer() {
    // Only the drawing mode carries over; environment mapping, reflectivity and transparency start
    // from the constructor defaults.
    Render render = new RenderSolid();
    render.setDrawingMode(super.drawingMode);
    return render;
  }

  /**
   * Render specified item to given pixel buffer.
   *
   * @param object
   *     Object to be rendered.
   * @param pixels
   *     Pixel buffer to store image.
   * @param depths
   *     Z buffer for hidden-surface removal.
   * @param lights
   *     List of light sources to be applied.
   * @param checkBounds
   *     If set, objects that are not ready are skipped.
   */
  final void render(Object3d object, int[] pixels, double[] depths,
                    Light[] lights, boolean checkBounds) {
    this.object = object;
    this.pixels = pixels;
    this.depths = depths;
    lightSources = lights;
    projectVertices();

    // projectVertices() has already run, so skipping an object that is not ready leaves the
    // renderer state reset.
    if (checkBounds)
      if (!this.object.isBoundsVisible())
        return;

    // precompute vertex shading
    if (super.drawingMode == GOURAUD)
      // do glowing vertices
      for (int j = 0; j < this.object.vertexCount; j++) {
        Vertex vertex;
        vertex = this.object.vertices[j];
        red = 0;
        green = 0;
        blue = 0;
        // sum light sources
        for (int k = 0; k < lightSources.length; k++) {
          LightColor c = lightSources[k].shade(vertex, this.object);
          red += c.red;
          green += c.green;
          blue += c.blue;
        }
        // prevent range overflow
        if (red > vertex.maxRed)
          red = vertex.maxRed;
        if (green > vertex.maxGreen)
          green = vertex.maxGreen;
        if (blue > vertex.maxBlue)
          blue = vertex.maxBlue;
        // if no shading, use default colour
        if (red < this.object.ambientRed)
          red = this.object.ambientRed;
        if (green < this.object.ambientGreen)
          green = this.object.ambientGreen;
        if (blue < this.object.ambientBlue)
          blue = this.object.ambientBlue;
        // Vertex colours are stored in 16.16 fixed point; drawShadedSpans reads the integer part
        // back with >> 16 or the 0xff0000 mask.
        vertex.red = red << 16;
        vertex.green = green << 16;
        vertex.blue = blue << 16;
      }

    if (Render.FOG) {
      fogNear = World.fogStart + World.depthResetCountdown;
      fogFar = World.fogEnd + World.depthResetCountdown;
      fogInverseRange = 1 / (World.fogEnd - World.fogStart);
      // Kept with its fraction: near 1, far 101 gives 256 * 0.01 = 2.56.
      fogScale = 256 * fogInverseRange;
    }

    minDepthBiased = Render.HITHER + World.depthResetCountdown;
    maxDepthBiased = Render.maximumDistance + World.depthResetCountdown;

    // Recomputed on every render, so setTransparency takes effect from the next object drawn. A
    // percent of 25 gives opaqueScale 192 and transparencyScale 64.
    if (hasTransparency) {
      transparencyFrac = transparencyPercent / 100;
      opaqueScale = (int) (256 * ((100 - transparencyPercent) / 100));
      transparencyScale = (int) (256 * transparencyFrac);
    }

    // render triangles
    for (int i = 0; i < this.object.faceCount; i++)
      if (!this.object.isBackFacing(this.object.faces[i]) && this.object.isOnScreen(this.object.faces[i]))
        drawFace(i);
  }

  /**
   * Draw specified face.
   */
  final void drawFace(int faceIndex) {
    // max. display bounds for face
    super.maxY = 0;
    super.minY = Render.height;

    // pointers to face and vertices
    shape = object.faces[faceIndex];

    // calculate face, if necessary
    if (super.drawingMode != GOURAUD) {
      // flat shading
      red = 0;
      green = 0;
      blue = 0;

      // sum light sources
      for (int j = 0; j < lightSources.length; j++) {
        LightColor c = lightSources[j].shade(shape, object);
        red += c.red;
        green += c.green;
        blue += c.blue;
      }
      // prevent range overflow
      if (red > shape.red)
        red = shape.red;
      if (green > shape.green)
        green = shape.green;
      if (blue > shape.blue)
        blue = shape.blue;
      // if no shading, use default colour
      if (red < object.ambientRed)
        red = object.ambientRed;
      if (green < object.ambientGreen)
        green = object.ambientGreen;
      if (blue < object.ambientBlue)
        blue = object.ambientBlue;
      packedRed = red << 16;
      packedGreen = green << 8;
      packedBlue = blue;

      // Packs 0xRRGGBB: red 200, green 100, blue 50 give 0xC86432.
      colour = packedRed + packedGreen + packedBlue;
    }

    super.vertexA = object.vertices[shape.vertexA];
    super.vertexB = object.vertices[shape.vertexB];
    super.vertexC = object.vertices[shape.vertexC];

    super.isQuad = false;

    // A fourth index below this bound marks the shape as a Quad, and only then is it cast and its
    // fourth vertex fetched; any larger value leaves the face a triangle.
    if (shape.vertexD < Shape.NO_VERTEX) {
      super.vertexD = object.vertices[((Quad) shape).vertexD];
      super.isQuad = true;
    }

    // set environment-mapping parameters
    if (environmentMapping) {
      if (super.drawingMode == GOURAUD) {
        reflectRed = (int) ((shape.red << 16) * (1 - reflectivity));
        reflectGreen = (int) ((shape.green << 8) * (1 - reflectivity));
        reflectBlue = (int) (shape.blue * (1 - reflectivity));
      } else {
        // The lit colour is weighted by (1 - reflectivity) and the texel by reflectScale / 256:
        // reflectivity 0.5, blue 200 and texel blue 100 give 100 + 50 = 150.
        reflectRed = (int) ((red << 16) * (1 - reflectivity));
        reflectGreen = (int) ((green << 8) * (1 - reflectivity));
        reflectBlue = (int) (blue * (1 - reflectivity));
      }
      // activeTexture must point at a map already added with setEnvironmentMap(Texture).
      super.texelData = super.textures[super.activeTexture].pixels;
      widthBits = super.textures[super.activeTexture].widthShift;
      // Shift binds looser than minus, so this is (1 << (widthBits - 1)) - 1; widthBits 8 gives
      // 127, the constructor's default.
      uScale = (1 << widthBits - 1) - 1;
      heightBits = super.textures[super.activeTexture].heightShift;
      vScale = (1 << heightBits - 1) - 1;
    }

    // prepare edge tables
    sortByY(super.isQuad);

    // rasterise the face
    if (super.isQuad)
      drawQuad(super.vertexA, super.vertexB, super.vertexC, super.vertexD);
    else
      drawTriangle(super.vertexA, super.vertexB, super.vertexC);

    // draw spans, either shaded or flat-filled
    if (super.drawingMode == GOURAUD)
      drawShadedSpans();
    else
      drawSpans();
  }

  /**
   * Draw horizontal spans of current face.
   */
  final void drawSpans() {
    // iterate through lines
    for (int y = super.minY; y < super.maxY; y++) {
      // left and right edge depths
      double zLeft = super.leftDepths[y];
      double zRight = super.rightDepths[y];

      // edge X coordinates (16.16 fixed)
      int xStart = super.leftBounds[y] >> 16;
      int xEnd = super.rightBounds[y] >> 16;

      // edge texture coordinates
      u = leftU[y];
      v = leftV[y];
      uEnd = rightU[y];
      vEnd = rightV[y];

      // if edges are swapped, swap back each edge
      if (xStart > xEnd) {
        int swapX = xStart;
        xStart = xEnd;
        xEnd = swapX;
        double swapZ = zLeft;
        zLeft = zRight;
        zRight = swapZ;

        tmp = u;
        u = uEnd;
        uEnd = tmp;
        tmp = v;
        v = vEnd;
        vEnd = tmp;
      }

      // if left edge is off-screen, adjust to on-screen pos
      if (xStart < 0) {
        double frac;
        if (xEnd != xStart)
          frac = (double) xEnd / (xEnd - xStart);
        else
          frac = 1;
        zLeft = zRight - frac * (zRight - zLeft);
        double uDelta = frac * (uEnd - u);
        u = uEnd - (float) uDelta;
        double vDelta = frac * (vEnd - v);
        v = vEnd - (float) vDelta;
        xStart = 0;
      }

      double zStep = zRight - zLeft;
      stepU = uEnd - u;
      stepV = vEnd - v;
      // if we have a scanline, calculate interpolation values
      if (xStart != xEnd) {
        int span = xEnd - xStart;
        // per-pixel interpolation values
        zStep /= span;
        stepU /= span;
        stepV /= span;
      }

      // clip right edge to screen
      if (xEnd >= Render.width)
        xEnd = Render.width - 1;

      // rasterise this scanline
      int index = y * Render.width + xStart - 1;
      // Depth bias is added here because minDepthBiased, maxDepthBiased, fogNear and fogFar all
      // include it, and the biased z is what goes into the Z buffer.
      double z = zLeft + World.depthResetCountdown;

      if (Render.FOG)
        // render with fog
        for (int x = xStart; x < xEnd; x++) {
          // Check Depth Buffer
          if (z > fogNear) {
            if (z < fogFar && z < depths[++index] && z < maxDepthBiased) {
              if (environmentMapping) {
                // get texel from reflection map
                texel = super.texelData[((int) u << widthBits) + (int) v];
                // blend texel with current RGB
                packedRed = ((texel & RED_MASK) >> 8) * reflectScale + reflectRed;
                packedGreen = ((texel & GREEN_MASK) * reflectScale >> 8) + reflectGreen;
                packedBlue = ((texel & 0xff) * reflectScale >> 8) + reflectBlue;
                colour = (packedRed & RED_MASK) | (packedGreen & GREEN_MASK) | packedBlue;
              }

              // if we have transparency, blend in background pixel
              if (hasTransparency) {
                // get pixel from destination
                existing = pixels[index];

                // blend new pixel with existing pixel
                mixRed = (packedRed * opaqueScale >> 8) + (((existing & RED_MASK) >> 8) * transparencyScale);
                mixGreen = (packedGreen * opaqueScale >> 8) + (((existing & GREEN_MASK) * transparencyScale) >> 8);
                mixBlue = (packedBlue * opaqueScale >> 8) + (((existing & 0xff) * transparencyScale) >> 8);
                // build RGB colour
                colour = (mixRed & RED_MASK) | (mixGreen & GREEN_MASK) | mixBlue;
              }

              // calculate fog
              int fogAmount = (int) (256 - ((fogFar - z) * fogScale));

              // get RGB components
              mixRed = colour & RED_MASK;
              mixGreen = colour & GREEN_MASK;
              mixBlue = colour & 0xff;

              // mix with fog colour
              mixRed += ((Render.FOG_RED - mixRed) * fogAmount) >> 8;
              mixGreen += ((Render.FOG_GREEN - mixGreen) * fogAmount) >> 8;
              mixBlue += ((Render.FOG_BLUE - mixBlue) * fogAmount) >> 8;

              // draw pixel
              pixels[index] = (mixRed & RED_MASK) | (mixGreen & GREEN_MASK) | mixBlue;

              // update Z buffer
              depths[index] = z;
            }
          } else {
            // Near Clip
            if (z < depths[++index] && z > minDepthBiased && z < maxDepthBiased) {
              // if environment mapping, draw it
              if (environmentMapping) {
                // get texel from reflection map
                texel = super.texelData[((int) u << widthBits) + (int) v];
                // blend texel with current RGB
                packedRed = ((texel & RED_MASK) >> 8) * reflectScale + reflectRed;
                packedGreen = ((texel & GREEN_MASK) * reflectScale >> 8) + reflectGreen;
                packedBlue = ((texel & 0xff) * reflectScale >> 8) + reflectBlue;
                colour = (packedRed & RED_MASK) | (packedGreen & GREEN_MASK) | packedBlue;
              }

              // if we have transparency, blend in background pixel
              if (hasTransparency) {
                // get pixel from destination
                existing = pixels[index];

                // blend new pixel with existing pixel
                mixRed = (packedRed * opaqueScale >> 8) + (((existing & RED_MASK) >> 8) * transparencyScale);
                mixGreen = (packedGreen * opaqueScale >> 8) + (((existing & GREEN_MASK) * transparencyScale) >> 8);
                mixBlue = (packedBlue * opaqueScale >> 8) + (((existing & 0xff) * transparencyScale) >> 8);

                // build RGB colour
                colour = (mixRed & RED_MASK) | (mixGreen & GREEN_MASK) | mixBlue;
              }
              pixels[index] = colour;
              // update Z buffer
              depths[index] = z;
            }
          }
          // increment position and interpolators
          z += zStep;
          u += stepU;
          v += stepV;
        }
      else
        // render without fog
        for (int x = xStart; x < xEnd; x++) {
          // Check Depth Buffer
          if (z < depths[++index] && z > minDepthBiased && z < maxDepthBiased) {
            // if environment mapping, draw it
            if (environmentMapping) {
              // get texel from reflection map
              texel = super.texelData[((int) u << widthBits) + (int) v];
              // blend texel with current RGB
              packedRed = ((texel & RED_MASK) >> 8) * reflectScale + reflectRed;
              packedGreen = ((texel & GREEN_MASK) * reflectScale >> 8) + reflectGreen;
              packedBlue = ((texel & 0xff) * reflectScale >> 8) + reflectBlue;
              colour = (packedRed & RED_MASK) | (packedGreen & GREEN_MASK) | packedBlue;
            }

            // if we have transparency, blend in background pixel
            if (hasTransparency) {
              // get pixel from destination
              existing = pixels[index];

              // blend new pixel with existing pixel
              mixRed = (packedRed * opaqueScale >> 8) + (((existing & RED_MASK) >> 8) * transparencyScale);
              mixGreen = (packedGreen * opaqueScale >> 8) + (((existing & GREEN_MASK) * transparencyScale) >> 8);
              mixBlue = (packedBlue * opaqueScale >> 8) + (((existing & 0xff) * transparencyScale) >> 8);

              // build RGB colour
              colour = (mixRed & RED_MASK) | (mixGreen & GREEN_MASK) | mixBlue;
            }
            pixels[index] = colour; // store pixel to buffer

            // update Z buffer
            depths[index] = z;
          }
          // increment position and interpolators
          z += zStep;
          u += stepU;
          v += stepV;
        }
    }
  }

  /**
   * Draw shaded spans of current face.
   */
  final void drawShadedSpans() {
    // iterate through lines
    for (int y = super.minY; y < super.maxY; y++) {
      // Edge X coordinates (integer part)
      int xStart = super.leftBounds[y] >> 16;
      int xEnd = super.rightBounds[y] >> 16;

      // left and right edge depths
      double zLeft = super.leftDepths[y];
      double zRight = super.rightDepths[y];

      // edge colour components
      int redLeft = leftRed[y];
      int greenLeft = leftGreen[y];
      int blueLeft = leftBlue[y];
      int redRight = rightRed[y];
      int greenRight = rightGreen[y];
      int blueRight = rightBlue[y];

      // edge texture coordinates
      u = leftU[y];
      v = leftV[y];
      uEnd = rightU[y];
      vEnd = rightV[y];

      // if edges are swapped, swap back each edge
      if (xStart > xEnd) {
        int swapX = xStart;
        xStart = xEnd;
        xEnd = swapX;
        int swapRed = redRight;
        redRight = redLeft;
        redLeft = swapRed;
        int swapGreen = greenRight;
        greenRight = greenLeft;
        greenLeft = swapGreen;
        int swapBlue = blueRight;
        blueRight = blueLeft;
        blueLeft = swapBlue;
        double swapZ = zLeft;
        zLeft = zRight;
        zRight = swapZ;

        tmp = u;
        u = uEnd;
        uEnd = tmp;
        tmp = v;
        v = vEnd;
        vEnd = tmp;
      }

      // if left edge is off-screen, adjust to on-screen pos
      if (xStart < 0) {
        double frac = (double) xEnd / (xEnd - xStart);
        redLeft = redRight - (int) (frac * (redRight - redLeft));
        greenLeft = greenRight - (int) (frac * (greenRight - greenLeft));
        blueLeft = blueRight - (int) (frac * (blueRight - blueLeft));
        zLeft = zRight - frac * (zRight - zLeft);
        double uDelta = frac * (uEnd - u);
        u = uEnd - (float) uDelta;
        double vDelta = frac * (vEnd - v);
        v = vEnd - (float) vDelta;
        xStart = 0;
      }

      double zStep = zRight - zLeft;
      stepU = uEnd - u;
      stepV = vEnd - v;
      // colour interpolation values
      int redSpan = redRight - redLeft;
      int greenSpan = greenRight - greenLeft;
      int blueSpan = blueRight - blueLeft;

      // Red already sits in bits 16-23; green moves down 8 and blue down 16, e.g. green 100 stored
      // as 0x640000 becomes 0x6400.
      colour = (redLeft & RED_MASK) + ((greenLeft & RED_MASK) >> 8) + (blueLeft >> 16);

      // if we have a scanline, calculate interpolation values
      if (xStart != xEnd) {
        int span = xEnd - xStart;
        // per-pixel interpolation values
        zStep /= span;
        // Integer division keeps sub-level steps because the values are 16.16: red 0 to 255 over
        // 100 pixels steps by 16711680 / 100 = 167116, about 2.55 per pixel.
        redSpan /= span;
        greenSpan /= span;
        blueSpan /= span;
        stepU /= span;
        stepV /= span;
      }

      // clip right edge to screen
      if (xEnd >= Render.width)
        xEnd = Render.width - 1;

      // rasterise this scanline
      int index = y * Render.width + xStart - 1;
      double z = zLeft + World.depthResetCountdown;

      // render with or without fog
      if (Render.FOG)
        // render with fog
        for (int x = xStart; x < xEnd; x++) {
          // check Z buffer
          if (z > fogNear) {
            if (z < fogFar && z < depths[++index] && z < maxDepthBiased) {
              // if environment mapping, draw it
              if (environmentMapping) {
                // get texel from reflection map
                texel = super.texelData[((int) u << widthBits) + (int) v];
                // calculate packed RGB colour
                packedRed = ((((texel & RED_MASK) >> 8) * reflectScale + reflectRed >> 8)
                    * (redLeft >> 16));
                // greenLeft >> 16 is the lit level 0-255, so the final >> 8 scales the reflected
                // green by the vertex lighting.
                packedGreen = (((((texel & GREEN_MASK) * reflectScale) >> 8) + reflectGreen)
                    * (greenLeft >> 16)) >> 8;
                packedBlue = (((((texel & 0xff) * reflectScale) >> 8) + reflectBlue)
                    * (blueLeft >> 16)) >> 8;
                colour = (packedRed & RED_MASK) | (packedGreen & GREEN_MASK) | packedBlue;
              }
              // otherwise, draw Gouraud shaded pixels
              else
                colour = (redLeft & RED_MASK) | ((greenLeft & RED_MASK) >> 8) | (blueLeft >> 16);

              // if we have transparency, blend in background pixel
              if (hasTransparency) {
                existing = pixels[index];
                // blend new pixel with existing pixel
                mixRed = ((redLeft >> 8) * opaqueScale) + ((existing & RED_MASK) >> 8)
                    * transparencyScale;
                mixGreen = (((greenLeft >> 8) * opaqueScale) >> 8) + (((existing & GREEN_MASK) * transparencyScale) >> 8);
                mixBlue = (((blueLeft >> 16) * opaqueScale) >> 8) + (((existing & 0xff) * transparencyScale) >> 8);
                // build RGB colour
                colour = (mixRed & RED_MASK) | (mixGreen & GREEN_MASK) | mixBlue;
              }

              // calculate fog
              int fogAmount = (int) (256 - ((fogFar - z) * fogScale));

              // get RGB components
              mixRed = colour & RED_MASK;
              mixGreen = colour & GREEN_MASK;
              mixBlue = colour & 0xff;

              // mix with fog colour
              mixRed += ((Render.FOG_RED - mixRed) * fogAmount) >> 8;
              mixGreen += ((Render.FOG_GREEN - mixGreen) * fogAmount) >> 8;
              mixBlue += ((Render.FOG_BLUE - mixBlue) * fogAmount) >> 8;

              pixels[index] = (mixRed & RED_MASK) | (mixGreen & GREEN_MASK) | mixBlue;

              // update Z buffer
              depths[index] = z;
            }
          } else {
            if (z < depths[++index] && z > minDepthBiased && z < maxDepthBiased) {
              // if environment mapping, draw it
              if (environmentMapping) {
                // get texel from reflection map
                texel = super.texelData[((int) u << widthBits) + (int) v];
                packedRed = ((((texel & RED_MASK) >> 8) * reflectScale + reflectRed) >> 8)
                    * (redLeft >> 16);
                packedGreen = ((((((texel & GREEN_MASK) * reflectScale) >> 8) + reflectGreen)
                    * (greenLeft >> 16))) >> 8;
                packedBlue = ((((((texel & 0xff) * reflectScale) >> 8) + reflectBlue)
                    * (blueLeft >> 16))) >> 8;
                colour = (packedRed & RED_MASK) | (packedGreen & GREEN_MASK) | packedBlue;
              }
              // otherwise, draw Gouraud shaded pixels
              else
                colour = (redLeft & RED_MASK) | ((greenLeft & RED_MASK) >> 8) | (blueLeft >> 16);

              // if we have transparency, blend in background pixel
              if (hasTransparency) {
                existing = pixels[index];

                // blend new pixel with existing pixel
                mixRed = ((redLeft >> 8) * opaqueScale) + (((existing & RED_MASK) >> 8) * transparencyScale);
                mixGreen = (((greenLeft >> 8) * opaqueScale) >> 8) + (((existing & GREEN_MASK) * transparencyScale) >> 8);
                mixBlue = (((blueLeft >> 16) * opaqueScale) >> 8) + (((existing & 0xff) * transparencyScale) >> 8);
                // build RGB colour
                colour = (mixRed & RED_MASK) | (mixGreen & GREEN_MASK) | mixBlue;
              }
              pixels[index] = colour; // store pixel to buffer
              // update Z buffer
              depths[index] = z;
            }
          }

          // increment position and interpolators
          redLeft += redSpan;
          greenLeft += greenSpan;
          blueLeft += blueSpan;
          z += zStep;
          u += stepU;
          v += stepV;
        }
      else
        // render without fog
        for (int x = xStart; x < xEnd; x++) {
          // check Z buffer
          if (z < depths[++index] && z > minDepthBiased && z < maxDepthBiased) {
            // if environment mapping, draw it
            if (environmentMapping) {
              // get texel from reflection map
              texel = super.texelData[((int) u << widthBits) + (int) v];
              // calculate packed RGB colour
              packedRed = ((((texel & RED_MASK) >> 8) * reflectScale + reflectRed >> 8)
                  * (redLeft >> 16));
              packedGreen = (((((texel & GREEN_MASK) * reflectScale) >> 8) + reflectGreen)
                  * (greenLeft >> 16)) >> 8;
              packedBlue = (((((texel & 0xff) * reflectScale) >> 8) + reflectBlue)
                  * (blueLeft >> 16)) >> 8;
              colour = (packedRed & RED_MASK) | (packedGreen & GREEN_MASK) | packedBlue;
            }
            // otherwise, draw Gouraud shaded pixels
            else {
              colour = (redLeft & RED_MASK) | ((greenLeft & RED_MASK) >> 8)
                  | (blueLeft >> 16);
            }

            // if we have transparency, blend in background pixel
            if (hasTransparency) {
              // get pixel from destination
              existing = pixels[index];
              // blend new pixel with existing pixel
              mixRed = ((redLeft >> 8) * opaqueScale) + (((existing & RED_MASK) >> 8) * transparencyScale);
              mixGreen = (((greenLeft >> 8) * opaqueScale) >> 8) + (((existing & GREEN_MASK) * transparencyScale) >> 8);
              mixBlue = (((blueLeft >> 16) * opaqueScale) >> 8) + (((existing & 0xff) * transparencyScale) >> 8);
              // build RGB colour
              colour = (mixRed & RED_MASK) | (mixGreen & GREEN_MASK) | mixBlue;
            }

            pixels[index] = colour; // store pixel to buffer

            // update Z buffer
            depths[index] = z;
          }

          // increment position and colour components
          redLeft += redSpan;
          greenLeft += greenSpan;
          blueLeft += blueSpan;
          z += zStep;
          u += stepU;
          v += stepV;
        }
    }
  }

  /**
   * Allocate memory for drawing buffers.
   */
  final void init() {
    // One entry per scan row, sized from Render.height at the time of the call.
    allocateBuffers();
    leftV = new float[Render.height];
    rightV = new float[Render.height];
    leftU = new float[Render.height];
    rightU = new float[Render.height];
    leftRed = new int[Render.height];
    rightRed = new int[Render.height];
    leftGreen = new int[Render.height];
    rightGreen = new int[Render.height];
    leftBlue = new int[Render.height];
    rightBlue = new int[Render.height];
  }

  /**
   * Constructor:
   */
  public RenderSolid() {
    // widthBits 8 and uScale 127 agree with the formula used in drawFace.
    widthBits = 8;
    uScale = 127;
    heightBits = 8;
    vScale = 127;
    environmentMapping = false;
    reflectivity = 1;
    reflectScale = 256;
    hasTransparency = false;
    super.drawingMode = FLAT;// default mode
  }

  /**
   * Set up left or right edge of polygon on current line.
   */
  final void drawEdge(Vertex start, Vertex end, boolean left) {
    // edge start and end coordinates,
    // and colour components (16.16 fixed)
    startX = start.screenX;
    endX = end.screenX;
    startY = start.screenY;
    endY = end.screenY;
    redStart = start.red;
    redEnd = end.red;
    greenStart = start.green;
    greenEnd = end.green;
    blueStart = start.blue;
    blueEnd = end.blue;

    // get Y limits for edge
    int startRow = (int) Math.ceil(startY - 0.5);
    int endRow = (int) Math.ceil(endY - 0.5);

    // get starting/ending texture coordinates
    float startU = start.normalX * uScale;
    float endU = end.normalX * uScale;
    float startV = start.normalY * vScale;
    float endV = end.normalY * vScale;

    // depth values
    float startZ = start.viewZ;
    float endZ = end.viewZ;

    // interpolation steps
    float dx = 0.0f;
    float dz = 0.0f;
    float dRed = 0.0f;
    float dGreen = 0.0f;
    float dBlue = 0.0f;
    float dU = 0.0f;
    float dV = 0.0f;

    // calculate interpolation values
    float spanY = endY - startY;
    // An edge that starts and ends in the same row uses a span of 1, avoiding division by zero or
    // a near-zero height.
    if (startRow == endRow)
      spanY = 1.0f;

    dx = (endX - startX) / spanY;
    dz = (endZ - startZ) / spanY;
    dRed = (redEnd - redStart) / spanY;
    dGreen = (greenEnd - greenStart) / spanY;
    dBlue = (blueEnd - blueStart) / spanY;
    dU = (endU - startU) / spanY;
    dV = (endV - startV) / spanY;

    // calculate skew value
    float skew = (float) (startRow - (startY - 0.5));

    // make sure we don't try to plot offscreen
    if (startRow < 0) {
      startX -= startRow * dx;
      startZ -= startRow * dz;
      redStart -= startRow * dRed;
      greenStart -= startRow * dGreen;
      blueStart -= startRow * dBlue;
      startU -= startRow * dU;
      startV -= startRow * dV;
      startRow = 0;
    }

    // set initial values
    int xFixed = (int) ((startX + skew * dx) * 65536);
    int redCur = (int) (redStart + skew * dRed);
    int greenCur = (int) (greenStart + skew * dGreen);
    int blueCur = (int) (blueStart + skew * dBlue);
    float zCur = (startZ + skew * dz);
    float uCur = (startU + skew * dU);
    float vCur = (startV + skew * dV);

    // make sure we don't plot off-screen
    if (endRow >= Render.height)
      endRow = Render.height - 1;

    // update max Y extent of poly
    if (startY < super.minY)
      super.minY = startRow;
    if (endY > super.maxY)
      super.maxY = endRow;

    // X step in 16.16 fixed point
    int xStep = (int) (dx * 65536);

    if (left)
      // set left edge
      for (int y = startRow; y <= endRow; y++) {
        // set edge info
        super.leftBounds[y] = xFixed;
        super.leftDepths[y] = zCur;
        // set texture coords
        leftU[y] = uCur + uScale;
        leftV[y] = vCur + vScale;
        // set colour components
        leftRed[y] = redCur;
        leftGreen[y] = greenCur;
        leftBlue[y] = blueCur;

        // increment interpolators
        xFixed += xStep;
        zCur += dz;
        // Compound assignment narrows back to int each row; with colours in 16.16 the dropped
        // fraction is under 1/65536 of a colour level.
        redCur += dRed;
        greenCur += dGreen;
        blueCur += dBlue;
        uCur += dU;
        vCur += dV;
      }
    else
      // set right edge
      for (int y = startRow; y <= endRow; y++) {
        // set edge info
        super.rightBounds[y] = xFixed;
        super.rightDepths[y] = zCur;
        // set texture coords
        rightU[y] = uCur + uScale;
        rightV[y] = vCur + vScale;
        // set colour components
        rightRed[y] = redCur;
        rightGreen[y] = greenCur;
        rightBlue[y] = blueCur;
        // increment interpolators
        xFixed += xStep;
        zCur += dz;
        redCur += dRed;
        greenCur += dGreen;
        blueCur += dBlue;
        uCur += dU;
        vCur += dV;
      }
  }

  /**
   * Insert given texture into reflection map list at environmentCount,
   * and return environmentCount.
   */
  public final int setEnvironmentMap(Texture texture) {
    // Post-increment passes the old count as the insert position, which is returned.
    super.textures = appendTexture(texture, super.textures, environmentCount++);
    return environmentCount - 1;
  }

  /**
   * Set activeTexture to given value.
   */
  public final void setEnvironmentMap(int index) {
    super.activeTexture = index;
  }

  /**
   * Enabled/disabled environment mapping of solid items.
   */
  public final void setEnvMapping(boolean value) {
    environmentMapping = value;
  }

  /**
   * Set Reflectivity (0 - no reflection, 1 - full reflection).
   */
  public final void setReflectivity(double value) {
    // Out-of-range values are ignored and the previous reflectivity stays; 0.5 gives reflectScale
    // 128.
    if (value < 0 || value > 1)
      return;
    reflectivity = value;
    reflectScale = (int) (reflectivity * 256);
  }

  /**
   * Set transparency (0 - opaque, 1 - transparent).
   */
  public final void setTransparency(double value) {
    if (value < 0 || value > 1)
      return;
    // Truncated to whole percent, so values below 0.01 become 0 and turn transparency off.
    transparencyPercent = (int) (value * 100);
    // enable transparency if user sets density
    hasTransparency = true;
    // disable it for density 0
    if (transparencyPercent == 0)
      hasTransparency = false;
  }
}
