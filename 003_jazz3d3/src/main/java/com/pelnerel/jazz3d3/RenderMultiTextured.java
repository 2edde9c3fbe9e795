/*
 * Adds a second texture bank to the high-quality textured renderer and merges both banks per
 * pixel. prepareTextures runs per face: after the superclass sets up bank 1, it loads bank 2's
 * image, transparent colour and fixed point sizes. sampleTextures reads both banks, directly or
 * filtered when World.mipmapEnabled is set. It merges them by mode: ADD overlays bank 2 where it
 * is not transparent, and MIX weights the two. Each shade method lights that merged colour and
 * passes -1 through for transparent pixels.
 */
package com.pelnerel.jazz3d3;

public class RenderMultiTextured extends RenderTexturedHQ {

  /**
   * countB is the number of stored bank 2 textures, and indexB picks the one used when faces do
   * not choose their own.
   */
  Texture[] bankTextures;
  int countB;
  int indexB;
  
  int[] pixelsB;
  /**
   * colorA holds the top-left texel from the last sampleBlended call and colorB holds bank 2's
   * transparent colour; both start at -1.
   */
  int colorA;
  int colorB;
  /**
   * These defaults match a 256x256 texture; prepareTextures overwrites them per face.
   */
  int shiftA = 16;
  int shiftB = 8;
  int log2SizeA = 8;
  int maxA = 254;
  int maxB = 254;
  int sizeA = 256;
  int sizeB = 256;

  double mixAmount;
  int weightA = 65536;
  int weightB;
  int mode;
  
  public static final int ADD = 0;
  public static final int MIX = 1;

  public RenderMultiTextured()
  {
    bankTextures = new Texture[1];
    colorA = colorB = -1;
  }
  
  public final void setMixAmount(double amount)
  {
    // Clamps to 0..1. An amount of 0.25 gives weightB 16384 and weightA 49152, a 75/25 mix
    // favouring bank 1.
    amount = (amount > 1) ? 1 : (amount < 0) ? 0 : amount;
    mixAmount = amount;
    weightB = (int)(amount * 65536.0);
    weightA = (65536 - weightB);
  }
  
  public final void setMode(int newMode)
  {
    // Clamps to ADD (0) or MIX (1), so 5 becomes MIX.
    newMode = (newMode > 1) ? 1 : (newMode < 0) ? 0 : newMode;
    mode = newMode;
  }
  
  public final void setTextureBank1(int index)
  {
    indexA = index;
  }
  
  public final int setTextureBank1(Texture texture) 
  {
    return setTexture(texture);
  }
  
  public final int setTextureBank2(Texture texture)
  {
    // countB post-increments, so the first call stores at slot 0 and returns 0.
    bankTextures = addTexture(texture, bankTextures, countB++);
    return countB - 1;
  }
  
  public final void setTextureBank2(int index)
  {
    indexB = index;
  }
  
  public Render cloneRenderer()
  {
    // Only drawingMode and mode carry over. The clone has empty banks and the default weights
    // 65536 and 0.
    RenderMultiTextured r = new RenderMultiTextured();
    r.setDrawingMode(drawingMode);
    r.setMode(mode);
    return r;
  }
  
  // Bilinear sample of the bank 2 image at the fixed point
  // coordinates (u, v); the top left texel is kept in colorA
  final int sampleBlended(int u, int v, int[] image)
  {
    // Texel coordinates are clamped to 0..size-2 so the +1 neighbours stay inside, then wrapped
    // with %.
    int iu = u >> shiftA;
    int iv = v >> shiftB;
    iu = (iu > maxA) ? maxA : iu;
    iv = (iv > maxB) ? maxB : iv;
    iu = (iu < 0) ? 0 : iu;
    iv = (iv < 0) ? 0 : iv;
    
    // The low 16 bits are the position within the texel, scaled to 0..1.
    float fracU = (u & 0xffff) * 1.5259022e-05F;
    float fracV = (v & 0xffff) * 1.5259022e-05F;
    float oneMinusFracU = 1.0f - fracU;
    float oneMinusFracV = 1.0f - fracV;
    
    // Rows are 1 << log2SizeA texels wide. The local colorB below hides the transparent-colour
    // field of the same name.
    colorA = image[((iv % sizeB) << log2SizeA) +
      (iu % sizeA)];
    
    int colorB = image[(((iv + 1) % sizeB) << log2SizeA) +
      (iu % sizeA)];
    
    int colorC = image[((iv % sizeB) << log2SizeA) +
      ((iu + 1) % sizeA)];
    
    int colorD = image[(((iv + 1) % sizeB) << log2SizeA) +
      ((iu + 1) % sizeA)];
    
    // These are 16.16 bilinear weights. fracU 0.25 and fracV 0.5 give 24576 each for the top-left
    // and bottom-left texels and 8192 each for the two right ones.
    int weightA = (int)(oneMinusFracU * oneMinusFracV * 65536.0F);
    int weightB = (int)(oneMinusFracU * fracV * 65536.0F);
    int weightC = (int)(fracU * oneMinusFracV * 65536.0F);
    int weightD = (int)(fracU * fracV * 65536.0F);
    
    return 
        (((((colorA & 0xff00) * weightA) >> 16) & 0xff00) |
         ((((colorA >> 16) * weightA) << 0) & 0xff0000) |
         ((((colorA & 0xff) * weightA) >> 16) & 0xff)) +
        (((((colorB & 0xff00) * weightB) >> 16) & 0xff00) |
         ((((colorB >> 16) * weightB) << 0) & 0xff0000) |
         ((((colorB & 0xff) * weightB) >> 16) & 0xff)) +
        (((((colorC & 0xff00) * weightC) >> 16) & 0xff00) |
         ((((colorC >> 16) * weightC) << 0) & 0xff0000) |
         ((((colorC & 0xff) * weightC) >> 16) & 0xff)) +
        (((((colorD & 0xff00) * weightD) >> 16) & 0xff00) |
         ((((colorD >> 16) * weightD) << 0) & 0xff0000) |
         ((((colorD & 0xff) * weightD) >> 16) & 0xff)); 
  }
  
