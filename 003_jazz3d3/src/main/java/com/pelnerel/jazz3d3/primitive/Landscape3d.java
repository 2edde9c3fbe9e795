package com.pelnerel.jazz3d3.primitive;

import com.pelnerel.jazz3d3.Object3d;
import com.pelnerel.jazz3d3.Shape;
import com.pelnerel.jazz3d3.Triangle;

import java.util.Random;

public class Landscape3d extends Object3d
{
    int size;
    int divisions;
    float[][] heights;
    double[] thresholds;
    int[] colours;

    Random random;

    /**
     * Thresholds outside 0..1 are ignored without error. Components are packed as
     * red<<16|green<<8|blue, so each is expected in 0..255; for example 255,128,64 gives 0xFF8040.
     */
    public final void addColour(double threshold, int red, int green, int blue)
    {
	if( threshold < 0 || threshold > 1 )
	    return;
	double[] newThresholds = new double[thresholds.length+1];
	System.arraycopy(thresholds, 0, newThresholds, 0, thresholds.length);
	thresholds = newThresholds;
	// colours has not grown yet, so its length is the index of the new last slot in thresholds.
	thresholds[colours.length] = threshold;
	int[] newColours = new int[thresholds.length];
	System.arraycopy(colours, 0, newColours, 0, colours.length);
	colours = newColours;
	colours[thresholds.length-1] = (red << 16)|(green << 8)|blue;
    }

    /**
     * Adds a random value between <b>-0.5</b> and <b>0.5</b> to each value in
     * the current landscape, based on the current seed.
     */
    public final void addRandomValues()
    {
	for( int y = 0; y < size; ++y )
	    for( int x = 0; x < size; ++x )
		heights[y][x] += random.nextFloat() - 0.5f;
    }

    /**
     * Adds a random value to each value in the current landscape, based on the
     * current seed, constrained by the range defined by the two parameters. The
     * second parameter must be bigger than the first.
     *
     * @param min lower limit of height variation
     * @param max upper limit of height variation
     */
    public final void addRandomValues(double min, double max)
    {
	float maxVariance = (float)max - (float)min;
	for( int y = 0; y < size; ++y )
	    for( int x = 0; x < size; ++x )
		heights[y][x] += (random.nextFloat()-0.5f)*maxVariance+((max+min)/2);
    }

    /**
     * Builds two double-sided triangles per grid cell, 2*divisions*divisions in all. Vertex (row,
     * col) has index row*size+col, matching the order buildVertices adds them.
     */
    final void buildFaces()
    {
	float magnitude;
	int end;
	int colour;
	int red, green, blue;
	boolean slash = true;
	faceCount = 0;
	faces = new Shape[1];
	// Counting flips, cell (row, col) has slash true when row*(divisions+1)+col is even. divisions
	// is 2 or a doubling of it here, so the diagonals form a checkerboard.
	for( int row = 0; row < divisions; ++row )
	{
	    // alternate the diagonal that splits each cell
	    slash = slash?false:true;
	    for( int col = 0; col < divisions; ++col )
	    {
		slash = slash?false:true;
		if( slash )
		{
		    // Uses the mean of the triangle's three corner heights. end becomes the highest index
		    // whose threshold the mean reaches, and a mean below every threshold falls back to
		    // colours[0].
		    magnitude = (heights[row][col]+heights[row][col+1]+heights[row+1][col+1])/3;
		    end = 0;
		    for( int c = 0; c < thresholds.length; c++ )
			if( magnitude >= thresholds[c] )
			    end = c;
		    colour = colours[end];
		    // Unpacks 0xRRGGBB by subtraction; 0xFF8040 gives red 255, green 128 and blue 64.
		    red = colour >> 16;
		    green = (colour-(red << 16)) >> 8;
		    Triangle f = new Triangle(((row+1)*size)+col+1, (row*size)+col+1, (row*size)+col, red, green, colour-(red << 16)-(green << 8));
		    f.setDoubleSided(true);
		    addTriangle(f);
		    magnitude = (heights[row+1][col]+heights[row][col]+heights[row+1][col+1])/3;
		    end=0;
		    for( int c = 0; c < thresholds.length; c++ )
			if( magnitude >= thresholds[c] )
			    end = c;
		    colour = colours[end];
		    red = colour >> 16;
		    green = (colour-(red << 16)) >> 8;;
		    f = new Triangle(((row+1)*size)+col+1, (row*size)+col, ((row+1)*size)+col, red, green, colour-(red << 16)-(green << 8));
		    f.setDoubleSided(true);
		    addTriangle(f);
		}
		else
		{
		    magnitude = (heights[row][col]+heights[row][col+1]+heights[row+1][col])/3;
		    end = 0;
		    for( int c = 0; c < thresholds.length; c++ )
			if( magnitude >= thresholds[c] )
			    end = c;
		    colour = colours[end];
		    red = colour >> 16;
		    green = (colour-(red << 16)) >> 8;;
		    Triangle f = new Triangle(((row+1)*size)+col, (row*size)+col+1, (row*size)+col, red, green, colour-(red << 16)-(green << 8));
		    f.setDoubleSided(true);
		    addTriangle(f);
		    magnitude = (heights[row][col+1]+heights[row+1][col+1]+heights[row+1][col])/3;
		    end = 0;
		    for( int c = 0; c < thresholds.length; c++ )
			if( magnitude >= thresholds[c] )
			    end = c;
		    colour = colours[end];
		    red = colour >> 16;
		    green = (colour-(red << 16)) >> 8;;
		    f = new Triangle(((row+1)*size)+col, ((row+1)*size)+col+1, (row*size)+col+1, red, green, colour-(red << 16)-(green << 8));
		    f.setDoubleSided(true);
		    addTriangle(f);
		}
	    }
	}
    }

