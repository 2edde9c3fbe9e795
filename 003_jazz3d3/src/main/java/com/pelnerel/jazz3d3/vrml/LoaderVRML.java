/*
 * Reads a VRML text file into the engine's scene graph under a Model3d parent. load records the
 * parent's centre and renderer, checks the first line against the known VRML headers, and parses
 * the body only when one matches. Parsing is recursive descent over whitespace-separated tokens:
 * nextToken pulls further lines on demand, so one node may span many lines. parseNode dispatches
 * each node name to a method that builds a primitive, group, light, camera, material or value
 * list. Top-level objects become children of the parent, while lights, viewpoints, fog and world
 * info go to the parent as a VRMLModel3d. The shared token field and the DEF table carry state
 * between these calls.
 */
package com.pelnerel.jazz3d3.vrml;

import com.pelnerel.jazz3d3.Camera3d;
import com.pelnerel.jazz3d3.Light;
import com.pelnerel.jazz3d3.Lightpoint;
import com.pelnerel.jazz3d3.Lightspot;
import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Render;
import com.pelnerel.jazz3d3.RenderOutline;
import com.pelnerel.jazz3d3.RenderTextured;
import com.pelnerel.jazz3d3.Shape;
import com.pelnerel.jazz3d3.Texture;
import com.pelnerel.jazz3d3.TextureLoader;
import com.pelnerel.jazz3d3.loader.Loader;
import com.pelnerel.jazz3d3.loader.Model3d;
import com.pelnerel.jazz3d3.primitive.Cube3d;
import com.pelnerel.jazz3d3.primitive.Cylinder3d;
import com.pelnerel.jazz3d3.primitive.Font3d;
import com.pelnerel.jazz3d3.primitive.Freeform3d;
import com.pelnerel.jazz3d3.primitive.Pyramid3d;
import com.pelnerel.jazz3d3.primitive.Sphere3d;
import com.pelnerel.jazz3d3.primitive.Text3d;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * One instance holds the state of one parse: the current line tokenizer, the last token read, the
 * DEF table and the parent's centre. load fills these in before any node is read, so call
 * setFontPath, setPrimitiveGranularity and setTextureSizes before load for them to take effect.
 */
public class LoaderVRML extends Loader {

  /**
   * Path or URL passed to load; parseImageTexture resolves "./" texture URLs against the part of
   * it up to and including the last "/".
   */
  private String filePath;

  // directory holding the .f3d font files; empty by default.
  private String fontPath = "";

  /**
   * Segment count handed to the cone, cylinder and sphere primitives. The constructor sets it to
   * 10, and setPrimitiveGranularity can change it.
   */
  private int granularity;

  private static int defaultGranularity = 64;

  /**
   * Header prefixes matched by detectHeader against the upper-cased first line. Index 0 marks
   * version 1, and any later index marks version 2.
   */
  static final String[] HEADERS = {new String("#VRML V1.0 ASCII"), new String("#VRML V2.0 UTF8"),new String("#VRML DRAFT #1 V2.0 UTF8"),new String("#VRML DRAFT #2 V2.0 UTF8"),new String("#VRML DRAFT #3 V2.0 UTF8")};

  /**
   * Renderer captured from the parent at load time; each geometry node passes it through
   * copyRenderer before setting it on the new object.
   */
  private Render defaultRenderer;

  /**
   * Tokenizer over the current line. It is null before parsing starts and again once getLine has
   * no more lines, which is how nextToken reports end of input.
   */
  private StringTokenizer tokenizer;

  /**
   * Records a DEF name so that a later USE with the same name returns this same object. A repeated
   * name replaces the earlier entry.
   */
  void putDef(String name, Object value) {
    defs.put(name, value);
  }

  /**
   * Maps DEF names to the objects parsed for them; the constructor creates it and parseUse reads
   * it.
   */
  private Hashtable defs;

  /**
   * Every geometry parser calls this with defaultRenderer. When the parent has no renderer, the
   * result is a new RenderOutline; otherwise it is whatever r.cloneRenderer() returns.
   */
  Render copyRenderer(Render r) {
    if (r == null) {
      return new RenderOutline();
    } else {
      return r.cloneRenderer();
    }
  }


  /**
   * Returns the next whitespace-separated token, moving on to further lines as needed. Lines with
   * no tokens are skipped by the recursion, because their tokenizer reports no tokens at once.
   * Once getLine yields null, this returns null, and so do all later calls.
   */
  String nextToken() {
    if (tokenizer == null) {
      return null;
    }
    if (tokenizer.hasMoreTokens()) {
      return tokenizer.nextToken();
    } else {
      // Replacing the tokenizer here lets one node span many lines. The recursive call then reads
      // from the new line, or returns null if there was none.
      tokenizer = getLine();
      return nextToken();
    }
  }

  /**
   * Returns the object stored for a DEF name, or null when no DEF with that name has been parsed
   * yet.
   */
  Object getDef(String name) {
    return defs.get(name);
  }

  /**
   * The most recently read token, shared by every parser method. Nested calls overwrite it, so
   * after parsing a child node it holds that child's last token (usually its closing brace);
   * parseChildren relies on this to spot a closing "}]".
   */
  private String token;


  /**
   * Width and height handed to TextureLoader.loadImage for every ImageTexture; both start at
   * Texture.MEDIUM.
   */
  private int textureWidth = Texture.MEDIUM, textureHeight = Texture.MEDIUM;

  /**
   * 0 until detectHeader finds a known header, then 1 or 2; parseRemaining does nothing while it
   * is 0.
   */
  private float vrmlVersion;

  /**
   * The parent's centre, captured in load. Every primitive, group and transform node is created at
   * this point.
   */
  private double centerX, centerY, centerZ;

  /**
   * The parent must be set and its centre and renderer captured before parsing, because every node
   * parser reads centerX..centerZ and defaultRenderer. closeFile runs after parsing, whether or
   * not a header matched.
   */
  public final void load(String url, Model3d parent) {
    filePath = url;
    super.setParent(parent);
    centerX = (super.parent.getCenter()).getX();
    centerY = (super.parent.getCenter()).getY();
    centerZ = (super.parent.getCenter()).getZ();
    // Taken once per load, so changing the parent's renderer during parsing does not affect the
    // nodes built here.
    defaultRenderer = copyRenderer(super.parent.getRenderer());
    // A file whose first line matches no header produces no nodes at all.
    parseBodyIfVrml();
    closeFile();
  }

  /**
   * granularity starts at 10 here, and the DEF table starts empty. A loader reused for a second
   * load keeps the DEF names from the first.
   */
  public LoaderVRML() {
    granularity = 10;
    defs = new Hashtable();
    filePath = "";
  }

  /**
   * Reads the optional material and texture fields of an Appearance node; any other token,
   * normally the closing brace, ends the loop and is consumed. A bare "{}" yields an Appearance
   * with neither field set.
   */
  Appearance parseAppearance(Object3d parent) {
    token = nextToken();
	boolean done;
	Appearance a = new Appearance();
    // Like every node parser, this reads the token after the node name and only checks it for
    // "{}". Any other token is taken to be the opening brace and discarded, so "{" must stand
    // apart from the first field name.
    if (token.equals("{}")) {
      return a;
	}
    done = true;
	do {
      // Field names are upper-cased before matching, so field names are matched without regard to
      // case.
      token = nextToken().toUpperCase();
	  if (token.equals("MATERIAL")) {
	    a.setMaterial((Material)readNode(parent));
  	  } else if (token.equals("TEXTURE")) {
	    a.setTexture((Texture)(readNode(parent)));
      } else if (token.equals("TEXTURETRANSFORM")) {
        // not supported.
        readNode(parent);
      } else {
        // An unknown field name also ends the node here. Its value tokens are left in the stream
        // for the caller to read.
        done = false;
	  }
    } while (done);
	return a;
  }


  /**
   * Parses the body after a matching header and then drains every remaining line through getLine,
   * so reading ends at end of input.
   */
  void parseRemaining() {
    if (vrmlVersion == 0) {
      return;
    }
    parseLines();
    // The empty loop body is deliberate: each call consumes one line, and the loop ends when
    // getLine returns null.
    while (getLine() != null) {
    }
  }

