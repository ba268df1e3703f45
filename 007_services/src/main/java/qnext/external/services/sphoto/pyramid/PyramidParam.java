package qnext.external.services.sphoto.pyramid;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Vector;

import qnext.external.services.lib.image.ImageId;

/**
 * Layout of the tile pyramid: layer 0 is one tile, and each deeper layer splits every tile into
 * grid x grid tiles of the same pixel size, so layer L is grid^L tiles on each side and scale^L
 * tiles wide in pixels, capped at the image size.
 */
public class PyramidParam
{
	private final byte grid;
	private final byte scale;
	private final int tileWidth;
	private final int tileHeight;
	private Dimension imageSize;

	public PyramidParam(byte grid, byte scale, int tileWidth, int tileHeight)
	{
		this.grid = grid;
		this.scale = scale;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	public void setImageSize(Dimension imageSize)
	{
		this.imageSize = imageSize;
	}

	/** Tile width in pixels. */
	public int getWidth()
	{
		return tileWidth;
	}

	/** Tile height in pixels. */
	public int getHeight()
	{
		return tileHeight;
	}

	public double coeffX()
	{
		return scale;
	}

	public double getScaleX()
	{
		return scale;
	}

	/** Tiles on one side of layer aLayer. */
	private int tilesPerSide(int aLayer)
	{
		return (int) Math.round(Math.pow(grid, aLayer));
	}

	/** Columns of layer aLayer. */
	public byte scaleXPow(byte aLayer)
	{
		return (byte) tilesPerSide(aLayer);
	}

	/** Rows of layer aLayer. */
	public byte coeffXPow(byte aLayer)
	{
		return (byte) tilesPerSide(aLayer);
	}

	public int levelWidth(byte aLayer)
	{
		int width = (int) Math.round(tileWidth * Math.pow(scale, aLayer));
		return (null == imageSize) ? width : Math.min(width, imageSize.width);
	}

	public int levelHeight(byte aLayer)
	{
		int height = (int) Math.round(tileHeight * Math.pow(scale, aLayer));
		return (null == imageSize) ? height : Math.min(height, imageSize.height);
	}

	public int getLayerWidth(byte aLayer)
	{
		return levelWidth(aLayer);
	}

	public int getLayerHeight(byte aLayer)
	{
		return levelHeight(aLayer);
	}

	public byte getColumns(byte aLayer)
	{
		return scaleXPow(aLayer);
	}

	public byte getRows(byte aLayer)
	{
		return coeffXPow(aLayer);
	}

	public int maxDimensionAt(byte aLayer)
	{
		return Math.max(levelWidth(aLayer), levelHeight(aLayer));
	}

	/** Width of one tile of the layer, relative to the whole image (1.0). */
	public double tileScale(byte aLayer)
	{
		return 1.0 / tilesPerSide(aLayer);
	}

	/** Height of one tile of the layer, relative to the whole image (1.0). */
	public double tileSizeRatio(byte aLayer)
	{
		return 1.0 / tilesPerSide(aLayer);
	}

	/** The last layer before the tiles exceed the image, i.e. the image at full size. */
	private byte topLayer()
	{
		byte layer = 0;
		while (layer < PyramidParams.MAX_LAYERS - 1 && null != imageSize
				&& (levelWidth(layer) < imageSize.width || levelHeight(layer) < imageSize.height))
			layer++;
		return layer;
	}

	/** Smallest layer whose longer side (taken by the ratio width/height) reaches aSize. */
	public byte levelForScale(int aSize, double aRatio)
	{
		byte top = topLayer();
		for (byte layer = 0; layer < top; layer++)
		{
			int side = (aRatio > 0 && aRatio < 1) ? levelHeight(layer) : levelWidth(layer);
			if (side >= aSize)
				return layer;
		}
		return top;
	}

	public byte levelForWidth(int aWidth)
	{
		byte top = topLayer();
		for (byte layer = 0; layer < top; layer++)
			if (levelWidth(layer) >= aWidth)
				return layer;
		return top;
	}

	public byte levelForHeight(int aHeight)
	{
		byte top = topLayer();
		for (byte layer = 0; layer < top; layer++)
			if (levelHeight(layer) >= aHeight)
				return layer;
		return top;
	}

	/** All tiles of a layer, row by row. */
	public Collection tilesAtLevel(int aLayer)
	{
		byte last = (byte) (tilesPerSide(aLayer) - 1);
		return TileId.tileIdsForRange((byte) 0, (byte) 0, last, last, (byte) aLayer);
	}

	/** Number of tiles in layers 0 to aLayerCount - 1. */
	public int totalTiles(int aLayerCount)
	{
		int total = 0;
		for (int layer = 0; layer < aLayerCount; layer++)
			total += tilesPerSide(layer) * tilesPerSide(layer);
		return total;
	}

	/**
	 * Tiles of aLayer that cover the same area as aTile: its descendants for a deeper layer, its
	 * ancestor for a coarser one, itself for its own layer.
	 */
	public Collection<TileId> childrenAtLevel(TileId aTile, byte aLayer)
	{
		Vector<TileId> result = new Vector<TileId>();
		int depth = aLayer - aTile.getLayer();
		if (depth >= 0)
		{
			int span = tilesPerSide(depth);
			for (int row = aTile.getRow() * span; row < (aTile.getRow() + 1) * span; row++)
				for (int col = aTile.getColumn() * span; col < (aTile.getColumn() + 1) * span; col++)
					result.add(TileId.create(aLayer, (byte) col, (byte) row));
		}
		else
		{
			int span = tilesPerSide(-depth);
			result.add(TileId.create(aLayer, (byte) (aTile.getColumn() / span), (byte) (aTile.getRow() / span)));
		}
		return result;
	}

	/** The tile of the layer above holding aTile, or null on layer 0. */
	public TileId parentOf(TileId aTile)
	{
		if (aTile.getLayer() <= 0)
			return null;
		return TileId.create((byte) (aTile.getLayer() - 1), (byte) (aTile.getColumn() / grid), (byte) (aTile.getRow() / grid));
	}

	/** Rectangle of aTile in an image drawn aWidth x aHeight pixels. */
	public Rectangle2D tileRectAt(TileId aTile, int aWidth, int aHeight)
	{
		int tiles = tilesPerSide(aTile.getLayer());
		double w = (double) aWidth / tiles;
		double h = (double) aHeight / tiles;
		return new Rectangle2D.Double(aTile.getColumn() * w, aTile.getRow() * h, w, h);
	}

	/**
	 * Region of aTile in fractions of the longer side of the image, at the pixel length of the
	 * longer side of the tile's layer.
	 */
	public ImageId regionOf(TileId aTile)
	{
		byte layer = aTile.getLayer();
		double longest = maxDimensionAt(layer);
		Rectangle2D rect = tileRectAt(aTile, levelWidth(layer), levelHeight(layer));
		Rectangle2D.Double region = new Rectangle2D.Double(rect.getX() / longest, rect.getY() / longest,
				rect.getWidth() / longest, rect.getHeight() / longest);
		return new ImageId(region, (int) longest);
	}

	/** The image that fills aTile. */
	public ImageId buildTileImage(TileId aTile)
	{
		return regionOf(aTile);
	}

	@Override
	public String toString()
	{
		return "grid " + grid + ", scale " + scale + ", tile " + tileWidth + "x" + tileHeight;
	}
}