  final int shadeAdditive()
  {
    // Flat factors end with >> 8, so 256 keeps a channel and 128 halves it. Red is pre-shifted
    // down so its product lands back in the red byte.
    texColor = sampleTextures();
    
    if(texColor == -1)
      return -1;
    
    // The texel layer, scaled by texelIntensity and offset by texelAdd, is averaged with the
    // texture.
    if(texelBlend)
    {
      texel = texels[((int)texelU << shiftTexel) + (int)texelV];
      texelR = (((texel & RED_MASK) >> 8) * texelIntensity + texelAddR) & RED_MASK;
      texelG = (((texel & GREEN_MASK) * texelIntensity) >> 8) + texelAddG & GREEN_MASK;
      texelB = (((texel & BYTE_MASK) * texelIntensity) >> 8) + texelAddB & BYTE_MASK; 
      red = ((((texColor & RED_MASK) >> 1) + (texelR >> 1)) >> 8) * flatR;
      green = ((((texColor & GREEN_MASK) + texelG) >> 1) * flatG) >> 8;
      blue = ((((texColor & BYTE_MASK) + texelB) >> 1) * flatB) >> 8;
    }
    
    else
    {
      red = ((texColor & RED_MASK) >> 8) * flatR;
      green = ((texColor & GREEN_MASK) * flatG) >> 8;
      blue = ((texColor & BYTE_MASK) * flatB) >> 8;
    }
    
    // The shade map colour weighted by shadeWeight is added to the lit colour scaled by
    // shadeValue.
    if (shadeEnabled) {
      shadeColor = shadeMap[shadeOffset];
      red = (((shadeColor & RED_MASK) >> 8) * 
          shadeWeight) + ((red * shadeValue) >> 8);
      green = ((((shadeColor & GREEN_MASK) * shadeWeight) >> 8) + 
          ((green * shadeValue) >> 8));
      blue = ((((shadeColor & BYTE_MASK) * shadeWeight) >> 8) + 
          ((blue * shadeValue) >> 8));
    }
    
    return (((((red) & RED_MASK  ) |
        ((green) & GREEN_MASK) | (blue))));
  }
  
  final int shadeMultiply()
  {
    texColor = sampleTextures();
    
    if(texColor == -1)
      return -1;
    
    if(texelBlend)
    {
      texel = texels[((int)texelU << shiftTexel) + (int)texelV];
      texelR = (((texel & RED_MASK) >> 8) * texelIntensity + texelAddR);
      texelG = (((texel & GREEN_MASK) * texelIntensity) >> 8) + texelAddG;
      texelB = (((texel & BYTE_MASK) * texelIntensity) >> 8) + texelAddB; 
      red = (((texColor & RED_MASK) >> 1) + (texelR >> 1)) >> 8;
      green = ((texColor & GREEN_MASK) + texelG) >> 1;
      blue = ((texColor & BYTE_MASK) + texelB) >> 1;
      // The integer part of each 16.16 Gouraud value is the multiplier, and 256 keeps a channel
      // unchanged.
      red *= (gouraudR >> 16);
      green *= (gouraudG >> 16);
      blue *= (gouraudB >> 16);
      green >>= 8;
      blue >>= 8;
    }
    
    else
    {
      // Red uses gouraudR >> 8 because it starts in the low byte, so the product lands in the red
      // byte.
      red = ((texColor >> 16) * (gouraudR >> 8));
      green = ((((texColor & GREEN_MASK) >> 8) * 
        (gouraudG >> 16)));
      blue = ((((texColor & BYTE_MASK) * (gouraudB >> 16))) >> 8);
    }
    
    if (shadeEnabled) {
      shadeColor = shadeMap[shadeOffset];
      red = (((shadeColor & RED_MASK) >> 8) * 
          shadeWeight) + ((red >> 8) * shadeValue);
      green = (((shadeColor & GREEN_MASK) * shadeWeight) >> 8) + 
           ((green * shadeValue) >> 8);
      blue = (((shadeColor & BYTE_MASK) * shadeWeight) >> 8) + 
           ((blue * shadeValue) >> 8);
    }
    
    return ((red & RED_MASK) | (green & GREEN_MASK) | blue);
  }
  
