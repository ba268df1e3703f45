package qnext.external.services.sphoto.pyramid;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Vector;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.LibConfig;
import qnext.external.services.lib.util.base.MathUtil;

public class PyramidParams
{
	///////////////////////////////////////////////

	/**
	 * Lower bound for the pixel area of one pyramid tile.
	 */
	private static int maxTilePixels = 65536;

	// Grid size.
	private static final transient byte GRID_SIZE = 2;

	/**
	 * The max number of layers a pyramid is built with.
	 */
	static public final transient byte MAX_LAYERS = 6;

	private PyramidParam layout;

	private transient Dimension size;

	private static final double UNSET_RATIO = -1;

	private transient double cachedRatio = UNSET_RATIO;

	private byte layerCount;

	/**
	 * Runs once on class load; the calculation log is set up only when a debug context exists.
	 */
	static
	{
		if (null != LibConfig.debugContext)
			DebugLog.initLog(LibConfig.debugContext, "./services/KDbg_PyramidCalc.log", 0);
	}

	///////////////////////////////////////////////

	public PyramidParams(PyramidParam layout, Dimension actualSize)
	{
		this.layout = layout;
		setImageSize(actualSize);
	}

	public void setImageSize(Dimension targetSize)
	{
		/*
		 * Determine the number of layers needed so that the tiles, scaled per layer,
		 * cover the image width and height; the larger of both is used.
		 */

		size = targetSize;
		cachedRatio = UNSET_RATIO;

		layout.setImageSize(targetSize);

		// Layers = ceil(log(round(image width / tile width)) / log(coefficient)) + 1; e.g. 4096 /
		// 512 = 8 with coefficient 2 gives 3 + 1 = 4 layers. Results below 1 become 1.
		byte nx = (byte) ((byte) (int) Math.ceil(Math.log(Math.round(targetSize.getWidth() / layout.getWidth()))
				/ Math.log(layout.coeffX())) + 1);

		if (nx < 1)
			nx = 1;

		byte ny = (byte) ((byte) (int) Math.ceil(Math.log(Math.round(targetSize.getHeight() / layout.getHeight()))
				/ Math.log(layout.getScaleX())) + 1);
		if (ny < 1)
			ny = 1;

		// The larger axis decides, capped at MAX_LAYERS.
		layerCount = (byte) Math.max(nx, ny);

		if (layerCount > MAX_LAYERS)
			layerCount = MAX_LAYERS;

		if (null != LibConfig.debugContext)
			DebugLog.log(LibConfig.debugContext, "ReCalc pyramid: " + toString());
	}

	public Dimension getSize()
	{
		return size;
	}

	public double getRatio()
	{
		// lazy initialization
		if (UNSET_RATIO == cachedRatio)
		{
			byte lastLayer = getMaxLayerIndex();
			cachedRatio = (double) layout.levelWidth(lastLayer) / layout.levelHeight(lastLayer);
		}

		return cachedRatio;
	}

	public int getLayerCount()
	{
		return layerCount;
	}

	public PyramidParam getLayout()
	{
		return layout;
	}

	protected boolean acceptsTile(TileId tileIndex)
	{
		return false;
	}

	/** Convert a region of the image, given in [0,1) coordinates, to the Collection of tile indices
	 * covering it in the given layer, together with the clipping rectangle relative to the
	 * upper left tile of that Collection.
	 */
	public PhotoTileInfo getTilesInRegion(Rectangle2D.Double region, final byte layer)
	{
		int layerHeight = layout.levelHeight(layer);
		int layerWidth = layout.levelWidth(layer);

		// Normalize to coordinates in [0,1), but within image boundaries
		double x = MathUtil.clamp(0.0, 1.0, region.getX());
		double y = MathUtil.clamp(0.0, 1.0, region.getY());
		double mx = MathUtil.clamp(0.0, 1.0, x + region.getWidth());
		double my = MathUtil.clamp(0.0, 1.0, y + region.getHeight());

		// Scale from [0,1) square to rectangle that contains all tile indices.
		double longestAspect = Math.max(layerWidth, layerHeight);

		// Both axes scale by the longer side, so the unit square spans the longer dimension; on a
		// 1024x512 layer y = 0.75 gives 768, clamped to 512.
		int startX = MathUtil.clampInt(0, layerWidth, (int) Math.ceil(x * longestAspect));
		int startY = MathUtil.clampInt(0, layerHeight, (int) Math.ceil(y * longestAspect));
		int endX = MathUtil.clampInt(0, layerWidth, (int) Math.ceil(mx * longestAspect));
		int endY = MathUtil.clampInt(0, layerHeight, (int) Math.ceil(my * longestAspect));

		// Start and end go through the same rule, so an end on a tile boundary stays in the last
		// covered tile.
		byte tilesColLeft = tileIndex(startX, layout.getWidth());
		byte tilesRowTop = tileIndex(startY, layout.getHeight());
		byte tilesColRight = tileIndex(endX, layout.getWidth());
		byte tilesRowBottom = tileIndex(endY, layout.getHeight());

		// Get the clipping region w.r.t. left upper tile origin
		int regionX = startX - tilesColLeft * layout.getWidth();
		int regionY = startY - tilesRowTop * layout.getHeight();
		Rectangle clipRect = new Rectangle(regionX, regionY, endX - startX, endY - startY);

		// Collect the respective tile ids.
		int numTiles = (tilesColRight - tilesColLeft + 1) * (tilesRowBottom - tilesRowTop + 1);
		// Filled column by column: the outer loop runs over columns, the inner over rows.
		Collection tiles = new Vector(numTiles);
		for (byte i = tilesColLeft; i <= tilesColRight; ++i)
			for (byte j = tilesRowTop; j <= tilesRowBottom; j++)
				tiles.add(TileId.create(layer, i, j));

		Dimension layerDim = new Dimension(layerWidth, layerHeight);
		PhotoTileInfo result = new PhotoTileInfo(tiles, layerDim, clipRect);
		result.setWidth(tilesColLeft * layout.getWidth());
		result.setHeight(tilesRowTop * layout.getHeight());
		return result;
	}

