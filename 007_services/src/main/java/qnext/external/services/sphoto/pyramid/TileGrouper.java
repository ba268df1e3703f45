/*
 * Reorders tile ids so that layers come out in ascending order and, within each layer, tiles
 * follow a walk that starts near the middle of the layer's column and row span and circles
 * outward. groupByLayer fills one LayerBucket per layer, then asks each bucket for its tiles; a
 * bucket sorts lazily on that request and keeps the result until another tile is added.
 */
package qnext.external.services.sphoto.pyramid;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;

/**
 * Groups tiles by layer, ordering the tiles of each layer in a spiral from its center.
 */

public class TileGrouper
{


	public Vector groupByLayer(Collection tilesIndex)
	{
		int size = tilesIndex.size();
		Vector tiles = new Vector(size);
		if (size < 1)
			return tiles;

		HashMap layers = new HashMap();
		// The first tile's layer is compared against -100, so unless it is -100 the map lookup
		// runs; consecutive tiles of one layer then reuse the same bucket without another lookup.
		Integer currentLayer = new Integer(-100);
		LayerBucket layerTiles = null;

		for (Iterator tile = tilesIndex.iterator(); tile.hasNext();)
		{
			TileId tileIndex = (TileId) tile.next();
			byte tileLayer = tileIndex.getLayer();

			if (currentLayer.intValue() != tileLayer)
			{
				currentLayer = new Integer(tileIndex.getLayer());

				layerTiles = (LayerBucket) layers.get(currentLayer);
				if (layerTiles == null)
				{
					layerTiles = new LayerBucket(tileIndex.getLayer());
					layers.put(currentLayer, layerTiles);
				}
			}

			layerTiles.addTile(tileIndex);
		}

		// Integer keys are sorted numerically so the output starts with the lowest layer.
		Object layerZ[] = layers.keySet().toArray();
		Arrays.sort(layerZ, new Comparator()
		{
			public int compare(Object key1, Object key2)
			{
				return ((Integer) key1).compareTo((Integer) key2);
			}
		});

		for (int i = 0; i < layerZ.length; i++)
		{
			Collection sortedLayer = ((LayerBucket) layers.get((Integer) layerZ[i])).getTiles();
			tiles.addAll(sortedLayer);
		}

		return tiles;
	}

	class LayerBucket
	{
		private byte layer;

		private byte minX = Byte.MAX_VALUE;

		private byte maxX = Byte.MIN_VALUE;

		private byte minY = Byte.MAX_VALUE;

		private byte maxY = Byte.MIN_VALUE;

		private Collection tiles;

		private boolean sorted;

		public LayerBucket(byte layer)
		{
			this.layer = layer;
			tiles = new LinkedHashSet();
		}

		/**
		 * Visits (maxX+1)*(maxY+1) grid positions from (maxX/2, maxY/2) and keeps each stored tile
		 * at a visited position, in visit order; for maxX = maxY = 2 the order is
		 * (1,1),(1,2),(2,2),(2,1),(2,0),(1,0),(0,0),(0,1),(0,2) as (column, row).
		 */
		private void buildSpiral()
		{
			Collection sortedTiles = new LinkedHashSet(tiles.size());

			//
			// Traverse layer from center to edge in a spiral fashion
			//

			int height = maxY + 1;
			int width = maxX + 1;

			byte startPosY = (byte) (maxY / 2);
			byte startPosX = (byte) (maxX / 2);

			int capacity = height * width;

			byte curY = startPosY;
			boolean forwardY = true;
			byte curX = startPosX;
			boolean forwardX = true;
			boolean movingY = true;
			int runY = 1;
			int stepsY = 0;
			int runX = 1;
			int stepsX = 0;
			int shift = 0;

			for (int i = 0; i < capacity; i++)
			{
				final TileId tileAt = TileId.create(layer, curX, curY);
				if (tiles.contains(tileAt))
					sortedTiles.add(tileAt);

				// Alternate vertical and horizontal runs, each run growing by one until it spans the layer
				if (movingY)
				{
					curY = forwardY ? (byte) (curY + 1) : (byte) (curY - 1);
					if (++stepsY >= runY)
					{
						// Once a vertical run spans the full height it stops growing; the walk
						// instead jumps sideways by runX + shift and steps back one row.
						if (runY == height)
						{
							curX = forwardY ? (byte) (curX + runX + shift) : (byte) (curX - runX - shift);
							curY = forwardY ? (byte) (curY - 1) : (byte) (curY + 1);
							shift++;
						}
						else
						{
							runY++;
							movingY = false;
						}
						stepsY = 0;
						forwardY = !forwardY;
					}
				}
				else
				{
					curX = forwardX ? (byte) (curX + 1) : (byte) (curX - 1);
					if (++stepsX >= runX)
					{
						if (runX == width)
						{
							curY = forwardX ? (byte) (curY - runY - shift) : (byte) (curY + runY + shift);
							curX = forwardX ? (byte) (curX - 1) : (byte) (curX + 1);
							shift++;
						}
						else
						{
							runX++;
							movingY = true;
						}
						stepsX = 0;
						forwardX = !forwardX;
					}
				}
			}

			// Replacing the set and setting sorted lets getTiles return the spiral without
			// rebuilding until addTile clears the flag.
			tiles = sortedTiles;
			sorted = true;
		}

		public Collection getTiles()
		{
			if (!sorted)
				buildSpiral();
			return tiles;
		}

		public boolean addTile(TileId index)
		{
			// A tile from another layer is refused with false and leaves the bucket unchanged; a
			// repeated tile is kept once by the set but still returns true.
			if (index.getLayer() != layer)
			{
				return false;
			}

			tiles.add(index);

			byte x = index.getColumn();
			byte y = index.getRow();

			minX = (byte) Math.min(minX, x);
			maxX = (byte) Math.max(maxX, x);

			minY = (byte) Math.min(minY, y);
			maxY = (byte) Math.max(maxY, y);

			sorted = false;
			return true;
		}
	} // LayerBucket
}
