package com.pelnerel.jazz3d3;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RenderMultiTextured extends RenderTexturedHQ {
  protected Texture textures3[] = new Texture[1]; 
  
  int bank2Count = 0;
  int bank2Index = 0;

  protected int [] tex_array3;
  protected int mul4 = 16; // u shift: 20 - logWidth of the bank 2 texture
  protected int mul5 = 8;  // logWidth of the bank 2 texture
  protected int mul6 = 8;  // v shift: 20 - logHeight of the bank 2 texture

  int maxBilinearX = 254;
  int maxBilinearY = 254;

  protected int texsize2x = 256;
  protected int texsize2y = 256;

  protected int transcol = -1;
  int texel = -1;
  
  double mixAmount = 0.0;
  int mixWeight = 0;
  int mixWeightInv = 65536;
  
  protected int mixmode = 0;
  
  public static final int ADD = 0;
  public static final int MIX = 1;
  
  /**
   * Adds the textures associated with the faces 
   * of any objects you want to draw with this 
   * renderer to bank 1.
   * <br><br>
   * You will need to call setTextureBank1(int) every time 
   * you add another texture 
   * to the respective bank so you choose the 
   * one you want or you can alter the <b>Texture</b> 
   * array element the textures2[] points to. 
   * @param texture The texture to add to bank 1.
   * @return An integer representing the index of the texture in bank 1.
   */
  public final int setTextureBank1(Texture texture) {
    return setTexture(texture);
  }

    /**
     * Specify which texture in bank 1 is to be drawn.
     * @param index An integer representing the 
     * one to be used. It is the integer returned 
     * by <b>setTextureBank1(Texture)</b>
     */
  public final void setTextureBank1(int index) {
    bank1Index = index;
  }

    /**
     * Adds the textures associated with the faces 
     * of any objects you want to draw with this 
     * renderer to bank 2.
     * <br><br>
     * You will need to call setTextureBank2(int) every time 
     * you add another texture to the respective bank 
     * so you choose the 
     * one you want or you can alter the <b>Texture</b> 
     * array element the textures3[] points to. 
     * @param texture The texture to add to bank 2.
     * @return An integer representing the index of the texture in bank 2.
     */
  public final int setTextureBank2(Texture texture) {
    // The slot passed is the count before it is incremented, and that slot is returned.
    textures3 = setTextureArray(texture,textures3,bank2Count++);
    return bank2Count - 1;
  }

    /**
     * Specify which texture in bank 2 is to be drawn.
     * @param index An integer representing the 
     * one to be used. It is the integer returned 
     * by <b>setTextureBank2(Texture)</b>
     */
  public final void setTextureBank2(int index) {
    bank2Index=index;
  }

  /**
   * Sets the mode. Can be <b>MIX</b> or <b>ADD</b>.
   * @param mode An integer determining the mode.
   */
  public final void setMode(int mode) {
    // Any value above 1 becomes MIX and any value below 0 becomes ADD.
    mixmode = (mode > 1 ? 1 : (mode < 0 ? 0 : mode));
  }

  /**
   * How much one texture drawn over the other?
   * This method is valid only for the <b>MIX</b> mode.
   * @param mixAmount A double between 0 and 1; other values are clamped.
   */
  public final void setMixAmount(double mixAmount) {
    this.mixAmount = (mixAmount > 1.0 ? 1.0 : (mixAmount < 0.0 ? 0.0 : mixAmount));
    // Weights are in 1/65536 units; for example, 0.25 gives mixWeight 16384 and mixWeightInv
    // 49152.
    this.mixWeight = (int)(this.mixAmount * 65536);
    this.mixWeightInv = 65536 - mixWeight;
  }
  
  public Render cloneRenderer() {
    // Only the drawing mode and the mix mode carry over; textures, bank indices and the mix amount
    // start at their defaults.
    RenderMultiTextured rnt = new RenderMultiTextured();
    rnt.setDrawingMode(drawingMode);
    rnt.setMode(mixmode);
    return rnt;
  }

  final void init() {
    super.init();

    // While bank 1 is selected, the bank 2 texture is chosen by the owner's selected index rather
    // than by bank2Index.
    tex_array3 = (bank1Selected ? textures3 [owner.selectedIndex].pixels:textures3[bank2Index].pixels);
    transcol = (bank1Selected ? textures3 [owner.selectedIndex].transColour:textures3[bank2Index].transColour);

    int logSize = (bank1Selected ? textures3[owner.selectedIndex].logWidth:textures3[bank2Index].logWidth);

    // For a 256-wide texture, logWidth is 8, so the u shift is 12, the size is 256 and the
    // bilinear limit is 254.
    mul4 = 20 - logSize;
    mul5 = logSize;
    texsize2x = 1 << logSize;
    maxBilinearX = texsize2x - 2;

    logSize = (bank1Selected ? textures3[owner.selectedIndex].logHeight:textures3[bank2Index].logHeight);
    mul6 = 20 - logSize; // texsize is a power of 2, so shift
    texsize2y = 1 << logSize;
    maxBilinearY = texsize2y - 2;
  }
  
  protected int getNoShadePixelColour() { 
    tex_col = getTexCol();
    if(tex_col==-1)return -1;

    if(filtered) {
      // The float screen position is truncated to index the frame buffer pixel already drawn.
      prevPixel = frameBuffer[((int)px <<bufferShift)+(int)py];

      // When filtered, each channel is the average of the texel and the frame buffer pixel.
      tempr2 = ((tex_col&16711680)>>1)+((prevPixel&16711680)>>1); // & 255 <<16
      tempg2 = ((tex_col&65280) + (prevPixel&65280))>>1; // & 255 <<8
      tempb2 = ((tex_col&255) + (prevPixel&255))>>1;  // & 255
      tex_col = ((tempr2&16711680)|(tempg2&65280)|(tempb2));
    } else {
      tempr2 = tex_col&16711680;
      tempg2 = tex_col&65280;
      tempb2 = tex_col&255; 
    }

    if(trans) {
      srcPixel=sbuff[sbuffIndex];

      // srcWeight and dstWeight are 8-bit scales, so each product is shifted right by 8.
      blendR=(((srcPixel&16711680)>>8)*srcWeight)+((tempr2*dstWeight)>>8);
      blendG=(((srcPixel&65280)*srcWeight)>>8)+((tempg2*dstWeight)>>8);
      blendB=(((srcPixel&255)*srcWeight)>>8)+((tempb2*dstWeight)>>8);

      tex_col = ((blendR&16711680)|(blendG&65280)|(blendB));
    }
    return tex_col;  
  }

  protected int getTexCol() {
    int pix1 = (World.bilinear?getBilinear(uL,vL,tex_array2,mul1,mul2,mul3):tex_array2[(((vL>>mul3)%texsizey)<<mul2)+((uL>>mul1)%texsizex)]);
    int pix2 = (World.bilinear?getBilinear2(uL,vL,tex_array3):tex_array3[(((vL>>mul6)%texsize2y)<<mul5)+((uL>>mul4)%texsize2x)]);

    // Only when both the bank 1 and bank 2 samples equal their transparent colours is -1 returned,
    // and every pixel method then returns -1 too. With bilinear filtering, the top-left samples
    // stored during filtering are compared, not the filtered colours.
    if(((tex_trans==(World.bilinear?transValue:pix1))&&(transcol==(World.bilinear?texel:pix2)))) return -1;
    
    // In ADD mode bank 2 covers bank 1 wherever its pixel is not its transparent colour. In MIX
    // mode each channel is a 16.16 weighted sum whose two weights always total 65536.
    if(mixmode==0) {
      if(World.bilinear) return (texel==transcol?transValue:texel);
      return (pix2 == transcol?pix1:pix2);
    } else { 
      return ((((pix1>>16)*(mixWeightInv) + (pix2>>16)*mixWeight)&16711680)|(((pix1&65280)*(mixWeightInv) + (pix2&65280)*mixWeight)>>16&65280)|(((pix1&255)*(mixWeightInv) + ((pix2&255))*mixWeight)>>16&255)); 
    }
  } 
  
  protected int getFlatPixelColour() {
    tex_col = getTexCol();
    if(tex_col==-1) return -1;

    if(filtered) {
      prevPixel=frameBuffer[((int)px <<bufferShift)+(int)py];

      blendR=((((prevPixel&16711680)>>8)*scale)+offsetR)&16711680;  // &16711680
      blendG=(((prevPixel&65280)*scale)>>8)+offsetG&65280;         // &65280
      blendB=(((prevPixel&255)*scale)>>8)+offsetB&255;            // &255

      tempr2 = (((((tex_col&16711680)>>1)+(blendR>>1))>>8)*lred);      
      tempg2 = ((((tex_col&65280)+blendG)>>1)*lgreen)>>8;
      tempb2 = ((((tex_col&255)+blendB)>>1)*lblue)>>8;
    } else {
      // lred, lgreen and lblue scale each channel, with 256 meaning full intensity.
      tempr2 = (((tex_col&16711680)>>8)*lred); 
      tempg2 = ((tex_col&65280)*lgreen)>>8;
      tempb2 = ((tex_col&255)*lblue)>>8;
    }

    if(trans) {
      srcPixel=sbuff[sbuffIndex]; 
      tempr2=(((srcPixel&16711680)>>8)*srcWeight)+((tempr2*dstWeight)>>8);
      tempg2=(((srcPixel&65280)*srcWeight)>>8)+((tempg2*dstWeight)>>8);
      tempb2=(((srcPixel&255)*srcWeight)>>8)+((tempb2*dstWeight)>>8);
    } 
    return (tempr2&16711680)|(tempg2&65280)|(tempb2);
  }

  protected int getGouraudPixelColour() {
    tex_col = getTexCol();
    if(tex_col==-1) return -1;

    if(filtered) {
      prevPixel=frameBuffer[((int)px <<bufferShift)+(int)py];

      blendR=(((prevPixel&16711680)>>8)*scale)+offsetR;  // &16711680
      blendG=(((prevPixel&65280)*scale)>>8)+offsetG;   // &65280
      blendB=(((prevPixel&255)*scale)>>8)+offsetB;   // &255
      
      tempr2 = (((tex_col&16711680)>>1)+(blendR>>1))>>8;
      tempg2 = (tex_col&65280)+(blendG)>>1;
      tempb2 = (tex_col&255)+(blendB)>>1;  

      // The light values are 16.16 fixed point, so only their integer part is applied.
      tempr2*=rL>>16;  
      tempg2*=gL>>16;  
      tempb2*=bL>>16;
      
      tempg2 >>=8;
      tempb2 >>=8;
    } else {
      tempr2 = ((tex_col>>16) * (rL>>8)); 
      tempg2 = (((tex_col&65280)>>8) * (gL>>16));
      tempb2 = ((tex_col&255) * (bL>>16))>>8;
    }
    if(trans) {
      srcPixel=sbuff[sbuffIndex];  

      tempr2=(((srcPixel&16711680)>>8)*srcWeight)+((tempr2>>8)*dstWeight);
      tempg2=(((srcPixel&65280)*srcWeight)>>8)+((tempg2*dstWeight)>>8);
      tempb2=(((srcPixel&255)*srcWeight)>>8)+((tempb2*dstWeight)>>8);
    } 
    return (tempr2&16711680)|(tempg2&65280)|(tempb2);
  }

  protected final int getBilinear2(int u,int v,int[] tex) {
    int texelX = u>>mul4;
    int texelY = v>>mul6;

    // The clamp stops at size minus 2 so the +1 neighbours stay inside the texture.
    if(texelX>maxBilinearX) texelX=maxBilinearX;
    if(texelY>maxBilinearY) texelY=maxBilinearY;

    if(texelX<0) texelX=0; 
    if(texelY<0) texelY=0;

    // The low 16 bits of each coordinate become a fraction in 0..1, so the four weights below add
    // up to about 65536.
    float fracu = (u&65535)*FIXED_TO_FLOAT;
    float fracv = (v&65535)*FIXED_TO_FLOAT;
    float ifracu = 1.0f-fracu;
    float ifracv = 1.0f-fracv;

    // This sample is kept in a field so getTexCol can compare it with transcol.
    texel = tex[(((texelY%texsize2y)<<mul5)+(texelX%texsize2x))];
    int p10 = tex[(((texelY+1)%texsize2y)<<mul5)+(texelX%texsize2x)];
    int p01 = tex[(((texelY%texsize2y)<<mul5)+((texelX+1)%texsize2x))];
    int p11 = tex[(((texelY+1)%texsize2y)<<mul5)+((texelX+1)%texsize2x)];

    //add regional weights to each color compound, and add them together
    int w1 = (int)(ifracu * ifracv * 65536.0f);
    int w2 = (int)(ifracu * fracv * 65536.0f);
    int w3 = (int)(fracu * ifracv * 65536.0f);
    int w4 = (int)(fracu * fracv * 65536.0f);
    return ((((texel>>16)*w1)&16711680)|(((texel&65280)*w1)>>16&65280)|(((texel&255)*w1)>>16))+
           ((((p10>>16)*w2)&16711680)|(((p10&65280)*w2)>>16&65280)|(((p10&255)*w2)>>16))+
           ((((p01>>16)*w3)&16711680)|(((p01&65280)*w3)>>16&65280)|(((p01&255)*w3)>>16))+
           ((((p11>>16)*w4)&16711680)|(((p11&65280)*w4)>>16&65280)|(((p11&255)*w4)>>16)); 
  }
  
  public void write(FileOutputStream out)  throws IOException {
    String s =  getClassName()+" "+drawingMode+" "+alphaMode+" "+
                bank1Selected+" "+trans+" "+
                filterMode+" "+
                mixmode+" "+mixAmount+" "+
                bank1Index+" "+
                textures2.length+" "+
                bank2Index+" "+
                textures3.length;
    // Filtered renderers also record their extra value and name, so a reader must expect these
    // three fields only when filtering is on.
    if(filtered) s+=" "+extra+" "+nameIndex+" "+names[nameIndex].toString();
    out.write(s.getBytes());

    // Each texture is preceded by a space, textures in the same bank are separated by commas, and
    // the record ends with a newline.
    for(int i=0;i<textures2.length;i++) {
      out.write(" ".getBytes());
      textures2[i].write(out);
      if(i!=textures2.length-1) out.write(",".getBytes());
    }

    for(int i=0;i<textures3.length;i++) {
      out.write(" ".getBytes());
      textures3[i].write(out);
      if(i!=textures3.length-1) out.write(",".getBytes());
    }
    out.write("\n".getBytes());
  }

  public void read(FileInputStream in)  throws IOException {
    super.read(in);
  }
}