    /**
     * size counts grid points per side, so divs 2 gives a 3x3 grid.
     */
    final void initGrid(int divs)
    {
	divisions = divs;
	size = divisions+1;
	heights = new float[size][size];
	for( int x = 0; x < size; ++x )
	    for( int y = 0; y < size; ++y )
		heights[x][y] = 0;
	// Seeds only the centre of the 3x3 grid that reset builds, so divs must be at least 1.
	heights[1][1] = random.nextFloat();
    }

    /**
     * Places the grid from -0.5 to 0.5 on x (columns) and z (rows); divisions 4 gives step 0.25.
     */
    final void buildVertices()
    {
	float step = 1f/divisions;
	final float start = -0.5f;
	vertexCount = 0;
	// Both limits start at 0, so the measured range always includes height 0.
	float maxMag = 0, minMag = 0;
	for( int a = 0; a < size; ++a )
		for( int b = 0; b < size; ++b )
		{
		    if( heights[a][b] > maxMag )
			maxMag = heights[a][b];
		    if( heights[a][b] < minMag )
			minMag = heights[a][b];
		}
	int count=0;
	for( int row = 0; row < size; ++row )
	{
	    float z = start+row*step;
	    for( int col = 0; col < size; ++col, ++count )
		addVertex(count, start+col*step, heights[row][col], z);
	}
	// scale the colour thresholds to the actual height range
	double range = maxMag-minMag;
	// Maps each fraction onto the height range; 0.5 with min -0.2 and max 0.6 gives 0.2. The
	// update is in place, so generateShape puts the fractions back once buildFaces has used them.
	for( int c=0; c < thresholds.length; ++c )
	    thresholds[c]=(thresholds[c]*range)+minMag;
    }

    /**
     * Sets the values along the perimeter of the current landscape to 0. This
     * will allow fractals to be constrained by the lines of the current
     * landscape within a scene.
     */
    public final void forceEdgesToZero()
    {
	for( int i = 0; i < size; ++i )
	{
	    heights[i][0] = 0;
	    heights[i][size-1] = 0;
	    heights[0][i] = 0;
	    heights[size-1][i] = 0;
	}
    }

    /**
     * Advances fractal calculation to the next level. For each value in the
     * border there will be four generated. The landscape size must be 2<sup>
     * n</sup>+1 to generate the achieve the fractal effect.
     *
     * @see #addRandomValues()
     * @see #addRandomValues(double, double)
     */
    public final void fractalize()
    {
	// Starting from 3 points and doubling divisions keeps size at 2^n+1, for example 3, 5, 9.
	divisions = divisions << 1;
	int oldSize = size; size = divisions+1;
	float[][] newBasis = new float[size][size];
	for( int x = 0; x < oldSize; ++x )
	    for( int y = 0; y < oldSize; ++y )
		newBasis[x<<1][y<<1] = heights[x][y];
	// Fills odd rows in even columns from the points above and below. The result is
	// mean+variance*(2r-1), so it stays within mean ±|v2-v1|; v1=0 and v2=1 give -0.5 to 1.5.
	for( int x = 0; x < size; x += 2 )
	    for( int y = 1; y < size; y += 2 )
	    {
		float v1 = newBasis[y-1][x];
		float v2 = newBasis[y+1][x];
		float variance = v2-v1;
		newBasis[y][x] = ((v2+v1)/2)-variance+(2*variance*random.nextFloat());
	    }
	// Fills odd columns in even rows from the points to the left and right.
	for( int x = 1; x < size; x += 2 )
	    for( int y = 0; y < size; y += 2 )
	    {
		float v1 = newBasis[y][x-1];
		float v2 = newBasis[y][x+1];
		float variance = v2-v1;
		newBasis[y][x] = ((v2+v1)/2)-variance+(2*variance*random.nextFloat());
	    }
	// Must run last, because the centre of each cell averages the four midpoints written by the
	// two passes above.
	for( int x = 1; x < size; x += 2 )
	    for( int y = 1; y < size; y += 2 )
		newBasis[y][x] = (newBasis[y][x-1]+newBasis[y][x+1]+newBasis[y-1][x]+newBasis[y+1][x])/4;
	heights = new float[size][size];
	for( int x = 0; x < size; ++x )
	    for( int y = 0; y < size; ++y )
		heights[x][y] = newBasis[x][y];
    }

