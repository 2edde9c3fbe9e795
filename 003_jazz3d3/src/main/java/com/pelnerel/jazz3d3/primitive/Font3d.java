package com.pelnerel.jazz3d3.primitive;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Triangle;
import com.pelnerel.jazz3d3.World;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Hashtable;

public class Font3d {
	
	Hashtable glyphs = new Hashtable();
	String characters;
	String fontName;
	
	public Font3d( String name ){
		// create font
		Object glyph = null;
		InputStream is = null;
		try {
			URLConnection font = (URLConnection) World.getFontResourceLoader().loadResource( name );
			is = font.getInputStream();
			DataInputStream dis = new DataInputStream( is );
			String s = dis.readLine();
			characters = s;
			// One glyph is read per header character except the last.
			int max = s.length()-1;
			for ( int i = 0; i < max; i++ ){
				// read glyph
				glyph = readGlyph( dis );
				// add glyph
				glyphs.put( s.substring( i,i+1 ), glyph );
			}
		} catch ( Exception e ){
			System.out.println("Oh dear! Couldn't load font... "+e);
		} finally {
			try {
				if ( is != null ) is.close();
			} catch ( Exception e ){
			}
		}
	}
	
	final Object3d getGlyph( String s ){
		// fetch character glyph
		// Hashtable.get gives null for a character with no glyph, including every character when
		// loading failed.
		return (Object3d)glyphs.get( s );
	}
	
	final Object3d readGlyph( DataInputStream dis ){
		// read glyph data, create glyph, return glyph
		Object3d glyph = new Object3d( 0.0, 0.0, 0.0 );
		try {
			
			int vertexCount = dis.readByte();
			// readByte is signed. Adding 256 maps -128..-1 to 128..255, so the counts run 0..255.
			if ( vertexCount < 0 ) vertexCount += 256;
			int triangleCount = dis.readByte();
			if ( triangleCount < 0 ) triangleCount += 256;
			
			// x and y are stored as shorts scaled by 16383; x is shifted left by 0.5
			
			for ( int i = 0; i < vertexCount; i++ ){
				// A stored 0 gives x -0.5, y 0. A stored 16383 gives x 0.5, y 1.0.
				float x = ((float)dis.readShort() / 16383.0f) - 0.5f;
				float y = ((float)dis.readShort() / 16383.0f);
				// z is a signed byte and is not scaled.
				int z = dis.readByte();
				glyph.addVertex( i, x, y, z );
			}
			
			for ( int i = 0; i < triangleCount; i++ ){
				
				int v1 = dis.readUnsignedByte();
				int v2 = dis.readUnsignedByte();
				int v3 = dis.readUnsignedByte();
				
				// Stored indices are 1-based, and corner order is reversed to v3, v2, v1.
				glyph.addTriangle( new Triangle( v3-1, v2-1, v1-1, 255, 255, 255 ) );
			}
			
		} catch ( Exception e ){
		}
		
		// Runs even after a read failure, on whatever was read so far.
		glyph.cleanUp();
		return glyph;
	}
	
	public final String getString(){
		return characters;
	}
}