  final int shadeAverage()
  {
    texColor = sampleTextures();
    if(texColor == -1)
      return -1;
    
    if(texelBlend)
    {
      texel = texels[((int)texelU << shiftTexel) + (int)texelV];
      // A plain 50/50 average with the texel layer; no flat or Gouraud factor applies here.
      red = ((texColor & RED_MASK) >> 1) + ((texel & RED_MASK) >> 1);
      green = (((texColor & GREEN_MASK) + (texel & GREEN_MASK)) 
          >> 1);
      blue = (((texColor & BYTE_MASK) + (texel & BYTE_MASK)) >> 1);
      texColor = (((red) & RED_MASK  ) |
             ((green) & GREEN_MASK) | 
             (blue));
    }
    
    else
    {
      red = (texColor & RED_MASK);
      green = (texColor & GREEN_MASK);
      blue = (texColor & BYTE_MASK);
    }
    
    if (shadeEnabled) {
      shadeColor = shadeMap[shadeOffset];
      texelR = (((shadeColor & RED_MASK) >> 8) * 
          shadeWeight) + ((red * shadeValue) >> 8);
      texelG = ((((shadeColor & GREEN_MASK) * shadeWeight) >> 8) + 
           ((green * shadeValue) >> 8));
      texelB = ((((shadeColor & BYTE_MASK) * shadeWeight) >> 8) + 
           ((blue * shadeValue) >> 8));
      texColor = (((texelR) & RED_MASK  ) |
          ((texelG) & GREEN_MASK) | 
          (texelB));
    }
    
    return texColor;
  }
  
  // Samples both texture banks and combines them by the current
  // mode; returns -1 when both samples are transparent
  final int sampleTextures()
  {
    int pixelA = World.mipmapEnabled ? 
        getAverageColor(u, v, image, shiftU, rowShift, shiftV) : 
        image[((v >> shiftV) % wrapV << rowShift) +
        (u >> shiftU) % wrapU];
    
    int pixelB = (World.mipmapEnabled) ? 
        sampleBlended(u, v, pixelsB) :
        pixelsB[((int)
          ((v >> shiftB) % sizeB) << log2SizeA) + 
          ((int)(u >> shiftA) % sizeA)];
        
        // Returns -1 only when both banks hit their own transparent colour. With mipmapping the
        // tests use lastSample and bank 2's top-left texel colorA.
        if (transparentColor == (World.mipmapEnabled ? lastSample : pixelA) &&
            colorB == (World.mipmapEnabled ? colorA : pixelB)) 
          return -1;
        
        // ADD lets bank 2 win wherever it is not transparent. With mipmapping it returns colorA,
        // or lastSample when that texel is transparent.
        if (mode == 0) {
          if(World.mipmapEnabled)
          {
            if(colorA == colorB)
              return lastSample;
            
            else
              return colorA;
          }
          
          if(pixelB == colorB)
            return pixelA;
          
          else
            return pixelB;
        }
        // MIX takes a per-channel weighted sum. With weights 49152 and 16384, reds 200 and 40 give
        // 200*49152 + 40*16384 = 0xA00000, which is red 160.
        return
            (((((pixelA & GREEN_MASK) * weightA) + ((pixelB & GREEN_MASK) * weightB)) >> 16) 
                & GREEN_MASK) |  
                ((((pixelA >> 16) * weightA) + ((pixelB >> 16) * weightB)) & RED_MASK)  | 
                (((((pixelA & BYTE_MASK) * weightA) + ((pixelB & BYTE_MASK) * weightB)) >> 16)
                    & BYTE_MASK);             
  }
  
  final void prepareTextures()
  {
    super.prepareTextures();
    // The bank 2 texture comes from the face's textureIndex when usePolygonTexture is set,
    // otherwise from indexB. Either index must exist in bankTextures.
    pixelsB = usePolygonTexture ? bankTextures[currentFace.textureIndex].image :
      bankTextures[indexB].image;
    colorB = usePolygonTexture ? bankTextures[currentFace.textureIndex].transparentColor :
      bankTextures[indexB].transparentColor;
    sizeLog = usePolygonTexture ? bankTextures[currentFace.textureIndex].logWidth :
      bankTextures[indexB].logWidth;
    // Coordinates span 2^20 across the texture. logWidth 8 gives shiftA 12 and maxA 254, so u =
    // 2^19 samples column 128. sizeLog ends up holding bank 2's height log.
    shiftA = 20 - sizeLog;
    log2SizeA = sizeLog;
    sizeA = 1 << sizeLog;
    maxA = sizeA - 2;
    sizeLog = usePolygonTexture ? bankTextures[currentFace.textureIndex].logHeight :
      bankTextures[indexB].logHeight;
    shiftB = 20 - sizeLog;
    sizeB = 1 << sizeLog;
    maxB = sizeB - 2;
  }
}
