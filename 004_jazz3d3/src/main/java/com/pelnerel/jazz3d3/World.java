package com.pelnerel.jazz3d3;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Random;

/************************************************************************\
| World class: holds all our objects, lights values, etc
\************************************************************************/

public class World extends Canvas
                   implements ImageProducer {

  private ColorModel colorModel;
  private ImageConsumer consumer;
  private Object3d[] objects;
  private Light[] lights;
  private int objectCount;
  private int lightCount;
  private Camera3d camera;
  public static final int
    RETURN_NULL = 0,
    RETURN_EMPTY_OBJECT = 1;
  private int scale;
  private Object3d defaultObject;
  public static final int
    SPHERE_COLLISION = 0,
    POLYGON_COLLISION = 1;
  int cameraCollisionMode;
  private double cameraRadius;

  //indicates that a new frame is pending to be drawn
  boolean framePending = false;
  
  //the width and height of the World
  private int width, height, pixelCount;
  
  private int[] pixels, supersamplePixels, backgroundPixels, displayPixels;
  private double[] depthBuffer;
      
  //used for supersampling mode
  private double[] supersampleDepth;
   
  //Image Production members
  private Image producerImage;
  static private ResourceLoader fontResourceLoader, modelResourceLoader, imageResourceLoader;
  
  // Anti-Aliasing variables
  private boolean boundingBoxes;
  static boolean antiAliasing, bilinear;
  
  //Double buffering members
  public static boolean suspended;
  private Graphics offscreenGraphics, screenGraphics;
  private Image offscreenImage;

  //Timing members
  private int delay = 10;
  
  // counts down by the yon value every frame; the depth buffer is reset once it runs out
  static int depthResetCountdown = Integer.MAX_VALUE;

  //angle conversion factors
  static final double DEG_TO_RAD = 0.017453292519943295;
  static final double RAD_TO_DEG = 57.29577951308232;

  //collects the faces of all transparent objects so they are drawn last
  private Object3d transparentObject;

  public synchronized void addConsumer(ImageConsumer ic) {}

  final void mergeTransparent(
    Object3d polyModel, int transparency){
    for (int p = 0; p < polyModel.faces.length; p++)
      transparentObject.addShapeCopy(polyModel.faces[p], transparency,
        transparentObject.vertexCount);
    // The vertex indices start after the vertices counted before this loop. Capturing the count
    // first keeps that base fixed while addOffsetVertex raises vertexCount.
    int firstVertex = transparentObject.vertexCount; //to avoid mutual decrementing problems!
    for (int s = 0; s < polyModel.vertices.length; s++)
     transparentObject.addOffsetVertex(polyModel.vertices[s],
        s + firstVertex, polyModel.posX, polyModel.posY,
        polyModel.posZ);
    if (polyModel.children != null) {
      //sub-objects
      for (int q = 0; q < polyModel.childCount; q++)
        mergeTransparent(polyModel.children[q], transparency);
    }
    // The collector takes the renderer of whichever transparent object was merged last, including
    // sub-objects.
    transparentObject.renderer = polyModel.renderer;
  }
  
  /************************************************************************\
  |Adds a new Light to this Scene.
  | Returns an integer result as an id for this light.
  \************************************************************************/ 
  public final int addLight(Light L) {
    lightCount++;
    // The array grows by exactly one slot at a time. The returned id is the light's array index
    // and is what getLight expects.
    if (lightCount > lights.length) {
      //expand lights array properly!
      Light[] tempLights = new Light[lightCount];
      System.arraycopy(lights, 0, tempLights, 0, lights.length);
      lights = tempLights;
    }
    lights[lightCount-1]= L;
    return lightCount-1;
  }


  /************************************************************************\
  |Adds a 3D object to this World.  This is ESSENTIAL, as without objects
  | there'll be nothing to see!  The method may be called more than once to
  | add more than one object to this world.
  | Only objects whose 'Visible' field is true are drawn.
  | Returns an integer result as an id for this object.  Use this
  | id if you want to refer to this object later!
  \************************************************************************/
  public final int addObject(Object3d obj) {
  
    // Reuses the first slot emptied by deleteObject. Only when there is none does the array grow
    // by one. objectCount therefore tracks objects.length, not the number of live objects. It
    // starts at 1 with one empty slot, so the first object fills slot 0 without growing the array.
    int slot = -1;
    for (int t = 0; t < objects.length; t++) {
      //checks through if any deleted objects so can fill null entries first!
      if (objects[t] == null && slot == -1)
        slot = t;
    }
    if (slot == -1) { //no null positions
      objectCount++;
      slot = objectCount-1;
    }
    
    //Update the renderer settings first, these are required to be properly updated
    // before the object is transformed and its shapes are checked
    Render.FOG = fog;
    Render.FOG_RED = fogRed << 16;
    Render.FOG_GREEN = fogGreen << 8;
    Render.FOG_BLUE = fogBlue;
    Render.HITHER = hither;
    Render.maximumDistance = yon;
    
    //MUST do this once to ensure these are ready!
    obj.rotateLocal(0.0, 0.0, 0.0);
    
    //check objects uses Render settings!!!
    if (obj.dirty)
      obj.propagateRenderer(obj.renderer);
    //ensure it is properly analysed for faces, normals, etc. The normals are worked out with the
    // object's turn undone, then turned with it again, so that a turn made before adding is kept.
    obj.savedOrientation.set(obj.orientation);
    obj.tempMatrix.setNormalizedTranspose(obj.orientation);
    obj.applyRotationMatrix(obj.tempMatrix, obj.rotationPivot);
    obj.computeFaceNormals();
    obj.applyRotationMatrix(obj.savedOrientation, obj.rotationPivot);
    
    if (objectCount > objects.length) {
      //expand objects array properly!
      Object3d[] grownObjects = new Object3d[objectCount];
      System.arraycopy(objects, 0, grownObjects, 0, objects.length);
      objects = grownObjects;
    }
    objects[slot] = obj;
    
    //set the id-number for this world to recognise this object from any others!
    int id = nextObjectId();
    objects[slot].id = id;

    //transparent objects share their renderer with the transparent collector object
    if ( obj.renderer.TRANSPARENCY == 1 && transparentObject != null) {
      transparentObject.renderer = obj.renderer;
      Render.FOG = fog;
      Render.FOG_RED = fogRed << 16;
      Render.FOG_GREEN = fogGreen << 8;
      Render.FOG_BLUE = fogBlue;
      Render.HITHER = hither;
      Render.maximumDistance = yon;
    }
    return id;
  }

  /************************************************************************\
  |Puts the Background Image into the image buffer to begin Scene rendering.
  \************************************************************************/  
    final void beginFrame(){
	
	  //one line to put in the 'background' image array from buffer
	  System.arraycopy(backgroundPixels, 0, pixels, 0, pixelCount);
	    
	  // The supersample buffer gets a double-size copy of the background each frame, because it
	  // has no background array of its own.
	  if (antiAliasing && antiAliasingMode == AA_SUPERSAMPLING)
	    //create a double size version for supersampling algorithm
	    TextureLoader.resample(backgroundPixels, width, height, supersamplePixels, width<<1, height<<1);

	  // The depth buffer is not cleared every frame. The countdown loses yon each frame and the
	  // buffer is refilled only once it goes negative. With the default yon of 1,000,000 that is
	  // after 2,148 frames, since 2,147,483,647 / 1,000,000 is about 2,147.5. The compound
	  // assignment narrows the double back to int.
	  depthResetCountdown -= yon;
	  if (depthResetCountdown < 0) {
	    fill(depthBuffer, 2147483647.0);
	    depthResetCountdown = Integer.MAX_VALUE;
	      
	    //fill the supersampled depth buffer back at max too
	    if (antiAliasing && antiAliasingMode == AA_SUPERSAMPLING)
		    fill(supersampleDepth, 2147483647.0);
	  }
	  
	  //Need to update all objects BEFORE we update the camera!!!
	  for (int i =0; i < objects.length; i++){
	    if (objects[i] != null) {
	      //Updates all previous Modifications to this Object
	      // linear movement, rotation, shape morphing, etc..
	      objects[i].resetOrientation();
	    }
	  }
	  
	  //Update all light sources, independent of camera viewangle
	  for (int i =0; i< lightCount; i++){
	    lights[i].update();
	  }
	  //This sets up the camera for the current frame
	  camera.orientation.orthonormalize();
	}
	
	/**
	 * Fills the array by doubling the copied block: set a[0], then copy 1, 2, 4, ... elements from
	 * the start. For length 10 the copies are 1, 2, 4 and finally min(10-8, 8) = 2 elements. An
	 * empty array is left untouched.
	 */
	final void fill(double[] a, double val) {
	  int len = a.length;
	  if (len > 0)
	    a[0] = val;
	  for (int i = 1; i < len; i += i)
	    System.arraycopy(a, 0, a, i, ((len - i) < i)?(len - i):i);
  }
  
  /**
   * Same doubling fill as the double version. About log2(length) arraycopy calls replace a
   * per-element loop.
   */
  final void fill(int[] a, int val) {
	  int len = a.length;
	  if (len > 0)
	    a[0] = val;
	  for (int i = 1; i < len; i += i)
	    System.arraycopy(a, 0, a, i, ((len - i) < i)?(len - i):i);
  }
  
  final boolean isValidRegCode(String code) {
    if (!(code.length() == 20)) return false;
    if (!code.substring(0,3).equals("J3D")) return false;
    if (!code.substring(15,16).equals("-")) return false;
    int temp = Integer.parseInt(code.substring(16, 20), 16);
    int temp0 = Integer.parseInt( //rearrange letters back to original order
      code.substring(3, 5) + code.substring(6, 8) + code.substring(9, 11) + code.substring(3 + 9, 3 + 11), 16);
    int temp1 = Integer.parseInt(
      code.substring(5, 6) + code.substring(8, 9) + code.substring(11, 12) + code.substring(3 + 11, 3 + 12), 16);
    if (!(temp0 / temp == 19593)) return false;
    if (!(temp == temp1 * 2)) return false;
    return true;
  }
  
  final boolean checkDomainCode(String code) {
    int len2 = code.length();
    char[] trueCode, tempCode;
    trueCode = code.toCharArray();
    tempCode = new char[len2 - 4];
    //the last three characters hold the keys
    int key1 = (int)trueCode[len2 - 2] - 70;
    int key2 = (int)trueCode[len2 - 1] - 75;
    int key3 = (int)trueCode[len2 - 3] - 66;
    Random r = new Random(key1 * 100 + key2 * 10 + key3);
    int key = key1;
    int temp;
    for (int i4 = 0; i4 < trueCode.length; i4++) {
      switch (trueCode[i4]) {
      case 'M':
        trueCode[i4] = '`';
        break;
      case 'y':
        trueCode[i4] = '^';
        break;
      case 'z':
        trueCode[i4] = '_';
        break;
      default:
        break;
      }
    }
    for (int i2 = 0; i2 < len2 - 4; i2++) {
      temp = (int)(r.nextFloat() * 7.0f) + 12;
      //characters above 'L' are shifted down, the rest up
      boolean up = (trueCode[i2] > 'L')?true:false;
      switch (trueCode[i2]) {
      default:
        if ((i2 % 3) == 0) key = key1;
        if ((i2 % 3) == 1) key = key2;
        if ((i2 % 3) == 2) key = key3;
        trueCode[i2] = (char)((up)?(trueCode[i2] - key):(trueCode[i2] + key));
        tempCode[i2] = (char)((up)?(trueCode[i2] + temp):(trueCode[i2] - temp));
        break;
      }
    }
    return (new String(tempCode).equals(this.host));
  }
  
  
  /************************************************************************\
  |Removes all Objects from this Scene.  Removes their Sub-Objects as well.
  \************************************************************************/   
  public final void deleteAllObjects() {
    for (int i = 0; i < objects.length; i++) {
      objects[i] = null;
    }
    // Resets to the same single empty slot the constructor creates, keeping objectCount equal to
    // objects.length.
    objects = new Object3d[1];
    objectCount = 1;
  }

  /************************************************************************\
  |Deletes all the Objects in this Scene having this name.
  \************************************************************************/  
  public final void deleteObject(String Name) {
    for (int i = 0; i < objects.length; i++) {
      // Every object with this name is removed, not just the first. The emptied slots are refilled
      // by later addObject calls.
      if (objects[i] != null && objects[i].name.equals(Name)) {
        objects[i].clearReferences();
        objects[i] = null;
      }
    }
  }
  
  /************************************************************************\
  |Deletes the Object in this Scene having this id number.
  \************************************************************************/  
  public final void deleteObject(int idNumber) {
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] != null && objects[i].id == idNumber) {
        objects[i].clearReferences();
        objects[i] = null;
      }
    }
  }

  public final void destroy() {
    //helps the garbage collector along
    // removes objects, lights, camera & resource loaders
    deleteAllObjects();
    for (int i = 0; i < lights.length; i++)
      lights[i] = null;
    objects = null;
    lights = null;
    camera = null;
    imageResourceLoader = null;
    modelResourceLoader = null;
    fontResourceLoader = null;
    transparentObject = null;
    defaultObject = null;
    background = null;    
  }

  /************************************************************************\
  |Creates the displayed image by downsampling the enlarged-by-two
  | supersampled int array, averaging each 2x2 block of pixels
  \************************************************************************/
  final void downsample() {
    int tempPos = 0, pix = 0, pix2 = 0, pix3 = 0, pix4 = 0;
    int r, r2, r3, r4;
    int g, g2, g3, g4;
    int b, b2, b3, b4;
    int red, green, blue;
    int skip = width<<1;
    for (int y = 0; y < height; y++) {
      // The supersample buffer is (2*width) x (2*height). Screen row y starts at supersample row
      // 2y, index 2y * 2width = y*width*4, and skip is one supersample row. For width 200, row 3
      // starts at 2,400 and the pixel below it is 400 further on.
      int textureRow = y*width<<2;
      for (int x = 0; x < width; x++) {
        pix = supersamplePixels[ textureRow ];
        pix2 = supersamplePixels[ textureRow + 1 ];
        pix3 = supersamplePixels[ textureRow + skip ];
        pix4 = supersamplePixels[ textureRow + skip + 1 ];
        r = pix & 0xFF0000;
        r2 = pix2 & 0xFF0000;
        r3 = pix3 & 0xFF0000;
        r4 = pix4 & 0xFF0000;
        g = pix & 0xFF00;
        g2 = pix2 & 0xFF00;
        g3 = pix3 & 0xFF00;
        g4 = pix4 & 0xFF00;
        b = pix & 0xFF;
        b2 = pix2 & 0xFF;
        b3 = pix3 & 0xFF;
        b4 = pix4 & 0xFF;
        // Each channel is summed while still in place. Four reds of at most 0xFF0000 sum to
        // 0x3FC0000, which still fits an int. After >>>2, green and blue can shed fraction bits
        // into the channel below, so each result is masked back to its own byte.
        red = ((r+r2+r3+r4) >>>2) & 0xFF0000;
        green = ((g+g2+g3+g4) >>>2) & 0xFF00;
        blue = ((b+b2+b3+b4) >>>2) & 0xFF;
        textureRow += 2; //we are skipping the above pixels by two
        pixels[tempPos++] = red | green | blue;
      }
    }
  }

  /************************************************************************\
  |Blurs the rendered picture into the display array
  | Only call if antiAliasing = true, of course!
  \************************************************************************/
  final void blur() {

    int x, c;
    
    // the border rows and columns are copied unchanged, every other pixel
    // is half its own colour plus an eighth of each of its four neighbours
    System.arraycopy(pixels,0,displayPixels,0,width);
    System.arraycopy(pixels,pixelCount - width,displayPixels,pixelCount - width,width);
    for (int y = 1; y < (height - 1); y++) {
      c = y*width + 1;
      displayPixels[c-1] = pixels[c-1];
      for (x = 1; x < (width - 1); x++) {
        // Masking with 0xF8F8F8 before >>>3, and 0xFEFEFE before >>>1, drops the bits that would
        // otherwise shift into the neighbouring channel. The weights add up to 4/8 + 4*(1/8) = 1.
        // The largest possible channel value is 4*31 + 127 = 251, so no channel can carry into the
        // next.
        displayPixels[c] =
    	    ((pixels[c+1]&0xF8F8F8)>>>3) + ((pixels[c-1]&0xF8F8F8)>>>3) +
    	    ((pixels[c+width]&0xF8F8F8)>>>3) + ((pixels[c-width]&0xF8F8F8)>>>3) +
    	    ((pixels[c]&0xFEFEFE)>>>1);
        c++;
      }
      displayPixels[c] = pixels[c];
    }
    
  }

    /************************************************************************\
		|Sends the rendered pixels to the image consumer and draws the
		| produced image into the offscreen buffer
		\************************************************************************/
  public final void drawImage(){

    if (!suspended && consumer != null){
      consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT + ImageConsumer.COMPLETESCANLINES + ImageConsumer.SINGLEPASS);
      // if using blur Anti-Aliasing, the blurred version created by blur() is shown
      if (antiAliasing && antiAliasingMode == AA_BLUR)
        consumer.setPixels(0, 0, width, height, colorModel, displayPixels, 0, width);
      else
        consumer.setPixels(0, 0, width, height, colorModel, pixels, 0, width);
      if (consumer != null)
        consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    }
    // Cleared even when suspended or without a consumer, so that a thread waiting in suspend() can
    // continue.
    framePending = false;

    if (producerImage != null)
      offscreenGraphics.drawImage(producerImage, 0, 0, null);
  }

  private final void updateObjects() {
    for (int i = 0; i < objects.length; i++) {
      //update objects with their new frame-of-reference
      if (objects[i] != null) {
        objects[i].updateQuads();
      }
    }
  }

  /************************************************************************\
  |This method enables this world to render Transparent objects.
  \************************************************************************/
  public final void enableTransparentObjects() {
    transparentObject = new Object3d(0.0,0.0,0.0);
    transparentObject.renderer = new RenderTransparent();
    transparentObject.renderer.init();
    Render.FOG = fog;
    Render.FOG_RED = fogRed << 16;
    Render.FOG_GREEN = fogGreen << 8;
    Render.FOG_BLUE = fogBlue;
    Render.HITHER = hither;
    Render.maximumDistance = yon;
  }

  /************************************************************************\
		|This method Draws the offscreen buffer onto the onscreen canvas
		\************************************************************************/
  public final void finishCanvas(){

    //get the final graphics canvas ready
    screenGraphics = getGraphics();

    //unregistered copies, or web copies without a valid domain code,
    // get the logo and the link drawn over the scene
    if (!registered || (webHosted && !domainRegistered)) {
      offscreenGraphics.setFont(new Font("Dialog",Font.BOLD,14));
      FontMetrics fmet = offscreenGraphics.getFontMetrics();
      int fw = fmet.stringWidth("Jazz");
      int fw2 = fmet.stringWidth("3D");
      int urlWidth = fmet.stringWidth("www.renderlib.example");

      int lineHeight = fmet.getHeight();
      int ascent = fmet.getAscent();

      offscreenGraphics.setColor(Color.black);
      offscreenGraphics.fillRect(0, 0, fw + fw2 + 10, lineHeight + 6);
      offscreenGraphics.fillRect(width - (urlWidth + 10), height - (lineHeight + 6), urlWidth + 10, lineHeight + 6);

      offscreenGraphics.setColor(Color.white);
      offscreenGraphics.drawString("www.renderlib.example", width - (urlWidth + 5), height - (lineHeight + 4) + ascent);

      offscreenGraphics.setColor(Color.cyan);
      offscreenGraphics.drawString("Jazz",5,3 + ascent);
      offscreenGraphics.setColor(Color.red);
      offscreenGraphics.drawString("3D",5+fw,3 + ascent);
    }

    //Displays the offscreen image
    screenGraphics.drawImage(offscreenImage, 0, 0, null);
    screenGraphics.dispose();

    // This sleep paces the frames, once per redraw.
    try{ Thread.sleep(delay); }catch(Exception ex){}

  }


  /************************************************************************\
  |When this method is called, the 3D image will be generated/rendered
  | taking into account ALL of the visible objects and lights in
  | this 3D Scene
  \************************************************************************/
  public final void generateImage(){

    if (suspended){
      //World is suspended, don't bother drawing image
      framePending = false;
      return;
    }
    
    //setup camera transforms, etc. to view everything drawn
    camera.updateViewMatrix();
    
    //enable Transparency if required
    boolean requiredTransparent = false;
    if (transparentObject != null) {
      // The transparent collector is emptied at the start of every frame. It is refilled by
      // mergeTransparent for each visible transparent object.
      transparentObject.faces = new Shape[1]; 
      transparentObject.vertices = new Vertex[1];
      transparentObject.vertexCount = 0;
      transparentObject.faceCount = 0;
    }
    Render.viewDistance = camera.focalLength;

    for (int i = 0; i<objects.length; i++){
      Object3d obj = objects[i];
      
      //We don't waste time drawing invisible or empty objects
      if (obj != null && obj.visible){
      
        // transform objects to final screen position
        obj.updateWorldCoords();
        //set up face normals & vertices to face the camera
        obj.projectVertices(camera.viewMatrix);

        if ( obj.renderer.TRANSPARENCY == 1) {
          //transparent faces are collected and drawn last
          requiredTransparent = true;
          // Transparent objects are not drawn here. Their faces are copied into the collector and
          // drawn after all opaque objects.
          mergeTransparent(obj,obj.renderer.TRANSPARENCY_PERCENT);
        }
        else {
          if (antiAliasing && antiAliasingMode == AA_SUPERSAMPLING)
            //current object is supersampled
            obj.render(supersamplePixels, supersampleDepth, lights, boundingBoxes);
          else
            //current object is NOT supersampled
            obj.render(pixels, depthBuffer, lights, boundingBoxes);
        }
      }
    }
    
    // Transparent faces are drawn only after every opaque object, so the depth buffer already
    // holds the opaque depths they are tested against.
    if (requiredTransparent) {
      if ( transparentObject.renderer.leftBounds == null)
        transparentObject.renderer.init();
      transparentObject.cleanUp();

      if (antiAliasing && antiAliasingMode == AA_SUPERSAMPLING)
        //transparent faces supersampled
        transparentObject.render(supersamplePixels, supersampleDepth, lights, boundingBoxes);
      else
        //transparent faces NOT super-sampled
        transparentObject.render(pixels, depthBuffer, lights, boundingBoxes);
    }
    
    // Blur and downsample must run after all objects, including the transparent pass, have been
    // drawn into pixels or the supersample buffer.
    if (antiAliasing) {
      if (antiAliasingMode == AA_BLUR)
        blur();
      if (antiAliasingMode == AA_SUPERSAMPLING)
        downsample();
    }
  }

  /************************************************************************\
  | Returns all parent objects in this world
  | not recommended to call this one often - slow!!
  \************************************************************************/
  public final Object3d[] getAllParentObjects() {
    //warning: slow routine
    Object3d[] returnArray = new Object3d[10];
    int counter = 0;
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] != null) {
        // Grows ten slots at a time, then trims to the exact count. With no objects the result has
        // length 0.
        if (counter >= returnArray.length) {
          Object3d[] resized = new Object3d[counter + 10];
            java.lang.System.arraycopy(returnArray, 0, resized, 0, returnArray.length);
          returnArray = resized;
        }
        returnArray[counter++] = objects[i];
      }
    }
    if (counter < returnArray.length) {
      Object3d[] resized = new Object3d[counter];
      java.lang.System.arraycopy(returnArray, 0, resized, 0, counter);
      returnArray = resized;
    }
    return returnArray;
  }
  
  /************************************************************************\
  | Returns the Camera currently controlling what objects in this world we see
  | Use this to alter it's settings yourself
  \************************************************************************/
  public final Camera3d getCamera() {
    return camera;
  }
  
  /************************************************************************\
  | Fetches the current collision detection mode for Camera collisions
  \************************************************************************/
  public final int getCameraCollisionMode() {
    return cameraCollisionMode;
  }
  
  /**
   * The returned graphics is the offscreen buffer. Drawing on it after drawImage and before
   * finishCanvas appears over the rendered scene.
   */
  public final Graphics getCanvas() {
    return offscreenGraphics;
  }

  /************************************************************************\
  |Returns the image consumer
  \************************************************************************/
  public ImageConsumer getConsumer() {
    return consumer;
  }

  /** Used to retrieve the font resource loader
    @return the font resource loader
    */
  public static ResourceLoader getFontResourceLoader() { return fontResourceLoader; }

  /************************************************************************\
  |Returns the display image array
  \************************************************************************/
  public final int[] getImage(){
    return displayPixels;
  }
  
  /** used to retrieve the image resource loader
    @return the image resource loader
    */
  public static ResourceLoader getImageResourceLoader() { return imageResourceLoader; }

  /** Obtain a light.
    @param index the id of the light to retrieve.
    @return a Light of this World*/
  public final Light getLight(int index) { return lights[index]; }

  /** used to retrieve the model resource loader
    @return the model resource loader
    */
  public static ResourceLoader getModelResourceLoader() { return modelResourceLoader; }

  /************************************************************************\
  | Returns the object or sub-object with this Name.  If none is found,
  | returns null or the empty default object, depending on the
  | setGetObjectBehaviour() setting
  \************************************************************************/
  public final Object3d getObject(String Name) {
    Object3d found = null;
      for (int i = 0; i < objects.length; i++) {
	      if (objects[i] != null) {
	        //check parent object's name
	        if (objects[i].name.equals(Name))
      	    return objects[i];
	        //check sub-object names
	        found = objects[i].findChildByName(Name);
	        if (found != null)
        	  return found;
		    }
			}
      // In RETURN_EMPTY_OBJECT mode a failed lookup returns the same defaultObject instance every
      // time, not a fresh one.
      if (objectBehaviour == RETURN_NULL)
        return found;
      else if (found == null)
        return defaultObject;
    return found;
  }
  
  /************************************************************************\
  | Returns the object or sub-object specified by the particular idNumber
  \************************************************************************/
  public final Object3d getObject(int idNumber) {
    Object3d found = null;
      for (int i = 0; i < objects.length; i++) {
        if (objects[i] != null) {
          //check parent object's id
          if (objects[i].id == idNumber)
            return objects[i];
          //check sub-object ids
          found = objects[i].findChildById(idNumber);
          if (found != null)
            return found;
        }
      }
      if (objectBehaviour == RETURN_NULL)
        return found;
      else if (found == null)
        return defaultObject;
    return found;
  }

  /************************************************************************\
  | Returns the parent object specified by the particular Name in this world
  \************************************************************************/
  public final Object3d getParentObject(String Name) {
    Object3d found = null;
      for (int i = 0; i < objects.length; i++) {
        if (objects[i] != null) {
          //check parent object's name
          if (objects[i].name.equals(Name))
            return objects[i];
        }
      }
      if (objectBehaviour == RETURN_NULL)
        return found;
      else if (found == null)
        return defaultObject;
    return found;
  }

  /************************************************************************\
  | Returns the parent object specified by the particular idNumber
  \************************************************************************/
  public final Object3d getParentObject(int idNumber) {
    Object3d found = null;
      for (int i = 0; i < objects.length; i++) {
        if (objects[i] != null && objects[i].id == idNumber)
          //check parent object's id
          return objects[i];
      }
      if (objectBehaviour == RETURN_NULL)
      return found;
      else if (found == null)
        return defaultObject;
    return found;
  }

  /************************************************************************\
  |Returns the version information
  \************************************************************************/
  public final String getVersion(){
    return "Jazz3D v3.0 rc3 - build 2202";
  }

  public final boolean isConsumer(ImageConsumer ic) {
    return false;
  }

  /************************************************************************\
		|Returns the minimum size Canvas
		\************************************************************************/
  public final Dimension minimumSize(){ return new Dimension(20, 20); }

	/************************************************************************\
	|used to generate the next object id
	\************************************************************************/

  static final int nextObjectId() {
    // The counter is static, so ids are shared by every World in the VM. They start at 1 and are
    // never handed out twice.
    return ++nextObjectId;
  }
  static private int nextObjectId;

  /************************************************************************\
  |gets the arrays in the correct size in relation to their canvas size
  \************************************************************************/
  final void allocateBuffers(){

    pixelCount = width * height;

    //alloc mem for them all
    pixels = new int[pixelCount];
    // The supersample buffers are four times the pixel count because they are 2*width by 2*height.
    // A 200x200 world has 40,000 pixels and 160,000 supersample entries.
    supersamplePixels = new int[pixelCount * 4];
    supersampleDepth = new double[pixelCount * 4];
    displayPixels = new int[pixelCount];
    depthBuffer = new double[pixelCount];
    backgroundPixels = new int[pixelCount];

    fill(pixels, 0);
    fill(supersamplePixels, 0);
    fill(displayPixels, 0);
    fill(backgroundPixels, 0);
    //fill the depth buffers with the maximum depth value
    fill(depthBuffer, 2147483647.0);
    fill(supersampleDepth, 2147483647.0);

    // The producer image is built from this World as its own ImageProducer, so it shows whatever
    // drawImage last pushed to the consumer.
    producerImage = createImage(this);

    try {
      offscreenImage = createImage(width, height);
      //generate your 3D scene in the offscreen graphics object!
      offscreenGraphics = offscreenImage.getGraphics();
    } catch (Exception ex) {
      offscreenImage = null;
      System.out.println("Error creating display!");
    }

    // Render's size is updated before objects are told of it through prepareRenderer, so they see the new
    // dimensions (doubled while supersampling) and work out the centre from them.
    Render.width = antiAliasing && antiAliasingMode == AA_SUPERSAMPLING ? width<<1 : width;
    Render.height = antiAliasing && antiAliasingMode == AA_SUPERSAMPLING ? height<<1 : height;
    
    //alert all objects to the new screen dimensions
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] != null)
        objects[i].prepareRenderer();
    }
    if (transparentObject != null)
      transparentObject.prepareRenderer();
    
    // Rebuilds the background for the new size: a scaled image, a tile, a panorama at its stored
    // offsets, or the plain colour.
    updateBackgroundImage();

    if(offscreenGraphics != null)
      offscreenGraphics.drawImage(producerImage, 0, 0, null);
  }

  /** Tests whether the line between two points intersects the object with this id.
    @param start first point of the line
    @param end second point of the line
    @param idNumber the id of the object to test
    @return true if the object is collidable and the line intersects it
    @see HitPoint
    @see Object3d#pickClosest(Vertex,Vertex)
    @see #pickClosest(Vertex, Vertex)
    @see #pickClosest(int, int)
    */
  public final boolean pick(Vertex start, Vertex end, int idNumber) {
    Object3d testObject = getObject(idNumber);
    if (testObject == null)
      return false;
    if (!testObject.getCollidable())
      return false;
    return testObject.pick(start, end);
  }

  /** Tests for the closest intersection of the line between two points with the object with this id.
    @param start first point of the line
    @param end second point of the line
    @param idNumber the id of the object to test
    @return true if the object is collidable and the line intersects it
    @see HitPoint
    @see Object3d#pickClosest(Vertex,Vertex)
    @see #pick(Vertex, Vertex, int)
    @see #pickClosest(Vertex, Vertex)
    @see #pickClosest(int, int)
    */
  public final boolean pickClosest(Vertex start, Vertex end, int idNumber) {
    Object3d testObject = getObject(idNumber);
    if (testObject == null)
      return false;
    if (!testObject.getCollidable())
      return false;
    return testObject.pickClosest(start, end);
  }

  /** Picks the closest object under a screen position, using a line from the
    near to the far clipping distance through the Camera's current transform.
    @param x the x screen pixel
    @param y the y screen pixel
    @return true if an object was picked
    @see HitPoint
    @see Object3d#pickClosest(Vertex,Vertex)
    @see #pick(Vertex, Vertex, int)
    @see #pickClosest(Vertex, Vertex)
    @see #pickClosest(Vertex, Vertex, int)
    */
  public final boolean pickClosest(int x, int y) {
    // While supersampling, Render's size and centre are doubled, and so is the pixel.
    if (antiAliasing && antiAliasingMode == AA_SUPERSAMPLING) {
      x <<= 1;
      y <<= 1;
    }
    // Maps one pixel of screen offset to world units at the yon distance: yon / (4 *
    // Render.width). With yon 1000 and width 200, each pixel is 1.25 units.
    double unitsPerPixel = 1.0/(4.0/yon*Render.width);
    //start point offsets (integer division, as the screen offsets are integers)
    double dx = (x - Render.centerX) / 100000;
    double dy = -(y - Render.centerY) / 100000;
    //end point offsets at the yon distance
    double farX = (x - Render.centerX) * unitsPerPixel;
    double farY = -(y - Render.centerY) * unitsPerPixel;

    double startX = dx * camera.orientation.m00 + dy * camera.orientation.m01 + camera.position.worldX;
    double startY = dx * camera.orientation.m10 + dy * camera.orientation.m11 + camera.position.worldY;
    double startZ = dx * camera.orientation.m20 + dy * camera.orientation.m21 + camera.position.worldZ;
    Vertex start = new Vertex(startX, startY, startZ);

    double endX = farX * camera.orientation.m00 + farY * camera.orientation.m01 + yon * camera.orientation.m02 + camera.position.worldX;
    double endY = farX * camera.orientation.m10 + farY * camera.orientation.m11 + yon * camera.orientation.m12 + camera.position.worldY;
    double endZ = farX * camera.orientation.m20 + farY * camera.orientation.m21 + yon * camera.orientation.m22 + camera.position.worldZ;

    // The ray runs from a point at the near end, offset by the screen position, to the matching
    // point at the yon distance.
    return pickClosest(start, new Vertex(endX, endY, endZ));
  }

  /** Picks the closest face of all collidable objects intersected by the
    line between two points.
    @param start first point of the line
    @param end second point of the line
    @return true if a face has been picked
    @see HitPoint
    @see Object3d#pickClosest(Vertex,Vertex)
    @see #pick(Vertex, Vertex, int)
    @see #pickClosest(Vertex, Vertex, int)
    @see #pickClosest(int, int)
    */
  public final boolean pickClosest(Vertex start, Vertex end) {
    boolean gotOne = false;
    int objectId = -1;
    int faceId = -1;
    double bestDistance = Double.MAX_VALUE;
    for (int i = 0; i < objects.length; i++) {
      Object3d testObject = objects[i];
      if (testObject != null) {
        //ignore any not collidable objects
        if (!testObject.getCollidable()) 
          continue;
        if (testObject.pickClosest(start, end)) {
          gotOne = true;
          // HitPoint is static state written by each Object3d.pickClosest call, so it must be read
          // here before the next object is tested. The comparison is strict, so on equal distances
          // the earlier object is kept.
          if (HitPoint.pointDistance < bestDistance) {
            bestDistance = HitPoint.pointDistance;
            objectId = HitPoint.worldPos;
            faceId = HitPoint.faceId;
          }
        }
      }
    }
    // Only the nearest hit is resolved again with pickFace. This leaves HitPoint describing that
    // face rather than the last object tested.
    if (gotOne) {
      Object3d testObject = getObject(objectId);
      return testObject.pickFace(start, end, faceId);
    }
    return false;
  }

  /************************************************************************\
		|Returns the preferred size
		\************************************************************************/
  public final Dimension preferredSize(){ return new Dimension(200, 200); }
  
  /************************************************************************\
		|A method to prepare an image producer to be started.
		\************************************************************************/
  public final void prep(){ // size will be set before this method is called
    width = size().width;
    height = size().height;
    allocateBuffers();
    updateObjects();
  }
  
  /************************************************************************\
  |Marks a frame as pending and begins it unless suspended
  \************************************************************************/
  public final void prepareCanvas(){

    framePending = true;

    if (!suspended)
      beginFrame();
  }
  
  /************************************************************************\
  |Sets up renderer resources for the objects of this World
  \************************************************************************/
  public final void prepNewObjects(){ // size will be set before this method is called
    
    // Render's size (doubled while supersampling) is set before each renderer is reinitialised.
    Render.width = antiAliasing && antiAliasingMode == AA_SUPERSAMPLING ? width<<1 : width;
    Render.height = antiAliasing && antiAliasingMode == AA_SUPERSAMPLING ? height<<1 : height;
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] != null) {
        objects[i].prepareRenderer();
      }
    }
    if (transparentObject != null)
      transparentObject.renderer.init();
    
    updateObjects();
  }
        		
  /************************************************************************\
		|Renders and displays one complete frame
		\************************************************************************/
  public final void redraw(){
    // Order matters: beginFrame resets the buffers and updates objects, generateImage draws them,
    // drawImage pushes the pixels out, and finishCanvas shows the result.
    prepareCanvas();
    generateImage();
    drawImage();
    finishCanvas();
  }

  /************************************************************************\
		|This method Removes an image consumer
		\************************************************************************/
  public final void removeConsumer(ImageConsumer ic) { consumer = null;}

  public final void requestTopDownLeftRightResend(ImageConsumer ic) {}

  /************************************************************************\
		|This method reshapes this canvas.
		\************************************************************************/
  public final void reshape(int x, int y, int w, int h){
		
    // set location and bounds of canvas
    super.reshape(x, y, w, h);

    // Rendering is suspended while the buffers are replaced, so no frame runs against arrays of
    // the old size.
    suspend();

    width = w;
    height = h;

    // After a reshape the consumer is dropped. Frames reach a consumer again only after another
    // startProduction call.
    removeConsumer(getConsumer()); // remove any imageConsumers...
    allocateBuffers();// new size and anything else initialization
    System.gc();
    
    resume(); 
    System.gc(); 
  }

  /************************************************************************\
		|Resumes rendering after suspend()
		\************************************************************************/
  public final void resume(){

    if (!suspended) return;// not suspended

    suspended = false;
  }

  public final void setAmbientColour(int r, int g, int b) {

   for (int i = 0; i < objects.length; i++) {
     if (objects[i] != null)
       objects[i].setAmbientColour(r, g, b);
   }
 }

  /************************************************************************\
		|A method to select Anti-Aliasing
		\************************************************************************/
  public final void setAntiAliasing(boolean aa){

    antiAliasing = aa;
    if (antiAliasing && antiAliasingMode == AA_SUPERSAMPLING) {
      // In supersampling mode the renderer draws into a buffer twice as wide and twice as high,
      // centred at (width, height). For a 200x150 world that is 400x300 with centre (200, 150).
      // Objects are told of the new size afterwards through prepareRenderer.
      Render.width = width<<1;
      Render.height = height<<1;
      Render.centerX = width;
      Render.centerY = height;
    }
    else {
      Render.width = width;
      Render.height = height;
      Render.centerX = width/2;
      Render.centerY = height/2;
    }
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] != null)
        objects[i].prepareRenderer();
    }
    if (transparentObject != null)
      transparentObject.prepareRenderer();
  }
	
  /************************************************************************\
  |A method to select the Anti-Aliasing mode
  \************************************************************************/
  public static int
    AA_BLUR, AA_SUPERSAMPLING = 1;

  private int antiAliasingMode;
  public final void setAntiAliasingMode(int mode){
    antiAliasingMode = mode;
    if (antiAliasingMode == AA_SUPERSAMPLING) {
      Render.width = width<<1;
      Render.height = height<<1;
      Render.centerX = width;
      Render.centerY = height;
    }
    else {
      Render.width = width;
      Render.height = height;
      Render.centerX = width/2;
      Render.centerY = height/2;
    }
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] != null)
        objects[i].prepareRenderer();
    }
    if (transparentObject != null)
      transparentObject.prepareRenderer();
  }

  /************************************************************************\
  |A method to set the image as the 'background' to our 3D picture
  \************************************************************************/

  private Texture background;
  //0 = scaled to fit, 1 = tiled, 2 = panoramic
  private int backgroundMode;
  public final void setBackground(String backgroundImageUri){
    setBackground(TextureLoader.loadImage(backgroundImageUri));
  }
  public final void setBackground(Texture newBackground) {
    background = newBackground;
    backgroundMode = 0;
    //treat as EXACT fit background - never repeat on tile
    TextureLoader.resample(
        background.pixels, background.width, background.height,
        backgroundPixels, width, height);
  }
	
  /************************************************************************\
		|This method allows you to set the background colour for your 3D Scene
		\************************************************************************/
  private int backgroundBlue;
  private int backgroundGreen;
  private int backgroundRed;
  public final void setBackgroundColour(int R, int G, int B){

    backgroundRed = R;
    backgroundGreen = G;
    backgroundBlue = B;
    
    if (backgroundPixels != null) {
      // Each component must be 0 to 255. A larger one carries into the next channel, so G = 256
      // adds 1 to red and leaves green 0. The colour is stored even before buffers exist, and
      // updateBackgroundImage applies it later.
      fill(backgroundPixels, (R << 16) + (G << 8) + B);
    }
  }
	
  /************************************************************************\
		|A method to select bilinear interpolation.
		\************************************************************************/
  public final void setBilinear(boolean sbi){
    bilinear = sbi;
  }

	/************************************************************************\
	|Sets whether object bounding boxes are drawn
	\************************************************************************/
	public final void setBoundingBoxes(boolean b){
    boundingBoxes = b;
	}
	
  public final void setCamera(Camera3d c){
	camera = c;
  }
  
  /************************************************************************\
  | Set the collision detection mode used for camera collisions,
  | SPHERE_COLLISION or POLYGON_COLLISION
  \************************************************************************/
  public final void setCameraCollisionMode(int mode) {
    // Clamped into the two modes, so -5 becomes SPHERE_COLLISION and 7 becomes POLYGON_COLLISION.
    cameraCollisionMode = (mode < SPHERE_COLLISION)?SPHERE_COLLISION:(mode > POLYGON_COLLISION)?POLYGON_COLLISION:mode;
  }
  
  /************************************************************************\
  | Set the camera radius used for testing camera collisions
  \************************************************************************/
  public final void setCameraRadius(double cameraRadius) {
    this.cameraRadius = cameraRadius;
  }

  /************************************************************************\
  |Sets the delay between two successive frames in milliseconds
  \************************************************************************/
  public final void setDelay(int d){ delay = d; }

  /************************************************************************\
		|Sets the domain registration code
		\************************************************************************/
  private boolean domainRegistered;
  public void setDomainRegCode(String s) {
    // Once a domain code has been accepted, later calls do not recheck it.
    if (!domainRegistered) {
		  domainRegistered = checkDomainCode(s);
	  }
  }
  
  /************************************************************************\
  |Turns fog on and off
  \************************************************************************/
  private boolean fog;
  public final void setFog(boolean fogOn){
    fog = fogOn;

    // Fog replaces the background with the fog colour, and turning it off brings the background
    // back. setFogColour does not refill the background, so set the fog colour before turning fog on.
    updateBackgroundImage();

    Render.FOG = fog;
  }

  /************************************************************************\
		|This method allows you to set the colour that will be used when fog
		| is in effect.
		\************************************************************************/
		
  private int fogRed, fogBlue, fogGreen;
  public final void setFogColour(int R, int G, int B){

    fogRed = R;
    fogGreen = G;
    fogBlue = B;

    //stored pre-shifted for the renderer
    Render.FOG_RED = fogRed << 16;
    Render.FOG_GREEN = fogGreen << 8;
    Render.FOG_BLUE = fogBlue;
  }
  
  /************************************************************************\
		|This method allows you to set the distance at which fog ends
		\************************************************************************/
		
  static double fogEnd = 1000000;
  public final void setFogEnd(double newEndOfFog){ fogEnd = newEndOfFog; }
  
  /************************************************************************\
		|This method allows you to set the distance at which fog begins
		\************************************************************************/
		
  static double fogStart = 1000000;
  public final void setFogStart(double newStartOfFog){
    fogStart = (newStartOfFog < 0.0)?0.0:newStartOfFog;
  }
  
  /** Used to overwrite the font resource loader
    @param resourceLoader Your font resource loader
    @see ResourceLoader
    */
  public static void setFontResourceLoader(ResourceLoader resourceLoader) { fontResourceLoader = resourceLoader; }

  /************************************************************************\
  |Sets whether null or an empty object is returned by getObject() and
  | getParentObject() if something cannot be found
  \************************************************************************/
  private int objectBehaviour;
  public final void setGetObjectBehaviour(int behaviour){
    switch (behaviour){
      case RETURN_NULL:
        this.objectBehaviour = RETURN_NULL;
        defaultObject = null;
        break;
      case RETURN_EMPTY_OBJECT:
      // Any unknown value behaves like RETURN_EMPTY_OBJECT. Each call makes a new empty default
      // object, which is then shared by every failed lookup.
      default: //make sure that if they make mistake something is set
        this.objectBehaviour = RETURN_EMPTY_OBJECT;
        defaultObject = new Object3d(0.0,0.0,0.0);
        break;
    }
  }

  /************************************************************************\
		|Set the hither and yon clipping values for all objects
		\************************************************************************/
  private double hither;
  private double yon;
  public final void setHitherYon(double newHither, double newYon){
    // Values beyond these limits, or hither greater than yon, are ignored without notice and the
    // old values are kept. Equal hither and yon are accepted.
    if (newYon > 63356) return;
    if (newHither > newYon) return; //can't allow this to happen!

    hither = newHither;
    yon = newYon;
     
    Render.HITHER = hither;
    Render.maximumDistance = yon;
 }

  public final void setImage(int[] a){
    // Afterwards pixels and displayPixels are the same array.
    pixels = displayPixels = a;
  }

  /** Sets the image resource loader
    @param resourceLoader Your image resource loader
    @see ResourceLoader
    */
  public static void setImageResourceLoader(ResourceLoader resourceLoader) { imageResourceLoader = resourceLoader; }

  /** Sets the model resource loader
    @param resourceLoader Your model resource loader
    @see ResourceLoader
    */
  public static void setModelResourceLoader(ResourceLoader resourceLoader) { modelResourceLoader = resourceLoader; }

  /************************************************************************\
		|A method to set a scrollable panoramic image as the 'background'
		\************************************************************************/
  public final void setPanoramicBackground(Texture newBackground){
    background = newBackground;
    backgroundMode = 2; //panoramic
    int panoramicBackgroundWidth = newBackground.width;
    int panoramicBackgroundHeight = newBackground.height;
    // A panoramic image must be at least as wide and as high as the world. If either side is
    // smaller, it falls back to tiling.
    if (panoramicBackgroundWidth < width || panoramicBackgroundHeight < height){
      System.out.println("Panoramic Backgrounds can only be");
      System.out.println(" used with images larger than the World");
      System.out.println(" Reverting to Tiled Background Mode...");
      setTiledBackground(newBackground);
    } else {
      if (backgroundPixels != null)
        panBackground(background, 0, 0);
    }
  }
  
  /************************************************************************\
		|A method to set a scrollable panoramic image as the 'background'
		\************************************************************************/
  public final void setPanoramicBackground(String backgroundImageUri){
    setPanoramicBackground(TextureLoader.loadImage(backgroundImageUri));
  }

  final void panBackground(Texture t, int x, int y) {
    // copies the background image into the background pixels starting at
    // offset (x, y), wrapping around the image edges
    int[] backgroundImagePixels = t.pixels;
    int backgroundImageWidth = t.width;
    int backgroundImageHeight = t.height;
    int scrollWidth, wrapPosition, scrollArrayNumberOf2s;
    int dif;
    // Offsets are reduced modulo the image size, so panning by 300 across a 300-wide image gives
    // the same result as 0, and by -10 the same as 290.
    x = (x % backgroundImageWidth + backgroundImageWidth) % backgroundImageWidth;
    y = (y % backgroundImageHeight + backgroundImageHeight) % backgroundImageHeight;
    int scrollHeightCount, scrollIndex2 = 0, scrollIndex = 0;
    for (int i = 0; i < height; i++) { //rows
      //image row shown in this screen row
      scrollHeightCount = (i + y) % backgroundImageHeight;
      // The branch is taken when the image row from x to its right edge is narrower than the
      // world. In that case the row is finished with wrapped copies from image column 0.
      if (backgroundImageWidth - x < width) {
        //will always wrap, so copy 'x' -> imageWidth first and then
        // whole or partial image rows from 0 onwards
        scrollWidth = (backgroundImageWidth - x);
        wrapPosition = i * width + scrollWidth;
        dif = width - scrollWidth;
        scrollIndex2 = scrollHeightCount * backgroundImageWidth + x;
        System.arraycopy(backgroundImagePixels,
          scrollIndex2,
          backgroundPixels,
          i*width,
          scrollWidth);
        // Worked example: image width 80, world width 200, x = 30. That gives 50 pixels from
        // column 30, then dif = 150, so one whole image row of 80 plus a remainder of 70. With
        // image width 300 and x = 250, it copies 50, then a single 150-pixel piece from column 0.
        if (dif > backgroundImageWidth) {
          scrollArrayNumberOf2s = dif / backgroundImageWidth;
          for (int i3 = 0; i3 < scrollArrayNumberOf2s; i3++) {
            scrollIndex = scrollHeightCount * backgroundImageWidth;
            System.arraycopy(backgroundImagePixels,
              scrollIndex,
              backgroundPixels,
              wrapPosition,
              backgroundImageWidth);
            wrapPosition += backgroundImageWidth;
          }
          scrollIndex = scrollHeightCount * backgroundImageWidth;
          scrollWidth = dif % backgroundImageWidth;
          System.arraycopy(backgroundImagePixels,
            scrollIndex,
            backgroundPixels,
            wrapPosition,
            scrollWidth);
        }
        else {
          System.arraycopy(backgroundImagePixels,
            scrollHeightCount * backgroundImageWidth,
            backgroundPixels,
            wrapPosition,
            dif);
        }
      }
      else {
        System.arraycopy(backgroundImagePixels,
                         scrollHeightCount * backgroundImageWidth + x,
                         backgroundPixels,
                         i*width,
                         width);
      }
    }
  }
  /************************************************************************\
  |This method allows you to register your licence code
  \************************************************************************/
  private boolean registered;
  public void setRegCode(String s) {
    // Every call re-evaluates the code, so an invalid one clears an earlier registration.
    registered = isValidRegCode(s);
  }
  
  final void tileBackground(Texture t) {
    // repeats the image from its top left corner over the whole background
    int[] backgroundImagePixels = t.pixels;
    int backgroundImageWidth = t.width;
    int backgroundImageHeight = t.height;
    int scrollHeightCount = 0, x = 0; //these vars used for working out next position
    int textureRow;
    // Every screen row restarts at image column 0, and image rows wrap at the image height. A
    // 64-high image is therefore repeated every 64 rows, starting from its top-left corner.
    for (int i = 0; i < height; i++) {
      textureRow = i * width;
      for (int i3 = 0; i3 < width; i3++) {
        backgroundPixels[textureRow++] =
          backgroundImagePixels[scrollHeightCount * backgroundImageWidth + x];
        x++;
        if (x==backgroundImageWidth) x = 0;
      }
      x = 0;//always begin with 'x' at the 0 point
      scrollHeightCount++;
      if (scrollHeightCount==backgroundImageHeight) scrollHeightCount = 0;
    }
  }
  
  public final void setTiledBackground(Texture newBackground){
    background = newBackground;
    backgroundMode = 1; //tiled
    if (backgroundPixels != null)
      tileBackground(background);
  }

  public final void setTiledBackground(String backgroundImageUri){
    setTiledBackground(TextureLoader.loadImage(backgroundImageUri));
  }
	
  /************************************************************************\
		|Rotates the background pixels by whole rows or columns
		\************************************************************************/
  public final void shiftBgDown(int v){
    // Rotates whole rows with wrap-around. v must be between 0 and height; with width 200, a shift
    // of 2 moves 400 ints through the temporary array.
    int h = v * width;
    int[] temp = new int[h];

    //last rows -> temp
    System.arraycopy(backgroundPixels, pixelCount - h, temp, 0, h);
    //move the rest down
    System.arraycopy(backgroundPixels, 0, backgroundPixels,h, pixelCount - h);
    //temp -> first rows
    System.arraycopy(temp, 0, backgroundPixels, 0, h);
  }
  
  /**
   * Rotates every row left by h pixels, and the pixels pushed off the left edge reappear on the
   * right. h must be between 0 and width.
   */
  public final void shiftBgLeft(int h){
    int[] temp = new int[h];

    for (int i = 0; i<height; i++){
      //put first part in temp
      System.arraycopy(backgroundPixels, i*width, temp, 0, h);
      //move the rest of the row left
      System.arraycopy(backgroundPixels, i*width + h, backgroundPixels, i*width, width - h);
      //put temp back at the end of the row
      System.arraycopy(temp,0,backgroundPixels,(i+1)*width - h,h);
    }
  }
  
  /**
   * Mirror of shiftBgLeft: pixels pushed off the right edge reappear on the left.
   */
  public final void shiftBgRight(int h){

    int[] temp = new int[h];

    for (int i = 0; i<height; i++){
      //put last part in temp
      System.arraycopy(backgroundPixels, (i+1)*width - h, temp, 0, h);
      //move the rest of the row right
      System.arraycopy(backgroundPixels, i*width, backgroundPixels, i*width + h, width - h);
      //put temp back at the start of the row
      System.arraycopy(temp, 0, backgroundPixels, i*width, h);
    }
  }
  
  /**
   * Mirror of shiftBgDown: the top v rows move to the bottom.
   */
  public final void shiftBgUp(int v){
    int[] temp = new int[v*width];
    int howmuchtommove = v*width;

    System.arraycopy(backgroundPixels, 0, temp, 0, howmuchtommove);
    System.arraycopy(backgroundPixels, v*width, backgroundPixels, 0, pixelCount-(howmuchtommove));
    System.arraycopy(temp,0,backgroundPixels,pixelCount-(howmuchtommove),howmuchtommove);
  }
  
  /************************************************************************\
		|Scrolls the panoramic background to the offset (x, y)
		\************************************************************************/
  public final void shiftPanoramicBackground(int x, int y){
    //error checking first!
    if (backgroundMode != 2 || background == null) {
      System.out.println("Error: no Panoramic Background loaded!");
      return;
    }
    panBackground(background, x, y);
    // The offsets are kept so that updateBackgroundImage, for example after a reshape, redraws the
    // panorama at the same position.
    panoramicX = x;
    panoramicY = y;
  }
  private int panoramicX, panoramicY;
	
  /************************************************************************\
  |Registers the image consumer that receives the rendered frames
  \************************************************************************/
  public final void startProduction(ImageConsumer ic){
    // Consumers arrive only through this method, because addConsumer does nothing. Dimensions and
    // colour model are sent once here, not per frame.
    consumer = ic;
    consumer.setDimensions(width, height);
    consumer.setColorModel(colorModel);
  }

  /************************************************************************\
  |Stops the action, and waits until a pending frame has finished
  \************************************************************************/
  public final void suspend(){
    if (suspended) return;// already suspended
    suspended = true;
    // Returns only when framePending is false. That flag is cleared by drawImage, or by
    // generateImage when suspended. suspended is static, so it affects every World.
    while (framePending) {
      try{ Thread.sleep(delay); }catch(Exception ex){}
    }
  }

  /** Tests whether the camera collides with the object with this id.
    The bounding spheres are tested first; in polygon collision mode the
    object's shapes are then tested as well.
    @param idNumber The id of the object which the camera could possibly be intersecting
    @return True if collided
    @see #testCameraCollisionAll()
    */
  public final boolean testCameraCollision(int idNumber) {
    Object3d testObject = getObject(idNumber);
    if (testObject == null)
      return false;
    if (!testObject.getCollidable())
      return false;
    double dx, dy, dz;
    dx = camera.position.worldX - testObject.posX;
    dy = camera.position.worldY - testObject.posY;
    dz = camera.position.worldZ - testObject.posZ;
    double distToObjectCentreSquared = dx*dx + dy*dy + dz*dz;
    // This is a sphere test. It reports a collision when the centre distance is strictly less than
    // the object's radius plus cameraRadius. For example, distance 3 against 2 + 0.5 does not
    // collide, and touching spheres do not count. Polygon mode only runs its finer test after this
    // passes.
    dx = Math.sqrt(distToObjectCentreSquared); dy = testObject.radius + cameraRadius;
    if (dx < dy) {
      if (cameraCollisionMode == SPHERE_COLLISION) {
        return true;
      }
      else
        return testObject.hasVertexWithin(camera.position, cameraRadius);
    }
    return false;
  }
	
  /** Tests the camera for collisions with all objects.
    @return array holding the objects that collide with the camera, ending with -1
    @see #testCameraCollision(int)
    @see #testCollision(int, int)
    */
  public final int[] testCameraCollisionAll() {
    // The result grows by one slot per hit and always ends with -1. No hits gives {-1}; hits at 2
    // and 5 give {2, 5, -1}.
    int[] tempReturnArray = new int[1];
    tempReturnArray[0] = -1;
    int arrayCounter = 0;
    for (int i = 0; i<objects.length; i++){
      if (objects[i] != null) {
        if (testCameraCollision(objects[i].id)) {
          tempReturnArray[arrayCounter] = objects[i].id;
          int[] grown = new int[++arrayCounter + 1];
          System.arraycopy(tempReturnArray, 0, grown, 0, tempReturnArray.length);
          grown[arrayCounter] = -1;
          tempReturnArray = grown;
        }
      }
    }
    return tempReturnArray;
  }

  /************************************************************************\
  | Tests whether two objects in this world have collided...
  | Shapes are not tested, only the Objects relative to one another
  | Algorithm tests for intersecting spheres of each object
  \************************************************************************/
  public final boolean testCollision(int id1, int id2) {
    Object3d testObject1 = getObject(id1);
    Object3d testObject2 = getObject(id2);
    if (testObject2 == null || testObject1 == null)
      return false;
    if (!testObject2.getCollidable() || !testObject1.getCollidable())
      return false;
    double dx, dy, dz;
    dx = testObject2.posX - testObject1.posX;
    dy = testObject2.posY - testObject1.posY;
    dz = testObject2.posZ - testObject1.posZ;
    double distToObjectCentreSquared = dx*dx + dy*dy + dz*dz;
    dx = Math.sqrt(distToObjectCentreSquared);
    dy = testObject1.radius + testObject2.radius;
    // Strictly less than the sum of both radius values. Spheres that exactly touch are not a
    // collision.
    if (dx < dy) {
      return true;
    }
    else {
      return false;
    }
  }
  
  /** Tests an object for collisions with all other objects.
    @param idNumber the object to test
    @return array holding the objects that collide with it, ending with -1
    @see #testCollision(int, int)
    @see #testCameraCollision(int)
    */
  public final int[] testCollisionAll(int idNumber) {
    // Same -1-terminated result as testCameraCollisionAll. The object itself is skipped.
    int[] tempReturnArray = new int[1];
    tempReturnArray[0] = -1;
    int arrayCounter = 0;
    for (int i = 0; i<objects.length; i++){
      if (objects[i] != null && objects[i].id != idNumber) {
        if (testCollision(idNumber,objects[i].id)) {
          tempReturnArray[arrayCounter] = objects[i].id;
          int[] grown = new int[++arrayCounter + 1];
          System.arraycopy(tempReturnArray, 0, grown, 0, tempReturnArray.length);
          grown[arrayCounter] = -1;
          tempReturnArray = grown;
        }
      }
    }
    return tempReturnArray;
  }
  
  /************************************************************************\
  | Redraws the background pixels from the background image, or fills them
  | with the fog colour if fog is on, else with the background colour
  \************************************************************************/
  public final void updateBackgroundImage() {
    // Fog always shows the plain colour, even when a background image is set.
    if (background != null && !fog) {
      if (backgroundMode == 0) {
        //treat as EXACT fit background - never repeat on tile
        TextureLoader.resample(
          background.pixels, background.width, background.height,
          backgroundPixels, width, height);
      }
      else if (backgroundMode == 1)
        tileBackground(background);
      else
        //keeps the pan-offsets
        panBackground(background, panoramicX, panoramicY);
    }
    else if (fog && backgroundPixels != null)
      fill(backgroundPixels, (fogRed << 16) + (fogGreen << 8) + fogBlue);
    else {
      setBackgroundColour(backgroundRed, backgroundGreen, backgroundBlue);
    }
  }
	
	/************************************************************************\
  |This World constructor takes its resource loaders and host from the applet
  \************************************************************************/
  private String host;
  private boolean webHosted;
  public World(Applet a) {
    // this() first installs toolkit-based loaders, which are then replaced by loaders tied to the
    // applet.
    this();
    imageResourceLoader = new ImageResourceLoader(a);
    modelResourceLoader = new URLConnectionResourceLoader(a);
    fontResourceLoader = new URLConnectionResourceLoader(a);
    // The host is recorded only when the code base is not a file URL. Otherwise webHosted stays
    // false.
    if (!a.getCodeBase().getProtocol().equalsIgnoreCase("file")) {
      host = a.getDocumentBase().getHost();
      webHosted = true;
    }
  }
  
  public World() {
    super();

    // Packs 24-bit RGB as 0xRRGGBB with no alpha mask, matching the ints written into the pixel
    // arrays.
    colorModel = new DirectColorModel(24, 255 << 16, 255 << 8, 255);

    boundingBoxes = false;
    scale = 1;

    /*------------------------ Fog initialisation ---------------------*/
    fog = false;
    yon = 1000000;
    
    cameraRadius = 0.5;
    
		/*--------------- Setup default object & getObject() return-mode --------------*/
    defaultObject = new Object3d(0.0,0.0,0.0);
    objectBehaviour = RETURN_EMPTY_OBJECT;
    framePending = false;
    
    registered = false;
    domainRegistered = false;
    webHosted = false;
    
		/*------------------ Initialise camera, model and lights -----------------*/
	  objects = new Object3d[1]; //ensure at least one empty element
    lights = new Light[1]; //ensure at least one empty element
    objectCount = 1;
    
    camera = new Camera3d();

    /*------------------ Instantiate the Loaders -----------------*/
    imageResourceLoader = new ImageResourceLoader(this.getToolkit());
    modelResourceLoader = new URLConnectionResourceLoader();
    fontResourceLoader = new URLConnectionResourceLoader();
    webHosted = false;

    System.out.println("** " + getVersion());
    System.out.println("** http://www.renderlib.example");
  }

}
