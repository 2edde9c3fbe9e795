package com.pelnerel.jazz3d3;

public class Texture
{	
	/**
	 * Very large texture size.
	 */
	public static final int VLARGE = 1024;
	
	/**
	 * Large texture size.
	 */
	public static final int LARGE  = 512;
	
	/**
	 * Medium texture size.
	 */
	public static final int MEDIUM = 256;
	
	/**
	 * Small texture size.
	 */
	public static final int SMALL  = 128;

	/**
	 * Very small texture size.
	 */
	public static final int VSMALL = 64;

	/**
	 * Colour treated as transparent when layering textures.
	 */
    int transparentColour = -1;
    
	/**
	 * Texture pixels, in RGB format.
	 */
    int[] pixels;
	  
	/**
	 * Second pixel buffer, as returned by getTextureArray.
	 */
    int[] textureArray;
	
	/**
	 * Dimensions of the texture.
	 */
    int width; 
	int height;
	
	/**
	 * Log2 of the width and height for the standard sizes.
	 */
	int widthShift  = 8;
	/**
	 * Sizes other than the five standard ones fall to 8 in the switches below, whatever their real
	 * dimension.
	 */
	int heightShift = 8;
	
	/**
	 * Colour component masks.
	 */
	int redMask   = 0xff0000;
	int greenMask = 0x00ff00;
	int blueMask  = 0x0000ff;
	
	/**
	 * Interface.
	 * 
	 * Copy the non-transparent pixels of a texture over this texture.
	 * 
	 * @param layer Texture to add to main Texture.
	 */
    public final void addTextureLayer(Texture layer)
    {
		// A layer of a different size is ignored without error.
		if(layer.width  != width ) return;
		if(layer.height != height) return;
		
		int index = -1;
		
		for(int x = 0; x < width; ++x)
		{
			for(int y = 0; y < height; ++y)
			{
				// index walks the array linearly, so every pixel is visited once regardless of the
				// x/y loop order.
				int colour = layer.pixels[++index];
				
				if(colour != layer.transparentColour) pixels[index] = colour;
			}
		}
    }
	
	/**
	 * Interface.
	 * 
	 * @return Height, in pixels.
	 */
 	public final int getHeight()
	{
		return this.height;
	}
	
	/**
	 * Interface.
	 * 
	 * @return The texture array.
	 */
    public final int[] getTextureArray()
	{
		return this.textureArray;
	}
	
	/**
	 * @return int Transparent RGB component.
	 * 
	 * @see #setTransparentColour
	 * @see #getTransparentColour
	 */
    public final int getTransparentColour()
    {
        return this.transparentColour;
    }
	
	/**
	 * Interface.
	 * 
	 * @return Width, in pixels.
	 */
	public final int getWidth()
	{
		return this.width;
	}
	
	/**
	 * Interface.
	 * 
	 * Mix a Texture with this one. 
	 *
	 * @param layer Texture to mix with this one.
	 * @param factor factor of this Texture to retain with 
	 *             0 = keep only the mix, 1 = keep only
	 *                 this texture
	 */
    public final void mixTextureLayer(Texture layer, double factor)
    {
		// A factor outside 0 to 1, or a layer of a different size, leaves this texture unchanged.
		if(factor < 0) return;
		if(factor > 1) return;
			 
		if(layer.width  != this.width ) return;
		if(layer.height != this.height) return;

		int    index       = -1;
		double otherFactor =  1 - factor;
		
		for(int x = 0; x < width; ++x)
		{
			for(int y = 0; y < height; ++y)
			{
				int colour = layer.pixels[++index];
				if(colour != layer.transparentColour)
				{
					int own  = pixels[index];
					// Each channel is scaled and truncated separately. With red 200 here, red 100
					// in the layer and factor 0.75, the result is 150 + 25 = 175.
					int     ownR  = (int)((own   >> 16) * factor);
					int     ownG  = (int)(((own &  greenMask) >> 8) * factor);
					int     ownB  = (int)(( own &  blueMask) * factor);
					
					int otherR  = (int)((colour   >> 16) * otherFactor);
					int otherG  = (int)(((colour &  greenMask) >> 8) * otherFactor);
					int otherB  = (int)(( colour &  blueMask) * otherFactor);
					
					pixels[index] = ((ownR + otherR) << 16)
								  | ((ownG + otherG)  << 8)
								  |  (ownB + otherB);
				}
			}
		}
    }
		
	/**
	 * Interface.
	 * 
	 * @param array value to replace pixels array with.
	 *
	 */
    public final void setTextureArray(int[] array)
	{
		this.pixels        = array;
	}   
	
	/**
	 * Interface.
	 * 
	 * Set a colour from the texture as the 'transparent' colour.
	 * 
	 * @param red transparent colour red component
	 * @param green transparent colour green
	 * @param blue transparent colour blue
	 */
    public final void setTransparentColour(int red, int green, int blue)
    {
        // Components are not masked, so each must be 0 to 255. For example, 255, 0, 255 gives
        // 0xff00ff.
        transparentColour = (red << 16) | (green << 8) | blue;
    }
	
	/**
	 * Interface.
	 */
    public final void setTransparentColour(int colour)
    {
        transparentColour = colour;
    }
	
	/**
	 * Interface.
	 */
    public Texture()
    {
       // Defaults to 256 by 256.
       this(MEDIUM);
    }
    
	/**
	 * Interface.
	 */
    public Texture(int size)
    {
       this(size, size);
    }
    
	/**
	 * Interface.
	 */
    public Texture(int textureWidth, int textureHeight)
    { 
       if(textureWidth == VLARGE && textureWidth == LARGE && textureWidth == MEDIUM &&
		   textureWidth == SMALL  && textureWidth == VSMALL &&
		  textureHeight == VLARGE && textureHeight == LARGE && textureHeight == MEDIUM &&
		   textureHeight == SMALL && textureHeight == VSMALL)
	   {
		   pixels         = new int[VLARGE * VLARGE / 16];
		   textureArray   = new int[VLARGE * VLARGE / 16];
		   this.width     = MEDIUM;
		   this.height    = MEDIUM;
		}
	   else
	   {
		   // Both buffers hold width * height pixels, stored row after row.
		   pixels         = new int[textureWidth * textureHeight];
		   textureArray   = new int[textureWidth * textureHeight];
		   this.height    = textureHeight;
		   this.width     = textureWidth;
		}
		  
	   switch(textureWidth)
	   {
		   case VSMALL:
			   widthShift = 6;
			   break;
			   
		   case SMALL:
			   widthShift = 7;
			   break;
			   
		   default:
		   case MEDIUM:
			   widthShift = 8;
			   break;
			   
		   case LARGE:
			   widthShift = 9;
			   break;
			   
		   case VLARGE:
			   widthShift = 10;
			   break;
		}
		
	   switch(textureHeight)
	   {
		   case VSMALL:
			   heightShift = 6;
			   break;
			   
		   case SMALL:
			   heightShift = 7;
			   break;
			   
		   default:
		   case MEDIUM:
			   heightShift = 8;
			   break;
			   
		   case LARGE:
			   heightShift = 9;
			   break;
			   
		   case VLARGE:
			   heightShift = 10;
			   break;
		}
    }
}
