package com.pelnerel.jazz3d3;

import static org.junit.Assert.*;

import org.junit.Test;

public class LightTest {
    static final int SIZE = WorldTest.SIZE;

    /** Three white squares facing the camera at z=16, centred at x=-1.2, 0 and 1.2, drawn flat-shaded. */
    static Object3d squares(boolean culling) {
        Object3d object = new Object3d(0, 0, 16);
        for (int i = 0; i < 3; i++) {
            float x = (i - 1) * 1.2f;
            object.addVertex(4 * i, x - 0.5f, -0.5f, 0);
            object.addVertex(4 * i + 1, x - 0.5f, 0.5f, 0);
            object.addVertex(4 * i + 2, x + 0.5f, 0.5f, 0);
            object.addVertex(4 * i + 3, x + 0.5f, -0.5f, 0);
            object.addQuad(new Quad(4 * i, 4 * i + 1, 4 * i + 2, 4 * i + 3, 255, 255, 255));
        }
        object.cleanUp();
        object.prepForDisplay(true);
        object.setRenderer(new RenderSolid());
        object.setCulling(culling);
        return object;
    }

    /** The red of the left, middle and right square's centre in a frame lit by the one light. */
    static int[] reds(Light light, boolean culling) {
        World world = new World();
        world.setSize(SIZE, SIZE);
        world.addLight(light);
        world.addObject(squares(culling));
        world.prepNewObjects();
        int[] frame = WorldTest.frame(world);
        int[] reds = new int[3];
        for (int i = 0; i < 3; i++)
            reds[i] = frame[SIZE / 2 * SIZE + SIZE / 2 + (i - 1) * 17] >> 16 & 0xFF;
        return reds;
    }

    @Test
    public void aPointLightLightsTheFaceNearItMoreThanOnesFartherOff() {
        int[] reds = reds(new Lightpoint(-1.2, 0, 15), true);
        assertTrue(reds[0] > 240);
        assertTrue(reds[0] > reds[1] && reds[1] > reds[2]);
    }

    @Test
    public void aPointLightShinesAtItsIntensity() {
        int full = reds(new Lightpoint(0, 0, 15), true)[1];
        Lightpoint half = new Lightpoint(0, 0, 15);
        half.setIntensity(0.5);
        assertEquals(full / 2, reds(half, true)[1], 12);
    }

    @Test
    public void aSpotLightsOnlyInsideItsConeAndBothSidesWithoutCulling() {
        Lightspot spot = new Lightspot(0, 0, 15);
        spot.pointAt(0, 0, 16);
        int[] reds = reds(spot, true);
        assertTrue(reds[1] > 100);
        // The side squares are outside the 45 degree cone: only the object's ambient floor is left.
        assertTrue(reds[0] < 40 && reds[2] < 40);

        // A spot behind the squares lights their back; drawn without culling, that side shows.
        spot = new Lightspot(0, 0, 17);
        spot.pointAt(0, 0, 16);
        assertTrue(reds(spot, false)[1] > 100);
    }
}
