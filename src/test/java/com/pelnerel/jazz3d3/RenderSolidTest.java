package com.pelnerel.jazz3d3;

import static org.junit.Assert.*;

import com.pelnerel.jazz3d3.primitive.Cube3d;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class RenderSolidTest {
    static final int SIZE = WorldTest.SIZE;
    static final int CENTRE = SIZE / 2 * SIZE + SIZE / 2;
    static final int[] MODES = {Render.FLAT, Render.GOURAUD};

    static RenderSolid solid(int mode) {
        RenderSolid renderer = new RenderSolid();
        renderer.setDrawingMode(mode);
        return renderer;
    }

    static int[] draw(World world, Render renderer, Object3d object) {
        object.setRenderer(renderer);
        return WorldTest.frame(WorldTest.world(world, object));
    }

    /** Each channel within 1 of the expected one. */
    static void assertColour(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(Integer.toHexString(actual), expected >> shift & 0xFF, actual >> shift & 0xFF, 1);
    }

    @Test
    public void drawsALitObjectInAWorldFrame() {
        int[] frame = draw(new World(), new RenderSolid(), WorldTest.square(200, 100, 50));
        // The light falls straight on the face: each channel is 255 * colour >> 8. The face fills its 32 by 32 pixels.
        assertEquals(0xC76331, frame[CENTRE] & 0xFFFFFF);
        assertTrue(WorldTest.lit(frame) > 900);
        assertEquals(0, frame[0] & 0xFFFFFF);
    }

    @Test
    public void gouraudShadesAcrossAFaceWhereFlatShadingFillsItWithOneColour() {
        int[] flat = null;
        for (int mode : MODES) {
            // Two faces tilted alike from the light, meeting in a ridge toward the camera.
            Object3d tent = new Object3d(0, 0, 8);
            tent.addVertex(0, -0.5f, -0.5f, 0);
            tent.addVertex(1, -0.5f, 0.5f, 0);
            tent.addVertex(2, 0, 0.5f, -0.5f);
            tent.addVertex(3, 0, -0.5f, -0.5f);
            tent.addVertex(4, 0.5f, 0.5f, 0);
            tent.addVertex(5, 0.5f, -0.5f, 0);
            tent.addQuad(new Quad(0, 1, 2, 3, 200, 200, 200));
            tent.addQuad(new Quad(3, 2, 4, 5, 200, 200, 200));
            tent.cleanUp();
            tent.prepForDisplay(true);
            int[] frame = draw(new World(), solid(mode), tent);
            Set<Integer> row = new HashSet<>();
            for (int x = 0; x < SIZE; x++)
                if ((frame[CENTRE - SIZE / 2 + x] & 0xFFFFFF) != 0) row.add(frame[CENTRE - SIZE / 2 + x] & 0xFF);
            if (mode == Render.FLAT) {
                flat = frame;
                assertEquals(1, row.size());
            } else {
                // The ridge's averaged normal faces the light, so it is lit brighter than either face.
                assertTrue(row.size() > 10);
                assertTrue((frame[CENTRE] & 0xFF) > (flat[CENTRE] & 0xFF) + 30);
            }
        }
    }

    @Test
    public void fogMixesInTheFogColourBetweenFogStartAndEndInBothModes() {
        // The face at depth 8: before the fog, halfway through it, and beyond its end (not drawn: the fog colour stays).
        double[][] fogs = {{9, 10}, {6, 10}, {6, 7.5}};
        int[] expected = {0xC76331, 0x6D8198, 0x14A0FF};
        for (int mode : MODES)
            for (int i = 0; i < fogs.length; i++) {
                World world = new World();
                world.setFogColour(20, 160, 255);
                world.setFogStart(fogs[i][0]);
                world.setFogEnd(fogs[i][1]);
                world.setFog(true);
                assertColour(expected[i], draw(world, solid(mode), WorldTest.square(200, 100, 50))[CENTRE]);
            }
    }

    @Test
    public void transparencyBlendsTheFaceWithWhatIsBehindInBothModes() {
        for (int mode : MODES) {
            World world = new World();
            world.setBackgroundColour(0, 0, 200);
            RenderSolid glass = solid(mode);
            glass.setTransparency(0.25);
            // Three quarters of the lit face (199, 99, 49) and a quarter of the background.
            assertColour(0x954A56, draw(world, glass, WorldTest.square(200, 100, 50))[CENTRE]);
        }
    }

    @Test
    public void environmentMapTakesTheFaceColourFromATextureInBothModes() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(0xC86432));
        // The face looks straight at the camera, so its normal picks the texel in the middle of the map.
        graphics.fillRect(16, 16, 32, 32);
        Texture texture = TextureLoader.loadImage(image);
        // mode, reflectivity, transparency; a white face lit to 254.
        double[][] settings = {{4, 1, 0}, {4, 0.5, 0}, {4, 1, 0.25}, {5, 1, 0}};
        // The texel; half texel, half lit face; three quarters of the texel over black; the texel scaled by the vertex light.
        int[] expected = {0xC86432, 0xE3B198, 0x964B25, 0xC66331};
        for (int i = 0; i < settings.length; i++) {
            RenderSolid chrome = solid((int) settings[i][0]);
            assertEquals(1, chrome.setEnvironmentMap(texture));
            chrome.setEnvMapping(true);
            chrome.setReflectivity(settings[i][1]);
            chrome.setTransparency(settings[i][2]);
            assertColour(expected[i], draw(new World(), chrome, WorldTest.square(255, 255, 255))[CENTRE]);
        }
    }

    @Test
    public void outlinesLeavingTheFrameAtTheTopAndLeftKeepThePenColour() {
        RenderOutline outline = new RenderOutline();
        outline.setPenColour(255, 255, 255);
        Cube3d cube = new Cube3d(-0.5, 0.5, 2);
        cube.rotateWorld(20, 30, 0);
        int greys = 0;
        for (int pixel : draw(new World(), outline, cube)) {
            assertEquals(Integer.toHexString(pixel), pixel & 0xFF, pixel >> 16 & 0xFF);
            assertEquals(Integer.toHexString(pixel), pixel & 0xFF, pixel >> 8 & 0xFF);
            if ((pixel & 0xFF) > 0) greys++;
        }
        assertTrue(greys > 50);
    }
}
