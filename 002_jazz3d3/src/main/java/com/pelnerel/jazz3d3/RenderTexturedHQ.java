/*
 * Extends the textured renderer with per-pixel effects: optional bilinear sampling, blending an
 * environment map into the texel, and alpha blending against the pixel already in sbuff. The
 * setters store reflectivity and transparency as integer scales. setPolygon turns transparency
 * into alpha weights, and prepare derives the light-tinted blend terms and the environment-map
 * shifts before any pixels are shaded. Each of the three pixel-colour methods samples the texel
 * and returns -1 for the key colour. Otherwise it mixes in the environment pixel, then applies its
 * lighting, if any, and transparency in that order.
 */
package com.pelnerel.jazz3d3;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RenderTexturedHQ extends RenderTextured{
	boolean envMapping = false;
	double reflectivity = 1.0;
	/**
	 * Reflectivity as a 0..256 multiplier; 0.5 gives 128, so an environment channel is halved
	 * after the >>8.
	 */
	int reflectivityScale = 256;
	int blendRed;
	int blendGreen;
	int blendBlue;
	int envPixel = 0;
	double transparency = 0.0;
	protected boolean trans = false;
	/**
	 * Packed colour that marks see-through texels; the pixel methods return -1 when the sampled
	 * texel equals it.
	 */
	protected int tex_trans = -1;
	/**
	 * Nearest texel written by sampleTexel, used for the key-colour test under bilinear filtering
	 * because the filtered result mixes four texels.
	 */
	int baseTexel = -1;
	/**
	 * Background and texture weights out of 256, set in setPolygon; a transparency of 33 gives 84
	 * and 171.
	 */
	int alpha;
	int invAlpha;
	int bgColour = 0;
	int mixR;
	int mixG;
	int mixB;
	protected int tempr2;
	protected int tempg2;
	protected int tempb2 = 0;
	int shiftU = 0;
	int shiftV = 0;
	static final float FIXED_TO_FLOAT = 1.5259022e-05F;


	public RenderTexturedHQ(){
		
	}
	
	public final void setReflectivity(double toSet){
		// Values outside 0..1 are ignored and the previous setting stays.
		if(toSet < 0 || toSet > 1)return;
		reflectivity = toSet;
		reflectivityScale = (int)(reflectivity*256);
	}
	
	public final void setEnvMapping(boolean toSet){
		envMapping = toSet;
	}
	
	public final int setEnvironmentMap(Texture toSet){
		// The post-increment passes the old count as the slot, and the new map's index is returned.
		envMaps = addTexture(toSet, envMaps, envMapCount++);
		return envMapCount - 1;
	}
	
	public final void setEnvironmentMap(int toSet){
		// Selects which loaded environment map prepare reads, such as an index returned by
		// setEnvironmentMap(Texture).
		envMapIndex = toSet;
	}
	
	public final void setTransparency(double toSet){
		if(toSet < 0 || toSet > 1)return;
		// Stored as a whole percentage, so 0.257 becomes 25; anything under 0.01 becomes 0 and
		// turns blending off.
		transparency = (int)(toSet*100);
		trans = true;
		if(transparency == 0)trans = false;
	}	
	
	public Render cloneRenderer(){
		// The copy gets only the drawing mode; textures, transparency and environment settings
		// start at their defaults.
		RenderTexturedHQ output = new RenderTexturedHQ();
		output.setDrawingMode(drawingMode);
		return output;
	}
	
	void prepare(){
		// With multiTexture the key colour comes from the polygon's own texture, otherwise from
		// the current one.
		tex_trans = multiTexture ? textures2[currentPolygon.textureIndex].transparentColour : textures2[currentTexture].transparentColour;
		super.prepare();
		if(envMapping){
			// Light colour weighted by 1-reflectivity and moved into its channel position; the
			// pixel methods add it to the env pixel scaled by reflectivityScale, so at 0.5 each
			// channel is half env, half light.
			blendRed = (int)((lred<<16)*(1.0-reflectivity));
			blendGreen = (int)((lgreen<<8)*(1.0-reflectivity));
			blendBlue = (int)((lblue)*(1.0-reflectivity));
			envMapPixels = envMaps[envMapIndex].pixels;
			envMapPixels = envMaps[envMapIndex].pixels;
			shiftU = envMaps[envMapIndex].widthShift;
			maskU = (1<<shiftU - 1) - 1;
			shiftV = envMaps[envMapIndex].heightShift;
			maskV = (1<<shiftV - 1) - 1;
		}
	}

	protected int getNoShadePixelColour(){
		tex_col = World.bilinearFiltering ? sampleTexel(uL, vL, tex_array2, mul1, mul2, mul3) : tex_array2[((vL>>mul3)%texsizey<<mul2)+(uL>>mul1)%texsizex];
		// tex_col is assigned first, so under bilinear filtering sampleTexel has already refreshed
		// baseTexel before this comparison.
		if(tex_trans == (World.bilinearFiltering ? baseTexel : tex_col))return -1;
		if(envMapping){
			envPixel = envMapPixels[((int)envMapV<<shiftU) + (int)envMapU];
			// Averages each channel of texel and env pixel; halving the sums keeps each within its
			// 8 bits.
			tempr2 = ((tex_col&0xFF0000)>>1) + ((envPixel&0xFF0000)>>1);
			tempg2 = (tex_col&0xFF00) + (envPixel&0xFF00)>>1;
			tempb2 = (tex_col&0xFF) + (envPixel&0xFF)>>1;
			tex_col = (tempr2&0xFF0000) | (tempg2&0xFF00) | tempb2;
		}else{			
			tempr2 = tex_col&0xFF0000;
			tempg2 = tex_col&0xFF00;
			tempb2 = tex_col&0xFF;
		}
		// The background red is shifted down 8 before multiplying by alpha so the product lands
		// back in bits 16-23.
		if(trans){
			bgColour = sbuff[pixelIndex];
			mixR = ((bgColour&0xFF0000)>>8)*alpha + (tempr2*invAlpha>>8);
			mixG = ((bgColour&0xFF00)*alpha>>8) + (tempg2*invAlpha>>8);
			mixB = ((bgColour&0xFF)*alpha>>8) + (tempb2*invAlpha>>8);
			tex_col = (mixR&0xFF0000) | (mixG&0xFF00) | (mixB);
		}
		return tex_col;
	}
	
	protected int getFlatPixelColour(){
		tex_col = World.bilinearFiltering ? sampleTexel(uL, vL, tex_array2, mul1, mul2, mul3) : tex_array2[((vL>>mul3)%texsizey<<mul2)+(uL>>mul1)%texsizex];
		if(tex_trans == (World.bilinearFiltering ? baseTexel : tex_col))return -1;
		if(envMapping){
			envPixel = envMapPixels[((int)envMapV<<shiftU) + (int)envMapU];
			mixR = (((envPixel & 0xFF0000)>>8) * reflectivityScale + blendRed) & 0xFF0000;
			mixG = (((envPixel & 0xFF00) * reflectivityScale >> 8) + blendGreen) & 0xFF00;
			mixB = (((envPixel & 0xFF) * reflectivityScale >> 8) + blendBlue) & 0xFF;
			// The texel and the tinted env pixel are averaged, then scaled by the flat light
			// colour; red is shifted down 8 first so its product stays in bits 16-23, while green
			// and blue shift after multiplying.
			tempr2 = ((((tex_col & 0xFF0000)>>1)+(mixR>>1))>>8) * lred;
			tempg2 = ((tex_col & 0xFF00) + mixG >> 1) * lgreen >> 8;
			tempb2 = ((tex_col & 0xFF) + mixB >> 1) * lblue >> 8;
		}else{
			tempr2 = ((tex_col & 0xFF0000) >> 8) * lred;
			tempg2 = (tex_col & 0xFF00 ) * lgreen >> 8;
			tempb2 = (tex_col & 0xFF ) * lblue >> 8;
		}
		if(trans){
			bgColour = sbuff[pixelIndex];
			tempr2 = ((bgColour&0xFF0000)>>8)*alpha + (tempr2*invAlpha>>8);
			tempg2 = ((bgColour&0xFF00)*alpha>>8) + (tempg2*invAlpha>>8);
			tempb2 = ((bgColour&0xFF)*alpha>>8) + (tempb2*invAlpha>>8);
			
		}
		return (tempr2&0xFF0000) | (tempg2&0xFF00) | (tempb2);
	}
	
	protected int getGouraudPixelColour(){
		tex_col = World.bilinearFiltering ? sampleTexel(uL, vL, tex_array2, mul1, mul2, mul3) : tex_array2[((vL>>mul3)%texsizey<<mul2)+(uL>>mul1)%texsizex];
		if(tex_trans == (World.bilinearFiltering ? baseTexel : tex_col))return -1;
		if(envMapping){
			envPixel = envMapPixels[((int)envMapV<<shiftU) + (int)envMapU];
			mixR = ((envPixel&0xFF0000)>>8)*reflectivityScale + blendRed;
			mixG = ((envPixel&0xFF00)*reflectivityScale>>8) + blendGreen;
			mixB = ((envPixel&0xFF)*reflectivityScale>>8) + blendBlue;
			tempr2 = (((tex_col&0xFF0000)>>1) + (mixR>>1))>>8;
			tempg2 = (tex_col&0xFF00) + mixG >> 1;
			tempb2 = (tex_col&0xFF) + mixB >> 1;
			// Multiplies by the integer parts of the interpolated rL, gL and bL; red was already
			// shifted down 8, so it needs no shift afterwards.
			tempr2 *= (rL>>16);
			tempg2 *= (gL>>16);
			tempb2 *= (bL>>16);
			tempg2 >>= 8;
			tempb2 >>= 8;
		}else{
			tempr2 = (tex_col>>16)*(rL>>8);
			tempg2 = ((tex_col&0xFF00)>>8)*(gL>>16);
			tempb2 = (tex_col&0xFF)*(bL>>16)>>8;
		}
			
		if(trans){
			bgColour = sbuff[pixelIndex];
			tempr2 = ((bgColour&0xFF0000)>>8)*alpha + (tempr2>>8)*invAlpha;
			tempg2 = ((bgColour&0xFF00)*alpha>>8) + (tempg2*invAlpha>>8);
			tempb2 = ((bgColour&0xFF)*alpha>>8) + (tempb2*invAlpha>>8);
		}		
		return (tempr2&0xFF0000) | (tempg2&0xFF00) | (tempb2);
	}
	
	// Bilinear texture lookup from 16.16 fixed-point coordinates; also stores the nearest texel in baseTexel
	final int sampleTexel(int u, int v, int[] textureData, int uShift, int rowShift, int vShift){
		 
		// Column and row wrap by the texture size and are then clamped to 0..maxX and 0..maxY,
		// which bounds the x+1 and y+1 neighbour reads below.
		int x = (u>>uShift)%texsizex;
		int y = (v>>vShift)%texsizey;

		x = (x > maxX) ? maxX : x;
		y = (y > maxY) ? maxY : y;

		x = (x < 0) ? 0 : x;
		y = (y < 0) ? 0 : y;

		// The low 16 bits of u and v give the position between texels as a fraction of about 0..1.
		float xf = (u&0xFFFF) * FIXED_TO_FLOAT;
		float yf = (v&0xFFFF) * FIXED_TO_FLOAT;

		float negXf = 1-xf;
		float negYf = 1-yf;

		baseTexel = textureData[((y<<rowShift)+x)];

		int belowTexel = textureData[(((y+1)<<rowShift)+x)];

		int rightTexel = textureData[((y<<rowShift)+x+1)];

		int belowRightTexel = textureData[(((y+1)<<rowShift)+x+1)];
				
		// Weights are in 1/65536 units and sum to about 65536; xf 0.25 and yf 0 give weight1 49152
		// and weight3 16384, so the result is three quarters base texel and one quarter right
		// texel.
		int weight1 = (int) (negXf*negYf*65536);
		int weight2 = (int) (negXf*yf*65536);
		int weight3 = (int) (xf*negYf*65536);
		int weight4 = (int) (xf*yf*65536);


		// Each texel's channels are scaled by its weight and shifted back into place, and the four
		// weighted colours are added as packed ints.
		return (((((baseTexel >> 16)*weight1)&0xFF0000) | ((((baseTexel&0xFF00)*weight1)>>16)&0xFF00) | ((((baseTexel&0xFF))*weight1)>>16)) +
				((((belowTexel>>16)*weight2)&0xFF0000) | ((((belowTexel&0xFF00)*weight2)>>16)&0xFF00) | ((((belowTexel&0xFF))*weight2)>>16)) +
				((((rightTexel>>16)*weight3)&0xFF0000) | ((((rightTexel&0xFF00)*weight3)>>16)&0xFF00) | ((((rightTexel&0xFF))*weight3)>>16)) +
				((((belowRightTexel>>16)*weight4)&0xFF0000) | ((((belowRightTexel&0xFF00)*weight4)>>16)&0xFF00) | ((((belowRightTexel&0xFF))*weight4)>>16)));
		
	}
	
	void setPolygon(Object3d parent, int[] matrixTransform, float[] matrixTransformLight, Light[] lightUsed){
		if(trans){
			// A transparency of 25 gives alpha 64 for the background and invAlpha 192 for the
			// texture.
			invAlpha = (int)((100.0-transparency)/100.0*256);
			alpha = (int)(transparency/100.0*256);
		}
		super.setPolygon(parent, matrixTransform, matrixTransformLight, lightUsed);
	}
	
	public void write(FileOutputStream outToWrite) throws IOException{
		
		// Space-separated header: class name, modes, flags, transparency percentage, current
		// texture and texture count, followed by the environment-map fields when env mapping is
		// on.
		String output = getClassName()+" "+drawingMode+" "+textureType+" "+multiTexture+" "+trans+" "+transparency+" "+currentTexture+" "+textures2.length;
		if(envMapping)output = output+" "+reflectivity+" "+envMapIndex+" "+envMaps[envMapIndex].toString();
		outToWrite.write(output.getBytes());
		
		// Each texture follows after a space, with commas between textures and a newline ending
		// the record.
		for(int i = 0; i < textures2.length; i++){
			outToWrite.write(" ".getBytes());
			textures2[i].write(outToWrite);		
			if(i != textures2.length-1)outToWrite.write(",".getBytes());
		}
		outToWrite.write("\n".getBytes());
	}
	
	public void read(FileInputStream in) throws IOException{
		return;
	}
}