    public final void generateShape()
    {
	// Vertices must exist and the thresholds must be rescaled before buildFaces indexes and
	// colours them.
	double[] fractions = thresholds.clone();
	buildVertices();
	buildFaces();
	thresholds = fractions;
	cleanUp();
	prepForDisplay(true);
    }

    public Landscape3d(double x, double y, double z)
    {
	super(x, y, z);
	random = new Random();
	reset();
    }

    public Landscape3d(int seed, double x, double y, double z)
    {
	super(x, y, z);
	random = new Random(seed);
	reset();
    }

    /**
     * Starts again from a 3x3 grid with one white band at threshold 0, and any added colours and
     * fractal levels are discarded.
     */
    final void reset()
    {
	initGrid(2);
	thresholds = new double[1];
	colours = new int[1];
	thresholds[0] = 0;
	colours[0] = 255 << 16 | 255 << 8 | 255;
	generateShape();
    }

    /**
     * Provides the working parameters a <b>seed</b> value which is used to
     * initialise or reinitialise the landscape. Reinitialising is sometimes
     * necessary for achieving fractal-based variations of the landscape or you
     * simply wish to start over.
     *
     * @param seed value used to generate random values
     */
     public final void setSeed(int seed)
    {
	// With the same seed, reset and the calls that follow repeat the same heights.
	random = new Random(seed);
	reset();
    }

    /**
     * Toggles visibility of each triangle based on its surface normal. You can
     * save rendering and processing time by setting the landscape to single
     * sided (<b>true</b>) and only wish to view the surface from above.
     *
     * @param single determines whether triangles are visible (<b>use</b> for landscape) or not
     */
    public final void setSingleSided(boolean single)
    {
	for( int f = 0; f < faces.length; ++f )
	    faces[f].setDoubleSided(!single);
    }

    final void applyTextures()
    {
	float step = 1f/divisions;
	for( int f, i = f = 0; i < faces.length; ++i )
	{
	    setFaceUVs(++f, 1);
	    setFaceWrapUVs(f, 0, i*step, (i+1)*step, i*step, (i+1)*step);
	}
    }

    /**
     * Polishes the current landscape surface. Values along the edges and corners
     * of the current landscape are averaged with neighbouring values to
     * eliminate edge and corner aberrations arising from the generation of the
     * landscape.
     */
    public final void smooth()
    {
	// counter is 4 inside, 2 on an edge and 1 at a corner, and selects the divisor. Heights are
	// overwritten in place, so later cells read neighbours that are already smoothed.
	for( int y = 0; y < size; ++y )
	    for( int x = 0; x < size; ++x )
	    {
		int counter = 4;
		if( y == 0 || y == size-1 )
		    counter >>= 1;
		if( x == 0 || x == size-1 )
		    counter >>= 1;
		float sum = 0;
		if( y-1 >= 0 && x-1 >= 0 )
		    sum = sum+(heights[y-1][x-1]*0.5f)+(heights[y][x-1]*0.5f)+
			     (heights[y-1][x]*0.5f);
		if( y+1 <= divisions && x-1 >= 0 )
		    sum = sum+(heights[y+1][x-1]*0.5f)+(heights[y][x-1]*0.5f)+
			     (heights[y+1][x]*0.5f);
		if( y-1 >= 0 && x+1 <= divisions )
		    sum = sum+(heights[y-1][x+1]*0.5f)+(heights[y][x+1]*0.5f)+
			     (heights[y-1][x]*0.5f);
		if( y+1 <= divisions && x+1 <= divisions )
		    sum = sum+(heights[y+1][x+1]*0.5f)+(heights[y][x+1]*0.5f)+
			     (heights[y+1][x]*0.5f);
		sum += heights[y][x];
		if( counter == 1 )
		    sum /= 2.5f;
		if( counter == 2 )
		    sum /= 4;
		if( counter == 4 )
		    sum /= 7;
		heights[y][x] = sum;
	    }
    }
}