	//	inspects a ceil x coordinate to truly find the right tile index 
	private byte tileIndex(double x, double layerWidth)
	{
		// Zero maps to tile 0, exact multiples to the preceding tile, others round down: 300 / 256
		// gives 1, 512 / 256 also gives 1.
		double xByTile = x / layerWidth;
		byte modulo = 0;
		if (xByTile == 0.0)
			modulo = 0;
		else if (xByTile % 1 == 0)
			modulo = (byte) (xByTile - 1);
		else
			modulo = (byte) xByTile;
		return modulo;
	}

	public Collection getAllTiles()
	{
		Collection tiles = new Vector();
		for (byte i = 0; i < layerCount; ++i)
			tiles.addAll(layout.tilesAtLevel(i));
		return tiles;
	}

	public byte getMaxLayerIndex()
	{
		// layerCount is at least 1 once an image size is set, so this is 0 or more.
		return (byte) (layerCount - 1);
	}

	/**
	 * Get the layer for the given size. The output is clipped to the max layer index.
	 */
	public byte layerForSize(int maxSize)
	{
		return (byte) Math.min(layout.levelForScale(maxSize, getRatio()), getMaxLayerIndex());
	}

	public int getLastLayerTileCount()
	{
		int tileCount = -1;
		if (null != layout)
			tileCount = layout.totalTiles(layerCount);

		return tileCount;
	}

	static public PyramidParams createForSize(int bufferWidth, int bufferHeight)
	{
		// Zero as well as negative sizes are rejected.
		if ((bufferWidth <= 0) || (bufferHeight <= 0))
			throw new IllegalStateException("Negative image size " + bufferWidth + "x" + bufferHeight
					+ " inside PyramidParamSize.calcTileSize");

		int area = bufferWidth * bufferHeight;
		// Aims for about 1/1024 of the image per tile, never below maxTilePixels; e.g. 4096x4096
		// gives 16384, raised to 65536.
		int tileArea = (int) (area / Math.pow(2.0, 10.0));
		int maxArea = maxTilePixels;
		tileArea = Math.max(tileArea, maxArea);

		int tileWidth;
		int tileHeight;
		// Only images larger than one tile are split; otherwise the tile is the whole image.
		if (tileArea < area)
		{
			// Splits per axis = 2^ceil(log2(area / tileArea) / 2); for 4096x4096 that is log2 256
			// = 8, halved to 4, so 16 splits and 256x256 tiles.
			int numlayers = (int) Math.ceil(0.5 * Math.log(Math.round((double) area / tileArea)) / Math.log(2.0));
			if (numlayers > 5)
			{
				System.err.println("Incorrect calculated number of layers" + numlayers);
				throw new IllegalStateException("Incorrect calculated layer index!");				
			}
			numlayers = (int) Math.pow(2.0, numlayers);
			// Integer division, so 1001 pixels over 4 splits gives 250.
			tileWidth = (int) Math.ceil(bufferWidth / numlayers);
			tileHeight = (int) Math.ceil(bufferHeight / numlayers);
		}
		else
		{
			// keep tileWidth and tileHeight the same
			tileWidth = bufferWidth;
			tileHeight = bufferHeight;
		}

		Dimension size = new Dimension(bufferWidth, bufferHeight);
		final byte scale = 2;
		PyramidParam gridParams = new PyramidParam(GRID_SIZE, scale, tileWidth, tileHeight);

		return new PyramidParams(gridParams, size);
	}

	@Override
	public final String toString()
	{
		String ret = null;
		if (null != LibConfig.debugContext)
			ret = new String("Image: " + size + "; Pyramid params: " + layout + "; LayerCount: " + layerCount);
		return ret;
	}

}
