package com.pelnerel.jazz3d3.vrml;

import static org.junit.Assert.*;

import com.pelnerel.jazz3d3.Light;
import com.pelnerel.jazz3d3.Lightspot;
import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.RenderSolid;
import com.pelnerel.jazz3d3.Vertex;
import com.pelnerel.jazz3d3.World;
import com.pelnerel.jazz3d3.loader.LoadFactory;
import com.pelnerel.jazz3d3.primitive.Cube3d;
import com.pelnerel.jazz3d3.primitive.Cylinder3d;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderVRMLTest {
    static final int SIZE = 64;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static double height(Object3d o) {
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        for (Vertex v : o.getVertexArray()) {
            low = Math.min(low, v.getY());
            high = Math.max(high, v.getY());
        }
        return high - low;
    }

    @Test
    public void loadsShapesMaterialsTransformsALightAndAViewpointAndDrawsThem() throws Exception {
        File file = folder.newFile("scene.wrl");
        Files.write(file.toPath(), ("#VRML V2.0 UTF8\n"
            + "Viewpoint { position 0 0 -1 }\n"
            + "SpotLight { location 0 0 0 direction 0 0 1 color 1 0.5 0 }\n"
            + "Transform { translation 1 0 8 children [\n"
            + "  Shape { appearance Appearance { material Material { diffuseColor 1 1 0 } } geometry Box { size 1 1 1 } }\n"
            + "] }\n"
            + "Transform { translation -1 0 8 children [\n"
            + "  Shape { appearance Appearance { material Material { diffuseColor 0 0 1 } } geometry Cylinder { radius 0.5 height 1 } }\n"
            + "  Shape { geometry Cone { bottomRadius 0.5 height 1 } }\n"
            + "] }\n").getBytes("US-ASCII"));
        World world = new World();
        LoadFactory factory = new LoadFactory();
        factory.assignLoader("wrl", new LoaderVRML());
        VRMLModel3d model = new VRMLModel3d(0, 0, 0);
        model.setRenderer(new RenderSolid());
        model.loadModel(file.getPath(), factory);

        assertEquals(-1, model.getCameras()[0].getZPosition(), 0);
        Light[] lights = model.getLights();
        assertEquals(1, lights.length);
        assertTrue(lights[0] instanceof Lightspot);
        // Each Transform holds its shapes, placed, sized and coloured as the file says; the cone hides
        // inside the cylinder.
        Object3d[] transforms = model.getChildObjects();
        assertEquals(2, transforms.length);
        Object3d box = transforms[0].getChildObjects()[0], cylinder = transforms[1].getChildObjects()[0];
        assertTrue(box instanceof Cube3d && cylinder instanceof Cylinder3d);
        assertEquals(1, box.getCenter().getX(), 0);
        assertEquals(-1, cylinder.getCenter().getX(), 0);
        assertEquals(1, height(box), 1e-6);
        assertEquals(1, height(cylinder), 1e-6);
        assertEquals(1, height(transforms[1].getChildObjects()[1]), 1e-6);
        assertEquals(0xFFFF00, box.getFaceColour(0));
        assertEquals(0x0000FF, cylinder.getFaceColour(0));

        // Seen from the file's viewpoint and lit by its orange spot: the yellow box shows more red than
        // green and no blue; the blue cylinder, which takes no orange light, keeps its ambient blue.
        world.setCamera(model.getCameras()[0]);
        world.addLight(lights[0]);
        world.addObject(model);
        world.setSize(SIZE, SIZE);
        world.prepNewObjects();
        int[] frame = new int[SIZE * SIZE];
        world.setImage(frame);
        world.prepareCanvas();
        world.generateImage();
        int right = 0, left = 0;
        for (int i = 0; i < frame.length; i++) {
            if (i % SIZE > SIZE / 2 && (frame[i] >> 16 & 0xFF) > (right >> 16 & 0xFF)) right = frame[i];
            if (i % SIZE < SIZE / 2 && (frame[i] & 0xFF) > (left & 0xFF)) left = frame[i];
        }
        assertTrue(Integer.toHexString(right), (right >> 16 & 0xFF) > (right >> 8 & 0xFF) && (right >> 8 & 0xFF) > 51 && (right & 0xFF) == 0);
        assertEquals(0x000033, left & 0xFFFFFF);
    }

    @Test
    public void aFileEndingInABlankLineLoads() throws Exception {
        File file = folder.newFile("blank.wrl");
        Files.write(file.toPath(), "#VRML V2.0 utf8\nShape { geometry Box { size 1 1 1 } }\n\n".getBytes("US-ASCII"));
        new World();
        LoadFactory factory = new LoadFactory();
        factory.assignLoader("wrl", new LoaderVRML());
        VRMLModel3d model = new VRMLModel3d(0, 0, 0);
        model.loadModel(file.getPath(), factory);
        assertTrue(model.getChildObjects()[0] instanceof Cube3d);
    }

    @Test
    public void aWorldLoadedInAThreadFinishesLoading() throws Exception {
        File file = folder.newFile("box.wrl");
        Files.write(file.toPath(), "#VRML V2.0 UTF8\nShape { geometry Box { size 1 1 1 } }\n".getBytes("US-ASCII"));
        new World();
        LoadFactory factory = new LoadFactory();
        factory.assignLoader("wrl", new LoaderVRML());
        VRMLModel3d model = new VRMLModel3d(0, 0, 0);
        model.setRenderer(new RenderSolid());
        model.loadModelInThread(file.getPath(), factory);
        model.beginLoadingInThread(1);
        for (int waited = 0; model.loading(); waited++) {
            assertTrue(waited < 2000);
            Thread.sleep(1);
        }
        assertTrue(model.getChildObjects()[0] instanceof Cube3d);
    }
}
