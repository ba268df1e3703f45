package qnext.external.services.sphoto.pyramid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashSet;

import org.junit.Test;

/**
 * The tile pyramid a shared photo is sent and viewed through.
 */
public class SphotoPyramidParamsTest
{
	@Test
	public void pyramidOfALargePhotoCoversItWithFiveLayers()
	{
		// 4096x4096 splits into 16x16 tiles of 256 pixels: layers of 1, 4, 16, 64 and 256 tiles.
		PyramidParams params = PyramidParams.createForSize(4096, 4096);
		assertEquals(5, params.getLayerCount());
		assertEquals(256, params.getLayout().getWidth());
		assertEquals(4096, params.getLayout().levelWidth(params.getMaxLayerIndex()));

		Collection all = params.getAllTiles();
		assertEquals(341, all.size());
		assertEquals(341, new HashSet(all).size());
		assertEquals(341, params.getLastLayerTileCount());
	}

	@Test
	public void regionOfTheUpperLeftQuarterTakesItsTiles()
	{
		PyramidParams params = PyramidParams.createForSize(4096, 4096);
		// A view 1000 pixels wide is served from the 1024 pixel layer.
		byte layer = params.layerForSize(1000);
		assertEquals(2, layer);

		PhotoTileInfo info = params.getTilesInRegion(new Rectangle2D.Double(0, 0, 0.5, 0.5), layer);
		Collection tiles = info.getTiles();
		assertEquals(4, tiles.size());
		assertTrue(tiles.contains(TileId.create(layer, (byte) 1, (byte) 1)));
		assertTrue(!tiles.contains(TileId.create(layer, (byte) 2, (byte) 0)));
	}

	@Test
	public void loadedCoarseTileIsReplacedOnlyByFinerTiles()
	{
		TileGrid grid = new TileGrid(PyramidParams.createForSize(4096, 4096));
		grid.setLayer((byte) 2);
		// A layer 1 tile fills the 2x2 cells of layer 2 it covers.
		grid.putTile(TileId.create((byte) 1, (byte) 1, (byte) 0));
		assertEquals(TileId.create((byte) 1, (byte) 1, (byte) 0), grid.getTile(1, 3));

		assertTrue(grid.needsLoad(TileId.create((byte) 2, (byte) 3, (byte) 1)));
		assertTrue(!grid.needsLoad(TileId.create((byte) 1, (byte) 1, (byte) 0)));
		assertTrue(grid.needsLoad(TileId.create((byte) 1, (byte) 0, (byte) 0)));
	}

	@Test
	public void loadedTileStaysOverItsAreaWhenZoomingIn()
	{
		TileGrid grid = new TileGrid(PyramidParams.createForSize(4096, 4096));
		grid.setLayer((byte) 1);
		grid.putTile(TileId.create((byte) 1, (byte) 1, (byte) 0));
		// Layer 2 shows the tile in its 2x2 cells (columns 2 and 3, rows 0 and 1), so it is not
		// loaded again.
		grid.setLayer((byte) 2);
		assertEquals(TileId.create((byte) 1, (byte) 3, (byte) 1), grid.getTile(1, 3));
		assertTrue(!grid.needsLoad(TileId.create((byte) 1, (byte) 1, (byte) 0)));
	}

	@Test(expected = IllegalStateException.class)
	public void emptyPhotoHasNoPyramid()
	{
		PyramidParams.createForSize(0, 480);
	}
}