  /**
   * Builds a Box as a Cube3d at the parent's centre. "{}" returns null, so an empty Box produces
   * no object.
   */
  Cube3d parseBox() {
    token = nextToken();
    if (token.equals("{}")) {
      return null;
	}
    boolean done = true;
	// Default when no size field is given; the cube is scaled by the size vector, so a size of 2 4
	// 6 scales x by 2, y by 4 and z by 6.
	Vector3 size = new Vector3(2,2,2);
    do {
      token = nextToken().toUpperCase();
	  if (token.equals("SIZE")) {
	    size = readVector();
      } else {
        done = false;
	  }
    } while (done);
	Render r = copyRenderer(defaultRenderer);
	// Built at the model centre rather than at the origin; any translation comes later from an
	// enclosing Transform.
	Cube3d result = new Cube3d(centerX, centerY, centerZ);
	result.scaleObject(size.x, size.y, size.z);
	result.setRenderer(r);
	return result;
  }

  /**
   * Reads a Color node and returns its colour list, or null for "{}" or when the node has no color
   * field.
   */
  RgbColor[] parseColorNode() {
    token = nextToken();
    RgbColor[] result = null;
    if (token.equals("{}")) {
      return result;
    }
    boolean done = true;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("COLOR")) {
        result = parseColorValues();
      } else {
        done = false;
      }
    } while (done);
    return result;
  }

  /**
   * Builds a Cone as a Pyramid3d with granularity segments. The side and bottom flags are read
   * only to consume their tokens.
   */
  Pyramid3d parseCone() {
    token = nextToken();
    if (token.equals("{}")) {
      return null;
    }
    boolean done = true;
    // -1 marks a field as absent, so an explicit value of -1 in the file leaves that dimension at
    // its default.
    float bottomRadius = -1, height = -1;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("BOTTOMRADIUS")) {
        bottomRadius = readFloat();
      } else if (token.equals("HEIGHT")) {
        height = readFloat();
      } else if (token.equals("SIDE")) {
        readBool();
      } else if (token.equals("BOTTOM")) {
        readBool();
      } else {
        done = false;
      }
    } while (done);
    Render r = copyRenderer(defaultRenderer);
    // Each scale below is applied on top of the earlier ones.
    Pyramid3d result = new Pyramid3d(granularity,centerX, centerY, centerZ);
    // The base scale of 2 is multiplied by the later ones. For example, bottomRadius 3 and height
    // 4 give x and z scaled by 2*3 = 6 and y by 2*(4/2) = 4.
    result.scaleObject(2,2,2);
    result.setRenderer(r);
    if (bottomRadius != -1) {
      result.scaleObject(bottomRadius,1,bottomRadius);
    }
    if (height != -1) {
      // The height is halved because the base scale of 2 already doubles it; height 4 gives an
      // overall y scale of 4.
      result.scaleObject(1,height/2,1);
    }
    return result;
  }

  /**
   * Reads a Coordinate node into its point list. It returns null for "{}" or when there is no
   * point field.
   */
  Vector3[] parsePointNode() {
    token = nextToken();
    Vector3[] result = null;
    if (token.equals("{}")) {
      return result;
    }
    boolean done = true;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("POINT")) {
        result = parseVectorValues();
      } else {
        done = false;
      }
    } while (done);
    return result;
  }

  /**
   * Builds a Cylinder the same way as parseCone: base scale 2, then radius on x and z and height/2
   * on y, with -1 meaning absent. The side, top and bottom flags are consumed and ignored.
   */
  Cylinder3d parseCylinder() {
    token = nextToken();
    if (token.equals("{}")) {
      return null;
    }
    boolean done = true;
    // Same sentinel as in parseCone: an explicit -1 in the file leaves the default size.
    float radius = -1, height = -1;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("RADIUS")) {
        radius = readFloat();
      } else if (token.equals("HEIGHT")) {
        height = readFloat();
      } else if (token.equals("SIDE")) {
        readBool();
      } else if (token.equals("TOP")) {
        readBool();
      } else if (token.equals("BOTTOM")) {
        readBool();
      } else {
        done = false;
      }
    } while (done);
    Render r = copyRenderer(defaultRenderer);
    // granularity sets the number of segments around the cylinder.
    Cylinder3d result = new Cylinder3d(granularity,centerX, centerY, centerZ);
    result.scaleObject(2,2,2);
    result.setRenderer(r);
    if (radius != -1) {
      result.scaleObject(radius,1,radius);
    }
    if (height != -1) {
      result.scaleObject(1,height/2,1);
    }
    return result;
  }

  /**
   * Handles "DEF name Node {...}": the token after DEF is the name, and the one after that is the
   * node type passed to parseNode.
   */
  Object parseDef(Object3d parent) {
    String name = nextToken();
    Object result = parseNode(nextToken(), parent);
    // Hashtable refuses null values, so nodes that yield nothing, such as lights, empty primitives
    // or skipped nodes, are parsed but not stored; a later USE of that name returns null.
    if (result != null) {
      putDef(name, result);
    }
    return result;
  }

  /**
   * Builds a Light from the direction, colour and intensity fields. ambientIntensity and on are
   * read only to consume their tokens. "{}" returns null, and parseNode passes that null on to
   * addLight.
   */
  Light parseDirectionalLight() {
    token = nextToken();
    if (token.equals("{}")) {
      return null;
    }
    boolean done = true;
    // Defaults used when the fields are absent: colour (1,1,1), direction (0,0,1) and intensity 1.
    RgbColor col = new RgbColor(1,1,1);
    Vector3 direction = new Vector3(0,0,1);
    float intensity = 1;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("AMBIENTINTENSITY")) {
        readFloat();
      } else if (token.equals("COLOR")) {
        col = readColour();
      } else if (token.equals("DIRECTION")) {
        direction = readVector();
      } else if (token.equals("INTENSITY")) {
        intensity = readFloat();
      } else if (token.equals("ON")) {
        readBool();
      } else {
        done = false;
      }
    } while (done);
    Light result = new Light(direction.x, direction.y, direction.z);
    // Each RgbColor channel is divided by 255 before it is passed to setColour.
    result.setColour(col.red / 255d, col.green / 255d, col.blue / 255d);
    result.setIntensity(intensity);
    return result;
  }

  /**
   * Turns an ElevationGrid into a Freeform3d: one point per height, laid out row by row with x
   * varying fastest, then two triangles per grid cell. The height list needs xDimension*zDimension
   * values; normal, ccw, creaseAngle, normalPerVertex and solid are read but not used.
   */
  Freeform3d parseElevationGrid(Object3d parent) {
    token = nextToken();
    if (token.equals("{}")) {
      return null;
    }
    boolean done = true;
    RgbColor[] col = null;
    float[] height = null;
    Vector3[] normal = null;
    Vector2[] texCoord = null;
    // Defaults of 1 for each dimension and spacing apply when the fields are absent.
    int xDimension = 1;
    float xSpacing = 1;
    int zDimension = 1;
    float zSpacing = 1;
    boolean colorPerVertex = true;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("COLOR")) {
        col = (RgbColor[])(readNode(parent));
      } else if (token.equals("NORMAL")) {
        normal = (Vector3[])(readNode(parent));
      } else if (token.equals("TEXCOORD")) {
        texCoord = (Vector2[])(readNode(parent));
      } else if (token.equals("HEIGHT")) {
        height = parseFloatValues();
      } else if (token.equals("CCW")) {
        readBool();
      } else if (token.equals("COLORPERVERTEX")) {
        colorPerVertex = readBool();
      } else if (token.equals("CREASEANGLE")) {
        readFloat();
      } else if (token.equals("NORMALPERVERTEX")) {
        readBool();
      } else if (token.equals("SOLID")) {
        readBool();
      } else if (token.equals("XDIMENSION")) {
        xDimension = readInt();
      } else if (token.equals("XSPACING")) {
        xSpacing = readFloat();
      } else if (token.equals("ZDIMENSION")) {
        zDimension = readInt();
      } else if (token.equals("ZSPACING")) {
        zSpacing = readFloat();
      } else {
        done = false;
      }
    } while (done);
    Render r = copyRenderer(defaultRenderer);
    Freeform3d result = new Freeform3d(centerX, centerY, centerZ);
    result.setUseVertexUVCoords(true);
    // spanX is the total width: 3 columns spaced 2 apart span (3-1)*2 = 4.
    float spanX = (xDimension-1) * xSpacing;
    float spanZ = (zDimension-1) * zSpacing;
    // Subtracting half the span centres the grid on the origin in x and z. With span 4, the
    // columns land at x = -2, 0 and 2.
    float halfSpanX = (spanX) / 2;
    float halfSpanZ = (spanZ) / 2;
    int offset = 0;
    for (int z=0;z < zDimension;z++) {
      for (int x=0;x < xDimension;x++) {
        // Without texture coordinates, u and v run evenly from 0 at the first column or row to 1
        // at the last.
        double u = (double)(x) / (double)(xDimension-1);
        double v = (double)(z) / (double)(zDimension-1);
        if (texCoord != null) {
          u = texCoord[offset].x;
          v = texCoord[offset].y;
        }
        // offset walks heights and texture coordinates in the same row-major order. The v
        // expression gives 1 - v for v in [0,1); for example v = 0.25 gives 0 + (0 + 1 - 0.25) =
        // 0.75.
        result.addPoint( (x * xSpacing - halfSpanX),  (height[offset++]),  (z * zSpacing - halfSpanZ),  u, (int)(v) + ((int)(v) + 1 - v));
      }
    }
    // There are (xDimension-1)*(zDimension-1) cells. Each one is split along its diagonal from
    // corner (x,z) to corner (x+1,z+1).
    for (int z=0;z < zDimension - 1;z++) {
      for (int x=0;x < xDimension - 1;x++) {
        int blue = 255, green = 255, red= 255;
        if (col != null) {
          RgbColor ca = null;
          // With colours per vertex, each cell takes the colour of its first corner; otherwise the
          // list is indexed by cell. With xDimension 3, the cell at x=1, z=1 uses col[4] per
          // vertex and col[3] per cell.
          if (colorPerVertex) {
            ca = col[x + (z * xDimension)];
          } else {
            ca = col[x + (z * (xDimension-1))];
          }
          blue = ca.blue;
          green = ca.green;
          red = ca.red;
        }
        // For the cell at x=0, z=0 with xDimension 3, the two triangles use points 0,1,4 and
        // 0,3,4.
        result.addFace(x + (z * xDimension),x + (z * xDimension) + 1,x + ((z+1) * xDimension) + 1, red,green,blue, true);
        result.addFace(x + (z * xDimension),x + ((z+1) * xDimension),x + ((z+1) * xDimension) + 1, red,green,blue, true);
      }
    }
    // prep runs only after all points and faces have been added.
    result.prep();
    result.setRenderer(r);
    return result;
  }

  /**
   * Reads a Fog node. The fogType value is given as a quoted string, so it goes through
   * parseString. "{}" still returns a Fog with nothing set.
   */
  Fog parseFog() {
    token = nextToken();
    boolean done = true;
    Fog result = new Fog();
    if (token.equals("{}")) {
      return result;
    }
    do {
      token = nextToken().toUpperCase();
      if (token.equals("COLOR")) {
        result.setColor(readColour());
      } else if (token.equals("VISIBILITYRANGE")) {
        result.setRange(readFloat());
      } else if (token.equals("FOGTYPE")) {
        // parseString strips the quotes, and may read further tokens when the value holds spaces.
        result.setType(parseString(nextToken()));
      } else {
        done = false;
      }
    } while (done);
    return result;
  }

  /**
   * Reads a FontStyle node and picks a font file from its family; all the other fields are read
   * only to consume their tokens. "{}" returns null, which leaves parseText without a font.
   */
  Font3d parseFontStyle() {
    token = nextToken();
    if (token.equals("{}")) {
      return null;
    }
    boolean done = true;
    String family = "SERIF";
    do {
      token = nextToken().toUpperCase();
      if (token.equals("FAMILY")) {
        // The family is upper-cased so that, for example, "sans" matches SANS below.
        family = parseString(nextToken()).toUpperCase();
      } else if (token.equals("HORIZONTAL")) {
        readBool();
      } else if (token.equals("JUSTIFY")) {
        parseStringValues();
      } else if (token.equals("LANGUAGE")) {
        parseString(nextToken());
      } else if (token.equals("LEFTTORIGHT")) {
        readBool();
      } else if (token.equals("SIZE")) {
        readFloat();
      } else if (token.equals("SPACING")) {
        readFloat();
      } else if (token.equals("STYLE")) {
        parseString(nextToken());
      } else if (token.equals("TOPTOBOTTOM")) {
        readBool();
      } else {
        done = false;
      }
    } while (done);
    // SERIF and any unrecognised family fall through to this default.
    String fontFileName = "TimesNewRoman.f3d";
    if (family.equals("SANS")) {
      fontFileName = "Arial.f3d";
    }
    if (family.equals("TYPEWRITER")) {
      fontFileName = "Courier.f3d";
    }
    // The font path and file name are joined with "/", so with the default empty fontPath the file
    // name becomes "/TimesNewRoman.f3d".
    return new Font3d(fontPath + "/" + fontFileName);
  }

  /**
   * Builds a Group as an empty Object3d at the model centre and adds each parsed child to it with
   * no offset. bboxCenter and bboxSize are read and dropped.
   */
  Object3d parseGroup(Object3d parent) {
    token = nextToken();
    Object3d result = new Object3d(centerX, centerY, centerZ);
    if (token.equals("{}")) {
      return result;
    }
    boolean done = true;
    Object[] children = null;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("CHILDREN")) {
        // Children are parsed against the caller's parent, not against the new group object.
        children = parseChildren(parent);
      } else if (token.equals("BBOXCENTER")) {
        readVector();
      } else if (token.equals("BBOXSIZE")) {
        readVector();
      } else {
        done = false;
      }
    } while (done);
    // The null check in the loop condition covers a Group that has no children field.
    for (int i=0;children != null && i < children.length;i++) {
      // lights, viewpoints and skipped nodes leave no object.
      if (children[i] == null) {
        continue;
      }
      result.addChild((Object3d)(children[i]), 0,0,0);
    }
    return result;
  }

  /**
   * Reads the first line, upper-cases it and compares its start with each header. For example,
   * "#VRML V2.0 utf8 extra" becomes "#VRML V2.0 UTF8 EXTRA", matches index 1 and gives version 2;
   * no match leaves 0.
   */
  float detectHeader() {
    vrmlVersion = 0;
    // Because this consumes the first line, the header is never seen by the body parser.
    String line = getLineAsString().toUpperCase();
    for (int i=0;i < HEADERS.length;i++) {
      if (line.startsWith(HEADERS[i])) {
        // Only the first header is version 1; every draft and final 2.0 header gives 2.
        vrmlVersion = (i>0)?2:1;
        return vrmlVersion;
      }
    }
    return vrmlVersion;
  }

  /**
   * Loads the first URL of an ImageTexture through TextureLoader at the configured texture size.
   * repeatS and repeatT are consumed but not used.
   */
  Texture parseImageTexture() {
    token = nextToken();
    String url = null;
    if (token.equals("{}")) {
      return null;
    }
    boolean done = true;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("URL")) {
        String[] values = parseStringValues();
        // Only the first entry of the URL list is used; any alternatives after it are ignored.
        url = values[0];
      } else if (token.equals("REPEATS")) {
        readBool();
      } else if (token.equals("REPEATT")) {
        readBool();
      } else {
        done = false;
      }
    } while (done);
    // resolve "./" paths against the directory of the loaded file.
    if (url.startsWith("./")) {
      // With filePath "models/house.wrl", url "./wood.jpg" becomes "models/wood.jpg". If filePath
      // holds no "/", pos is -1 and the result is just "wood.jpg".
      int pos = filePath.lastIndexOf("/");
      url = url.substring(2,url.length());
      url = filePath.substring(0,pos+1) + url;
    }
    // The texture is loaded at textureWidth by textureHeight, as set by setTextureSizes.
    return TextureLoader.loadImage(url, textureWidth, textureHeight);
  }

  /**
   * Builds an IndexedFaceSet as a Freeform3d. It adds every coordinate as a point, then walks
   * coordIndex one face at a time, where each face ends at -1. Faces of two, three and four points
   * become a line, a triangle or a quad, and for longer faces only the first four points are used.
   * Normals, ccw, convex, creaseAngle and solid are read but not used.
   */
  Freeform3d parseIndexedFaceSet(Object3d parent) {
    token = nextToken();
    if (token.equals("{}")) {
      return null;
    }
    boolean done = true;
    RgbColor[] col = null;
    Vector3[] coord = null;
    Vector3[] normal = null;
    Vector2[] texCoord = null;
    int[] colorIndex = null;
    int[] coordIndex = null;
    int[] normalIndex = null;
    int[] texCoordIndex = null;
    boolean colorPerVertex = true;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("COLOR")) {
        col = (RgbColor[])(readNode(parent));
      } else if (token.equals("COORD")) {
        coord = (Vector3[])(readNode(parent));
      } else if (token.equals("NORMAL")) {
        normal = (Vector3[])(readNode(parent));
      } else if (token.equals("TEXCOORD")) {
        texCoord = (Vector2[])(readNode(parent));
      } else if (token.equals("CCW")) {
        readBool();
      } else if (token.equals("COLORINDEX")) {
        colorIndex = parseIntValues();
      } else if (token.equals("COLORPERVERTEX")) {
        colorPerVertex = readBool();
      } else if (token.equals("CONVEX")) {
        readBool();
      } else if (token.equals("COORDINDEX")) {
        coordIndex = parseIntValues();
      } else if (token.equals("CREASEANGLE")) {
        readFloat();
      } else if (token.equals("NORMALINDEX")) {
        normalIndex = parseIntValues();
      } else if (token.equals("NORMALPERVERTEX")) {
        readBool();
      } else if (token.equals("SOLID")) {
        readBool();
      } else if (token.equals("TEXCOORDINDEX")) {
        texCoordIndex = parseIntValues();
      } else {
        done = false;
      }
    } while (done);
    Render r = copyRenderer(defaultRenderer);
    Freeform3d result = new Freeform3d(centerX, centerY, centerZ);
    // Points are added in coordinate order, so the indices in coordIndex refer directly to them.
    for (int i=0;i < coord.length;i++) {
      // x is negated, so (1, 2, 3) becomes (-1, 2, 3). Because of this mirror, each face below
      // lists its points in reverse order, which keeps faces facing the same way.
      result.addPoint(-coord[i].x, coord[i].y, coord[i].z);
    }
    // the last face may end without a -1.
    if (coordIndex[coordIndex.length - 1] != -1) {
      // [0,1,2] becomes [0,1,2,-1], so the loop below always finds a terminator.
      coordIndex = Arrays.copyOf(coordIndex, coordIndex.length + 1);
      coordIndex[coordIndex.length - 1] = -1;
      if (texCoordIndex != null) {
        // Arrays.copyOf pads with 0, so texCoordIndex gains a slot at the same place as the new -1
        // and stays aligned with coordIndex.
        texCoordIndex = Arrays.copyOf(texCoordIndex, coordIndex.length);
      }
    }
    // without texCoordIndex the points' own indices choose the texture coordinates.
    if (texCoordIndex == null) {
      // The two arrays are then the same object, and index steps through both in lockstep.
      texCoordIndex = coordIndex;
    }
    int facePointer = 0;
    int faceCount = 0;
    int index = 0;
    // Each pass consumes one whole face, including its -1, so index lands on the first entry of
    // the next face.
    while (index < coordIndex.length) {
      int blue = 255;
      int green = 255;
      int red = 255;
      if (col != null) {
        // Colours per face use facePointer, which advances once per face: it goes through
        // colorIndex if present, and otherwise indexes the colour list directly. The third face
        // uses colorIndex[2] or col[2].
        if (!colorPerVertex) {
          // Unlike the colour-per-vertex branch below, this one moves facePointer on.
          RgbColor colour = col[colorIndex != null ? colorIndex[facePointer++] : facePointer++];
          blue = colour.blue;
          green = colour.green;
          red = colour.red;
        } else {
          // the engine colours whole faces: the face takes its first point's colour.
          RgbColor colour = col[(colorIndex != null ? colorIndex : coordIndex)[index]];
          blue = colour.blue;
          green = colour.green;
          red = colour.red;
        }
      }
      // The texture index is read before index is advanced by the coordIndex read, so both refer
      // to the same slot.
      int ti1 = texCoordIndex[index];
      int t1 = coordIndex[index++];
      int ti2 = texCoordIndex[index];
      int t2 = coordIndex[index++];
      int ti3 = texCoordIndex[index];
      int t3 = coordIndex[index++];
      // A -1 in the third slot means the face had only two points.
      if (t3 == -1) {
        // a line.
        result.addFace(t2, t1, t1, red, green, blue, false);
        // faceCount must equal the number of faces added so far, so that getFace returns the face
        // just added; every branch adds exactly one face and then increments it.
        Shape s = result.getFace(faceCount);
        if (texCoord != null) {
          double u1 = texCoord[ti2].x;
          double v1 = texCoord[ti2].y;
          double u2 = texCoord[ti1].x;
          double v2 = texCoord[ti1].y;
          // Unused UV slots are zero. Each v goes through the same flip as in parseElevationGrid,
          // giving 1 - v for v in [0,1).
          s.setUV(u1, (int) (v1) + ((int) (v1) + 1 - v1), u2, (int) (v2) + ((int) (v2) + 1 - v2), 0.0, 0.0, 0.0, 0.0);
        }
        faceCount++;
      } else {
        int ti4 = texCoordIndex[index];
        int t4 = coordIndex[index++];
        if (t4 == -1) {
          // a triangle.
          result.addFace(t3, t2, t1, red, green, blue, false);
          Shape s = result.getFace(faceCount);
          if (texCoord != null) {
            double u1 = texCoord[ti3].x;
            double v1 = texCoord[ti3].y;
            double u2 = texCoord[ti2].x;
            double v2 = texCoord[ti2].y;
            double u3 = texCoord[ti1].x;
            double v3 = texCoord[ti1].y;
            s.setUV(u1, (int) (v1) + ((int) (v1) + 1 - v1), u2, (int) (v2) + ((int) (v2) + 1 - v2), u3, (int) (v3) + ((int) (v3) + 1 - v3), 0.0, 0.0);
          }
          faceCount++;
        } else {
          // a quad; any further points of the face are ignored.
          result.addFace(t4, t3, t2, t1, red, green, blue, false);
          Shape s = result.getFace(faceCount);
          if (texCoord != null) {
            // texture coordinates follow the reversed point order.
            double u1 = texCoord[ti4].x;
            double v1 = texCoord[ti4].y;
            double u2 = texCoord[ti3].x;
            double v2 = texCoord[ti3].y;
            double u3 = texCoord[ti2].x;
            double v3 = texCoord[ti2].y;
            double u4 = texCoord[ti1].x;
            double v4 = texCoord[ti1].y;
            s.setUV(u1, (int) (v1) + ((int) (v1) + 1 - v1), u2, (int) (v2) + ((int) (v2) + 1 - v2), u3, (int) (v3) + ((int) (v3) + 1 - v3), u4, (int) (v4) + ((int) (v4) + 1 - v4));
          }
          faceCount++;
          // skip the remaining indices of this face.
          int t5 = coordIndex[index++];
          while (t5 != -1) {
            t5 = coordIndex[index++];
          }
        }
      }
    }
    // As with the elevation grid, prep comes after every face and UV has been set.
    result.prep();
    result.setRenderer(r);
    return result;
  }

  /**
   * Copies each recognised field into a Material. "{}" returns a default Material, so
   * parseAppearance always gets an object from it.
   */
  Material parseMaterial() {
    token = nextToken();
    Material result = new Material();
    if (token.equals("{}")) {
      return result;
    }
    boolean done = true;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("AMBIENTINTENSITY")) {
        result.setAmbientIntensity(readFloat());
      } else if (token.equals("DIFFUSECOLOR")) {
        result.setDiffuseColor(readColour());
      } else if (token.equals("EMISSIVECOLOR")) {
        result.setEmissiveColor(readColour());
      } else if (token.equals("SHININESS")) {
        result.setShininess(readFloat());
      } else if (token.equals("SPECULARCOLOR")) {
        result.setSpecularColor(readColour());
      } else if (token.equals("TRANSPARENCY")) {
        result.setTransparency(readFloat());
      } else {
        done = false;
      }
    } while (done);
    return result;
  }

  /**
   * Reads a colour or a list of colours, each made of three number tokens. The list may open with
   * a lone "[" or with "[" attached to the first number, and it ends when a colour's last token
   * ends with "]" or the next token is "]". The array grows by one slot, copied, for each extra
   * element.
   */
  RgbColor[] parseColorValues() {
    RgbColor[] values = new RgbColor[1];
    int count = 0;
    token = nextToken();
    boolean done = true;
    // A value without a bracket is treated as a one-element list.
    if (token.startsWith("[")) {
      if (token.equals("[")) {
        token = nextToken();
      } else {
        token = token.substring(1,token.length());
      }
      do {
        values[count++] = parseColour(token);
        if (token.endsWith("]")) {
          return values;
        } else {
          token = nextToken();
          if (token.equals("]")) {
            return values;
          }
        }
        // The array grows only after the loop has found another element to read. Its length
        // therefore always equals the number of values read.
        RgbColor[] v = new RgbColor[count+1];
        System.arraycopy(values, 0, v, 0, values.length);
        values = v;
      } while (done);
    } else {
      values[0] = parseColour(token);
    }
    return values;
  }

  /**
   * Reads one float or a bracketed list. For "[ 1, 2, 3 ]", the tokens are "[", "1,", "2,", "3"
   * and "]"; parseFloat strips the commas, and the final "]" ends the list with three values.
   */
  float[] parseFloatValues() {
    float[] values = new float[1];
    int count = 0;
    token = nextToken();
    boolean done = true;
    if (token.startsWith("[")) {
      if (token.equals("[")) {
        token = nextToken();
      } else {
        token = token.substring(1,token.length());
      }
      do {
        values[count++] = parseFloat(token);
        if (token.endsWith("]")) {
          return values;
        } else {
          token = nextToken();
          if (token.equals("]")) {
            return values;
          }
        }
        float[] v = new float[count+1];
        System.arraycopy(values, 0, v, 0, values.length);
        values = v;
      } while (done);
    } else {
      values[0] = parseFloat(token);
    }
    return values;
  }

  /**
   * Reads one int or a bracketed list, as parseFloatValues does for floats. An empty list, written
   * "[ ]" or "[]", returns null rather than an empty array.
   */
  int[] parseIntValues() {
    int[] values = new int[1];
    int count = 0;
    token = nextToken();
    boolean done = true;
    if (token.startsWith("[")) {
      if (token.equals("[")) {
        token = nextToken();
      } else {
        token = token.substring(1,token.length());
      }
      // "[]" arrives as one token; cutting off its "[" leaves "]", which this check catches as
      // well.
      if (token.equals("]")) {
        return null;
      }
      do {
        values[count++] = parseInt(token);
        if (token.endsWith("]")) {
          return values;
        } else {
          token = nextToken();
          if (token.equals("]")) {
            return values;
          }
        }
        int[] v = new int[count+1];
        System.arraycopy(values, 0, v, 0, values.length);
        values = v;
      } while (done);
    } else {
      values[0] = parseInt(token);
    }
    return values;

  }

  /**
   * Parses a children field into an array holding one entry per child node. Entries are null for
   * nodes that produce no object, such as lights, viewpoints, ROUTEs and skipped nodes.
   */
  Object[] parseChildren(Object3d parent) {
    Object[] values = new Object[1];
    int count = 0;
    token = nextToken();
    boolean done = true;
    if (token.startsWith("[")) {
      if (token.equals("[")) {
        // Only the first child name is upper-cased here; later names are not, which works because
        // parseNode upper-cases every name it receives.
        token = nextToken().toUpperCase();
      } else {
        token = token.substring(1,token.length()).toUpperCase();
      }
      do {
        // The child parser overwrites the shared token field, so the check below tests the child's
        // last token. A child that closes with "}]" ends the list.
        values[count++] = parseNode(token, parent);
        if (token.endsWith("]")) {
          return values;
        } else {
          token = nextToken();
          if (token.equals("]")) {
            return values;
          }
        }
        Object[] v = new Object[count+1];
        System.arraycopy(values, 0, v, 0, values.length);
        values = v;
      } while (done);
    } else {
      // A single child written without brackets.
      values[0] = parseNodeFrom(parent, token);
    }
    return values;
  }

  /**
   * Reads one quoted string or a bracketed list of them, using parseString to strip the quotes and
   * join strings that hold spaces.
   */
  String[] parseStringValues() {
    String[] values = new String[1];
    int count = 0;
    token = nextToken();
    boolean done = true;
    if (token.startsWith("[")) {
      if (token.equals("[")) {
        token = nextToken();
      } else {
        token = token.substring(1,token.length());
      }
      do {
        values[count++] = parseString(token);
        if (token.endsWith("]")) {
          return values;
        } else {
          token = nextToken();
          if (token.equals("]")) {
            return values;
          }
        }
        String[] v = new String[count+1];
        System.arraycopy(values, 0, v, 0, values.length);
        values = v;
      } while (done);
    } else {
      values[0] = parseString(token);
    }
    return values;
  }

  /**
   * Reads one texture coordinate or a list of them, each made of two number tokens; the list
   * syntax is the same as in parseColorValues.
   */
  Vector2[] parseTexCoordValues() {
    Vector2[] values = new Vector2[1];
    int count = 0;
    token = nextToken();
    boolean done = true;
    if (token.startsWith("[")) {
      if (token.equals("[")) {
        token = nextToken();
      } else {
        token = token.substring(1,token.length());
      }
      do {
        values[count++] = parseTexCoord(token);
        if (token.endsWith("]")) {
          return values;
        } else {
          token = nextToken();
          if (token.equals("]")) {
            return values;
          }
        }
        Vector2[] v = new Vector2[count+1];
        System.arraycopy(values, 0, v, 0, values.length);
        values = v;
      } while (done);
    } else {
      values[0] = parseTexCoord(token);
    }
    return values;
  }

  /**
   * Reads one vector or a list of vectors, each made of three number tokens; the list syntax is
   * the same as in parseColorValues.
   */
  Vector3[] parseVectorValues() {
    Vector3[] values = new Vector3[1];
    int count = 0;
    token = nextToken();
    boolean done = true;
    if (token.startsWith("[")) {
      if (token.equals("[")) {
        token = nextToken();
      } else {
        token = token.substring(1,token.length());
      }
      do {
        values[count++] = parseVector(token);
        if (token.endsWith("]")) {
          return values;
        } else {
          token = nextToken();
          if (token.equals("]")) {
            return values;
          }
        }
        Vector3[] v = new Vector3[count+1];
        System.arraycopy(values, 0, v, 0, values.length);
        values = v;
      } while (done);
    } else {
      values[0] = parseVector(token);
    }
    return values;
  }

  /**
   * Dispatches a node by its upper-cased name. It returns the built object, or null for nodes that
   * add nothing to the object tree. Unknown names are consumed by skipNode, so parsing can
   * continue after them.
   */
  Object parseNode(String name, Object3d parent) {
    Object result = null;
    String nameU = name.toUpperCase();

    // ROUTE, DEF and USE are keywords rather than node types, so they are checked first.
    if (nameU.equals("ROUTE")) {
      skipRoute();
      return null;
    } else if (nameU.equals("DEF")) {
      return parseDef(parent);
    } else if (nameU.equals("USE")) {
      return parseUse();
    }

    // Group and Transform return at once. Their children have already been attached to the
    // returned object.
    if (nameU.equals("GROUP")) {
      result = parseGroup(parent);
      return result;
    } else if (nameU.equals("TRANSFORM")) {
      result = parseTransform(parent);
      return result;
    }

    // The remaining branches set result, or return null themselves. Anything other than a Group or
    // Transform that reaches the top level through parseLines is cast to Object3d there.
    if (nameU.equals("SHAPE")) {
      result = parseShape(parent);
    } else if (nameU.equals("APPEARANCE")) {
      result = parseAppearance(parent);
    } else if (nameU.equals("MATERIAL")) {
      result = parseMaterial(); // materials can't have children.
    } else if (nameU.equals("COLOR")) {
      result = parseColorNode(); // colour lists can't have children.
    } else if (nameU.equals("IMAGETEXTURE")) {
      result = parseImageTexture(); // textures can't have children.
    } else if (nameU.equals("BOX")) {
      result = parseBox(); // primitives can't have children.
    } else if (nameU.equals("CONE")) {
      result = parseCone(); // primitives can't have children.
    } else if (nameU.equals("CYLINDER")) {
      result = parseCylinder(); // primitives can't have children.
    } else if (nameU.equals("ELEVATIONGRID")) {
      result = parseElevationGrid(parent); // primitives can't have children.
    } else if (nameU.equals("INDEXEDFACESET")) {
      result = parseIndexedFaceSet(parent); // primitives can't have children.
    } else if (nameU.equals("COORDINATE")) {
      result = parsePointNode(); // vertex lists can't have children.
    } else if (nameU.equals("NORMAL")) {
      result = parseNormalNode(); // vertex lists can't have children.
    } else if (nameU.equals("TEXTURECOORDINATE")) {
      result = parseTexCoordNode(); // vertex lists can't have children.
    } else if (nameU.equals("SPHERE")) {
      result = parseSphere(); // primitives can't have children.
    } else if (nameU.equals("TEXT")) {
      result = parseText();
    } else if (nameU.equals("FONTSTYLE")) {
      result = parseFontStyle();
    } else if (nameU.equals("WORLDINFO")) {
      ((VRMLModel3d)(super.parent)).setWorldInfo(parseWorldInfo());
      // These branches need super.parent to be a VRMLModel3d for the cast to succeed. Returning
      // null keeps world info out of the object tree.
      return null;
    } else if (nameU.equals("FOG")) {
      ((VRMLModel3d)(super.parent)).setFogNode(parseFog());
    } else if (nameU.equals("DIRECTIONALLIGHT")) {
      ((VRMLModel3d)(super.parent)).addLight(parseDirectionalLight());
      // Lights go to the model rather than into the object tree, so groups and transforms never
      // see them as children.
      return null;
    } else if (nameU.equals("POINTLIGHT")) {
      ((VRMLModel3d)(super.parent)).addLight(parsePointLight());
      // Like the directional light, a point light goes straight to the model.
      return null;
    } else if (nameU.equals("SPOTLIGHT")) {
      ((VRMLModel3d)(super.parent)).addLight(parseSpotLight());
      // Spot lights are handled the same way.
      return null;
    } else if (nameU.equals("VIEWPOINT")) {
      ((VRMLModel3d)(super.parent)).addCamera(parseViewpoint());
      // Viewpoints become cameras on the model. A "{}" Viewpoint still adds a default Camera3d.
      return null;
    } else {
      // Consumes the unknown node's body so that the next token read is the one after it.
      skipNode(nameU);
    }
    return result;
  }

  /**
   * Reads top-level lines. Blank lines and lines starting with "#" are skipped, and any other line
   * starts a node parse. Nodes may span lines, because nextToken reads further lines itself;
   * tokens left on the line after a node ends are dropped when the next line replaces the
   * tokenizer.
   */
  void parseLines() {
    Object3d parsedNode = null;
    tokenizer = null;
    boolean done = true;
    do {
      // The loop ends when getLineAsString returns null.
      String line = getLineAsString();
      if (line == null) {
        done = false;
      } else {
        if (line.trim().length() == 0) {
          done = true;
        } else {
          // Only a "#" in the first column marks a comment line; an indented "#" reaches the
          // tokenizer.
          if (line.substring(0,1).equals("#")) {
            // skip comments
            done = true;
          } else {
            // The tokenizer for this line is the one nextToken reads from first.
            tokenizer = new StringTokenizer(line);
            // The first token of the line is taken as the node name, so a node must begin at the
            // start of a line here.
            parsedNode = (Object3d)(parseNode(nextToken(), super.parent));
            if (parsedNode != null) {
              super.parent.addChild(parsedNode, 0,0,0);
            }
          }
        }
      }
    } while (done);
  }

  /**
   * Reads a Normal node into its vector list. It returns null for "{}" or when there is no vector
   * field.
   */
  Vector3[] parseNormalNode() {
    token = nextToken();
    Vector3[] result = null;
    if (token.equals("{}")) {
      return result;
    }
    boolean done = true;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("VECTOR")) {
        result = parseVectorValues();
      } else {
        done = false;
      }
    } while (done);
    return result;
  }

  /**
   * Builds a Lightpoint at the location field. attenuation, radius, ambientIntensity and on are
   * read only to consume their tokens. The defaults match the directional light, with the location
   * at the origin.
   */
  Lightpoint parsePointLight() {
    token = nextToken();
    if (token.equals("{}")) {
      return null;
    }
    boolean done = true;
    RgbColor col = new RgbColor(1,1,1);
    Vector3 location = new Vector3(0,0,0);
    float intensity = 1;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("AMBIENTINTENSITY")) {
        readFloat();
      } else if (token.equals("ATTENUATION")) {
        readVector();
      } else if (token.equals("COLOR")) {
        col = readColour();
      } else if (token.equals("INTENSITY")) {
        intensity = readFloat();
      } else if (token.equals("LOCATION")) {
        location = readVector();
      } else if (token.equals("RADIUS")) {
        readFloat();
      } else if (token.equals("ON")) {
        readBool();
      } else {
        done = false;
      }
    } while (done);
    // Colour and intensity are handled as in parseDirectionalLight.
    Lightpoint result = new Lightpoint(location.x, location.y, location.z);
    result.setColour(col.red / 255d,col.green / 255d,col.blue / 255d);
    result.setIntensity(intensity);
    return result;
  }

  /**
   * Consumes the three tokens that follow ROUTE, as in "A.value TO B.value", without recording
   * anything.
   */
  void skipRoute() {
    nextToken();
    nextToken();
    nextToken();
  }

  /**
   * Only TRUE, in any case, reads as true; every other token, including a misspelling, gives
   * false.
   */
  boolean readBool() {
    return (nextToken().toUpperCase().equals("TRUE"));
  }

  /**
   * Reads the three numbers of a colour: s is the first, and the next two come from the stream.
   * Only the third may carry a trailing "," or "]", so "0.5 0.2 1.0," gives 0.5, 0.2 and 1.0.
   */
  RgbColor parseColour(String s) {
    double r = Double.valueOf(s).doubleValue();
    token = nextToken();
    double g = Double.valueOf(token).doubleValue();
    token = nextToken();
    String test = new String(token);
    // One trailing separator is removed, so a list's last colour, written with "1.0]", still
    // parses.
    if (test.endsWith(",") || test.endsWith("]")) {
      test = test.substring(0,test.length()-1);
    }
    if (test.endsWith(",]")) {
      test = test.substring(0,test.length()-2);
    }
    double b = Double.valueOf(test).doubleValue();
    return new RgbColor(r,g,b);
  }

  RgbColor readColour() {
    token = nextToken();
    return parseColour(token);
  }

  /**
   * Strips one trailing "," or "]" and parses the rest: "3.5," gives 3.5 and "-1]" gives -1.
   */
  float parseFloat(String s) {
    if (s.endsWith(",") || s.endsWith("]")) {
      s = s.substring(0,s.length()-1);
    }
    if (s.endsWith(",]")) {
      s = s.substring(0,s.length()-2);
    }
    return Float.valueOf(s).floatValue();
  }

  float readFloat() {
    token = nextToken();
    return parseFloat(token);
  }

  /**
   * Same trimming as parseFloat, for integers; an index token "-1," gives -1.
   */
  int parseInt(String s) {
    if (s.endsWith(",") || s.endsWith("]")) {
      s = s.substring(0,s.length()-1);
    }
    if (s.endsWith(",]")) {
      s = s.substring(0,s.length()-2);
    }
    return Integer.valueOf(s).intValue();
  }

  int readInt() {
    token = nextToken();
    return parseInt(token);
  }

  /**
   * Same as parseNode with the arguments in the other order; parseChildren uses it for a single
   * child written without brackets.
   */
  Object parseNodeFrom(Object3d parent, String name) {
    return parseNode(name, parent);
  }

  /**
   * Reads a node name from the stream and parses that node. Field values that are nodes, such as
   * material, geometry and coord, go through here.
   */
  Object readNode(Object3d parent) {
    String id = nextToken();
    return parseNode(id, parent);
  }

  /**
   * Reads an axis x, y, z and an angle as four plain number tokens; none of them may carry a
   * separator.
   */
  Rotation readRotation() {
    String sx = nextToken();
    String sy = nextToken();
    String sz = nextToken();
    String sa = nextToken();
    double x = Double.valueOf(sx).doubleValue();
    double y = Double.valueOf(sy).doubleValue();
    double z = Double.valueOf(sz).doubleValue();
    double angle = Double.valueOf(sa).doubleValue();
    return new Rotation(x,y,z,angle);
  }

  /**
   * Turns one or more tokens of a quoted string into its text. str is its first token, including
   * the opening quote. Tokens are joined with single spaces, so runs of spaces inside the string
   * shrink to one.
   */
  String parseString(String str) {
    // This removes the opening quote, which is assumed to be the token's first character.
    str = str.substring(1,str.length());
    String result = str;
    boolean done = true;

    // test if whole string already present.
    if (result.endsWith("\"")) {
      // A one-token string such as "\"Hello\"" gives Hello.
      result = result.substring(0,result.length()-1);
      return result;
    } else if (result.endsWith("\",") || result.endsWith("\"]")) {
      result = result.substring(0,result.length()-2);
      return result;
    } else if (result.endsWith("\"],")) {
      result = result.substring(0,result.length()-3);
      return result;
    }

    // otherwise keep reading tokens until the closing quote.
    do {
      // Reads further tokens until one ends the string. With "\"Hello" followed by "World\",", the
      // result is "Hello World".
      token = nextToken();
      // Only a token ending in a quote, "]" or "," can end the string; other tokens are appended
      // with a space and reading goes on.
      if (token.endsWith("\"") || token.endsWith("\\\"\"")|| token.endsWith("]") || token.endsWith(",")) {
        // A token ending in an escaped quote is kept whole, and reading continues because done
        // stays true.
        if (token.endsWith("\\\"")) {
          result = result + " " + token;
        } else {
          if (token.endsWith("\\\"\"")) {
            result = result + " " + token.substring(0,token.length() - 3);
          } else if (token.endsWith("\",")) {
            result = result + " " + token.substring(0,token.length() - 2);
          } else if (token.endsWith("]") || token.endsWith(",") || token.endsWith("\"")) {
            result = result + " " + token.substring(0,token.length() - 1);
          }
          done = false;
        }
      } else {
        // Ordinary words in the middle of the string.
        result = result + " " + token;
      }
    } while (done);
    return result;
  }

  /**
   * Reads the two numbers of a texture coordinate; only the second may carry a trailing "," or
   * "]".
   */
  Vector2 parseTexCoord(String str) {
    double u = Double.valueOf(str).doubleValue();
    token = nextToken();
    String test = new String(token);
    if (test.endsWith(",") || test.endsWith("]")) {
      test = test.substring(0,test.length()-1);
    }
    if (test.endsWith(",]")) {
      test = test.substring(0,test.length()-2);
    }
    double v = Double.valueOf(test).doubleValue();
    return new Vector2(u,v);
  }

  Vector2 readTexCoord() {
    token = nextToken();
    return parseTexCoord(token);
  }

  /**
   * Reads the three numbers of a vector; only the third may carry a trailing "," or "]". Lists
   * therefore need their separators after each full vector.
   */
  Vector3 parseVector(String s) {
    double x = Double.valueOf(s).doubleValue();
    token = nextToken();
    double y = Double.valueOf(token).doubleValue();
    token = nextToken();
    String test = new String(token);
    if (test.endsWith(",") || test.endsWith("]")) {
      test = test.substring(0,test.length()-1);
    }
    if (test.endsWith(",]")) {
      test = test.substring(0,test.length()-2);
    }
    double z = Double.valueOf(test).doubleValue();
    return new Vector3(x,y,z);
  }

  Vector3 readVector() {
    token = nextToken();
    return parseVector(token);
  }

  /**
   * Parses a Shape's appearance and geometry, then copies the material colours and the texture
   * onto the geometry object. A Shape with no geometry, or whose geometry yields null, returns
   * null and its appearance is dropped.
   */
  Object parseShape(Object3d parent) {
    token = nextToken();
    if (token.equals("{}")) {
      return null;
    }
    Object result = null;
    Appearance appear = null;
    boolean done = true;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("APPEARANCE")) {
        // The appearance may come before or after the geometry, because it is applied only once
        // the node has been read.
        appear = (Appearance)(readNode(parent));
      } else if (token.equals("GEOMETRY")) {
        result = readNode(parent);
      } else {
        done = false;
      }
    } while (done);

    // apply appearance.
    if (result != null && appear != null) {
      // The ambient colour is the diffuse colour scaled by ambientIntensity.
      Material m = appear.getMaterial();
      if (m != null) {
        RgbColor col = m.getDiffuseColor();
        float aIntensity = m.getAmbientIntensity();
        int b = col.blue;
        int g = col.green;
        int r = col.red;
        // Products are truncated: a diffuse colour of (200, 100, 51) with intensity 0.5 gives an
        // ambient colour of (100, 50, 25).
        int ba = (int)(b * aIntensity);
        int ga = (int)(g * aIntensity);
        int ra = (int)(r * aIntensity);
        ((Object3d)result).setColour(r,g,b);
        ((Object3d)result).setAmbientColour(ra,ga,ba);
      }
      Texture texture = appear.getTexture();
      if (texture != null) {
        // A texture is applied only when the geometry's renderer is a RenderTextured; with any
        // other renderer it is dropped.
        if (((Object3d)result).getRenderer() instanceof RenderTextured) {
          RenderTextured rt = (RenderTextured)(((Object3d)result).getRenderer());
          rt.setTexture(texture);
        }
      }
    }
    // The geometry object itself is returned, so the Shape adds no extra level to the object tree.
    return result;
  }

  /**
   * Builds a Sphere3d with granularity segments in both directions, scaled to the diameter. The
   * default of 2 is a radius of 1, and radius 1.5 gives a scale of 3.
   */
  Sphere3d parseSphere() {
    token = nextToken();
    if (token.equals("{}")) {
      return null;
    }
    float size = 2f;
    boolean done = true;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("RADIUS")) {
        // the sphere primitive is one unit across.
        size = readFloat() * 2;
      } else {
        done = false;
      }
    } while (done);
    Render r = copyRenderer(defaultRenderer);
    Sphere3d result = new Sphere3d(granularity, granularity,centerX, centerY, centerZ);
    // The same scale on all three axes keeps the sphere round.
    result.scaleObject(size, size, size);
    result.setRenderer(r);
    return result;
  }

  /**
   * Builds a Lightspot with its position, colour, intensity and cone angle, aimed along the
   * direction field. ambientIntensity, attenuation, beamWidth, radius and on are consumed and
   * ignored.
   */
  Lightspot parseSpotLight() {
    token = nextToken();
    if (token.equals("{}")) {
      return null;
    }
    boolean done = true;
    RgbColor col = new RgbColor(1,1,1);
    Vector3 location = new Vector3(0,0,0);
    Vector3 direction = new Vector3(0,0,1);
    float intensity = 1;
    // The default cut-off angle, in radians, used when the field is absent.
    float cutOffAngle = 0.785398F;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("AMBIENTINTENSITY")) {
        readFloat();
      } else if (token.equals("ATTENUATION")) {
        readVector();
      } else if (token.equals("BEAMWIDTH")) {
        readFloat();
      } else if (token.equals("COLOR")) {
        col = readColour();
      } else if (token.equals("CUTOFFANGLE")) {
        cutOffAngle = readFloat();
      } else if (token.equals("DIRECTION")) {
        direction = readVector();
      } else if (token.equals("INTENSITY")) {
        intensity = readFloat();
      } else if (token.equals("LOCATION")) {
        location = readVector();
      } else if (token.equals("RADIUS")) {
        readFloat();
      } else if (token.equals("ON")) {
        readBool();
      } else {
        done = false;
      }
    } while (done);
    Lightspot result = new Lightspot(location.x, location.y, location.z);
    result.setColour(col.red / 255d,col.green / 255d,col.blue / 255d);
    result.setIntensity(intensity);
    // Converts radians to whole degrees, truncating: 1.0 gives 57.29... and so 57.
    result.setAngle((int)(cutOffAngle/Math.PI*180));
    // The light aims at a point one direction step from its location: location (1,2,3) with
    // direction (0,0,-1) aims at (1,2,2).
    result.pointAt(location.x + direction.x, location.y + direction.y, location.z + direction.z);
    return result;
  }

  /**
   * The body is parsed only when detectHeader found a known header.
   */
  void parseBodyIfVrml() {
    if (detectHeader() > 0) {
      parseRemaining();
    }
  }

  /**
   * Builds a Text3d from the string list, joined with spaces, and the font from the fontStyle
   * field. length and maxExtent are read and ignored. Without a fontStyle, or when the FontStyle
   * is "{}", it returns null and the text produces no object.
   */
  Text3d parseText() {
    token = nextToken();
    if (token.equals("{}")) {
      return null;
    }
    boolean done = true;
    String[] strings = null;
    Font3d font = null;
    // A throwaway parent passed to readNode for the FontStyle; it is not added anywhere.
    Object3d parent = new Object3d(0,0,0);
    do {
      token = nextToken().toUpperCase();
      if (token.equals("STRING")) {
        strings = parseStringValues();
      } else if (token.equals("FONTSTYLE")) {
        font = (Font3d)(readNode(parent));
      } else if (token.equals("LENGTH")) {
        parseFloatValues();
      } else if (token.equals("MAXEXTENT")) {
        readFloat();
      } else {
        done = false;
      }
    } while (done);
    // ["Hello", "World"] becomes "Hello World".
    String str = strings[0];
    for (int i=1;i < strings.length;i++) {
      str = str + " " + strings[i];
    }

    if (font != null) {
      Render r = copyRenderer(defaultRenderer);
      // The size and spacing values are fixed here and do not depend on the FontStyle's size or
      // spacing fields.
      Text3d result = new Text3d(str, font, (double)(1), 0.02, 0.02,centerX, centerY, centerZ);
      result.setRenderer(r);
      return result;
    } else {
      return null;
    }
  }

  /**
   * Reads a TextureCoordinate node into its two-number points. It returns null for "{}" or when
   * there is no point field.
   */
  Vector2[] parseTexCoordNode() {
    token = nextToken();
    Vector2[] result = null;
    if (token.equals("{}")) {
      return result;
    }
    boolean done = true;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("POINT")) {
        result = parseTexCoordValues();
      } else {
        done = false;
      }
    } while (done);
    return result;
  }

  /**
   * Builds a Transform as an Object3d at the model centre. Each child is transformed directly,
   * then attached with no offset; bboxCenter and bboxSize are ignored. The fields may come in any
   * order, because they are applied only after the whole node has been read.
   */
  Object parseTransform(Object3d parent) {
    token = nextToken();
    Object3d result = new Object3d(centerX, centerY, centerZ);
    if (token.equals("{}")) {
      return result;
    }
    boolean done = true;
    Object[] children = null;
    Vector3 localTranslation = null;
    Vector3 localCentre = null;
    Vector3 localScale = null;
    Rotation localRotation = null;
    Rotation localScaleOrientation = null;
    do {
      token = nextToken().toUpperCase();
      if (token.equals("CENTER")) {
        localCentre = readVector();
      } else if (token.equals("CHILDREN")) {
        children = parseChildren(parent);
      } else if (token.equals("ROTATION")) {
        localRotation = readRotation();
      } else if (token.equals("SCALE")) {
        localScale = readVector();
      } else if (token.equals("SCALEORIENTATION")) {
        localScaleOrientation = readRotation();
      } else if (token.equals("TRANSLATION")) {
        localTranslation = readVector();
      } else if (token.equals("BBOXCENTER")) {
        readVector();
      } else if (token.equals("BBOXSIZE")) {
        readVector();
      } else {
        done = false;
      }
    } while (done);

    // The null check in the loop condition covers a Transform that has no children field.
    for (int i=0;children != null && i < children.length;i++) {
      // lights, viewpoints and skipped nodes leave no object.
      if (children[i] == null) {
        continue;
      }
      // The steps run in a fixed order: translation; centre; rotation; scale orientation; scale;
      // undoing the scale orientation; and undoing the centre. Reordering them changes where
      // children end up.
      if (localTranslation != null) {
        ((Object3d)(children[i])).translateLocal(localTranslation.x,localTranslation.y,localTranslation.z);
      }
      // The centre is applied here and removed after the scale, so rotation and scaling act
      // relative to it.
      if (localCentre != null) {
        ((Object3d)(children[i])).translateLocal(localCentre.x,localCentre.y,localCentre.z);
      }
      // The axis-and-angle rotation is applied as three degree values taken from the Rotation
      // object.
      if (localRotation != null) {
        ((Object3d)(children[i])).rotateLocal(localRotation.getXDegrees(),localRotation.getYDegrees(),localRotation.getZDegrees());
      }
      // The scale orientation is applied before the scale and removed after it with negated
      // angles, so the scale acts along the rotated axes.
      if (localScaleOrientation != null) {
        ((Object3d)(children[i])).rotateLocal(localScaleOrientation.getXDegrees(),localScaleOrientation.getYDegrees(),localScaleOrientation.getZDegrees());
      }
      if (localScale != null) {
        ((Object3d)(children[i])).scaleObject(localScale.x,localScale.y,localScale.z);
      }
      // Negating each angle undoes the scale orientation applied above.
      if (localScaleOrientation != null) {
        ((Object3d)(children[i])).rotateLocal(-localScaleOrientation.getXDegrees(),-localScaleOrientation.getYDegrees(),-localScaleOrientation.getZDegrees());
      }
      if (localCentre != null) {
        ((Object3d)(children[i])).translateLocal(-localCentre.x,-localCentre.y,-localCentre.z);
      }
      // The children are already transformed, so they are attached with no offset.
      result.addChild((Object3d)(children[i]), 0,0,0);
    }
    return result;
  }

  /**
   * Returns the object stored for the name, or null for an unknown name. The same object is
   * returned each time the name is used.
   */
  Object parseUse() {
    String id = nextToken();
    return getDef(id);
  }

  /**
   * Builds a Camera3d from orientation and position, applied in the order they appear.
   * fieldOfView, jump and description are consumed and not used.
   */
  Camera3d parseViewpoint() {
    token = nextToken();
    boolean done = true;
    Camera3d result = new Camera3d();
    if (token.equals("{}")) {
      return result;
    }
    do {
      token = nextToken().toUpperCase();
      if (token.equals("FIELDOFVIEW")) {
        readFloat();
      } else if (token.equals("JUMP")) {
        readBool();
      } else if (token.equals("ORIENTATION")) {
        // The axis-and-angle orientation is applied as three degree values taken from the Rotation
        // object.
        Rotation rot = readRotation();
        result.rotatePointAt(rot.getXDegrees(),rot.getYDegrees(),rot.getZDegrees());
      } else if (token.equals("POSITION")) {
        Vector3 pos = readVector();
        result.setPosition(pos.x,pos.y,pos.z);
      } else if (token.equals("DESCRIPTION")) {
        parseString(nextToken());
      } else {
        done = false;
      }
    } while (done);
    return result;
  }

  /**
   * Reads the info list and the title of a WorldInfo node. "{}" gives an empty WorldInfo, which is
   * still passed to the model.
   */
  WorldInfo parseWorldInfo() {
    token = nextToken();
    boolean done = true;
    WorldInfo result = new WorldInfo();
    if (token.equals("{}")) {
      return result;
    }
    do {
      token = nextToken().toUpperCase();
      if (token.equals("INFO")) {
        result.setInfo(parseStringValues());
      } else if (token.equals("TITLE")){
        result.setTitle(parseString(nextToken()));
      } else {
        done = false;
      }
    } while (done);
    return result;
  }


  /**
   * The directory joined with "/" and a font file name in parseFontStyle.
   */
  public void setFontPath(String fp) {
    fontPath = fp;
  }

  /**
   * Values of 2 or less are ignored and the current granularity is kept; for example, 1 leaves the
   * constructor's 10 in place.
   */
  public void setPrimitiveGranularity(int g) {
    if (g > 2) {
      granularity = g;
    }
  }

  /**
   * Sets both texture dimensions to the same value for every ImageTexture loaded afterwards.
   */
  public void setTextureSizes(int widthAndHeight) {
	  textureWidth = widthAndHeight;
	  textureHeight = widthAndHeight;
  }

  public void setTextureSizes(int width, int height) {
	  textureWidth = width;
	  textureHeight = height;
  }

  /**
   * Consumes an unrecognised node by counting braces. Only tokens that are exactly "{", "}", "},"
   * or "}]" are counted, and end of input also stops the loop.
   */
  void skipNode(String name) {
    int brackets = 0;
    token = nextToken();
    if (token.equals("{}")) {
      return;
    }
    // The token read just above is taken as the opening brace, so the count starts at one.
    ++brackets;
    do {
      token = nextToken();
      if (token == null) {
        brackets = 0;
      } else {
        if (token.equals("}")) {
          --brackets;
        }
        // A closing brace followed by a list comma or bracket still closes a level. For "Foo { a {
        // b } }", the count goes 1, 2, 1 and then 0, where the loop stops.
        if (token.equals("},") || token.equals("}]")) {
          --brackets;
        }
        if (token.equals("{")) {
          ++brackets;
        }
      }
    } while (brackets != 0);
  }

}
