package ddr;

import static org.junit.Assert.*;

import com.pelnerel.jazz3d3.Object3d;

import org.junit.Test;

public class DisplayServerTest {
    @Test
    public void addsMovesAndTurnsByVelocityAndRemovesObjects() throws Exception {
        DisplayServer display = new DisplayServer("");
        display.addCube("cube", 0, 0, 8);
        display.addModel("001_melnelin/r_cube.3ds", "model", 1, 0, 8);
        Object3d cube = display.world.getParentObject("cube");
        assertEquals("cube", cube.getName());
        assertTrue(display.world.getParentObject("model").getNumberOfFaces() >= 12);

        // 120 degrees a minute turn the cube a degree for each 50 units it moves, far less than one a frame.
        ((Avatar) display.objects.get("cube")).setRotationalVelocity(0, 120, 0);
        // 6000 units a minute: the display thread moves each 100 units a second.
        ((Avatar) display.objects.get("cube")).setVelocity(6000, 0, 0);
        ((Avatar) display.objects.get("model")).setVelocity(0, 6000, 0);
        Thread.sleep(500);
        assertTrue(cube.getCenter().getX() > 10);
        assertTrue(display.world.getParentObject("model").getCenter().getY() > 10);
        Thread.sleep(1000);
        assertEquals(cube.getCenter().getX() / 50, ((Avatar) display.objects.get("cube")).ry, 1.5);

        display.removeObject("cube");
        display.removeObject("nothing");
        assertNull(display.objects.get("cube"));
        assertEquals(1, display.world.getAllParentObjects().length);
    }
}
