package qnext.external.services.sphoto.view2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.interf.DataConsumer;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.node.NodeContext;
import qnext.external.services.common.data.node.NodeRole;
import qnext.external.services.common.data.store.StoreNodeCache;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.sphoto.listener.EventSink;
import qnext.external.services.sphoto.listener.PhotoListener;
import qnext.external.services.sphoto.pyramid.node.BinaryTile;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;
import qnext.external.services.sphoto.viewer2.ViewerState;

/**
 * The region view of a photo: it is told the photo's image root, asks the node tree of its context
 * for it, and reports the render state to the photo view.
 */
public class SphotoRoiImageViewTest
{
	@Test
	public void anImageRootWithoutTilesIsReportedAsError2() throws Exception
	{
		StoreNodeCache tree = new StoreNodeCache(null);
		tree.init();
		Context context = new Context();
		context.getBuilder().add(tree);

		RoiImageView view = new RoiImageView();
		view.setContext(context);
		final List states = new ArrayList();
		view.setOutUpdateRepresentation(new PhotoListener()
		{
			public void onChange(AsyncResult result)
			{
				Object[] holders = (Object[]) result.getValue();
				for (int i = 0; i < holders.length; i++)
					states.add(holders[i]);
			}
		});

		Duid rootDuid = new Duid(4711);
		((EventSink) view.getInSelectRepresentation()).setSubTree(rootDuid);
		assertTrue(states.isEmpty());

		// The root arrives without any tile child: the sharer could not cut the photo into tiles.
		ImageRectUniTile root = new ImageRectUniTile(new NodeContext(rootDuid, NodeRole.RECEIVER, Duid.INSTANCE, tree));
		root.setError(1);
		tree.registerNode(root);
		root.setInitialized(true);

		assertEquals(1, states.size());
		assertEquals(2, ((ViewerState) states.get(0)).getIndex());
		assertEquals(rootDuid, view.getRootDuid());
		view.destroy();
	}

	@Test
	public void aTileComingBeforeTheTileBufferWaitsForTheRegionToAskForItAgain() throws Exception
	{
		StoreNodeCache tree = new StoreNodeCache(null);
		tree.init();
		Context context = new Context();
		context.getBuilder().add(tree);
		RoiImageView view = new RoiImageView();
		view.setContext(context);
		final List states = new ArrayList();
		view.setOutUpdateRepresentation(new PhotoListener()
		{
			public void onChange(AsyncResult result)
			{
				states.add(result.getValue());
			}
		});
		Duid rootDuid = new Duid(4712);
		((EventSink) view.getInSelectRepresentation()).setSubTree(rootDuid);

		// The photo's image root, one tile; no region is shown yet (a new root drops the buffer).
		DataRecord tileRecord = imageRootWithOneTile(tree, rootDuid);
		BinaryTile tile = new BinaryTile(new NodeContext(tileRecord.getDuid(), NodeRole.RECEIVER, rootDuid, tree));
		tree.registerNode(tile);

		// The tile the sharer sends in the meantime (to the other views of the photo) is left.
		view.onResult(new AsyncResult(tile));
		assertTrue(states.isEmpty());
		view.destroy();
	}

	@Test
	public void theImageRootStaysWhileItsTilesAreAwaited() throws Exception
	{
		StoreNodeCache tree = new StoreNodeCache(null);
		tree.init();
		Context context = new Context();
		context.getBuilder().add(tree);
		RoiImageView view = new RoiImageView();
		view.setContext(context);
		Duid rootDuid = new Duid(4713);
		((EventSink) view.getInSelectRepresentation()).setSubTree(rootDuid);

		// the photo's image root arrives; the tree lets it go (it is held by those that use it)
		DataRecord tileRecord = imageRootWithOneTile(tree, rootDuid);
		for (int i = 0; i < 3; i++)
		{
			System.gc();
			Thread.sleep(20);
		}

		// its tile comes: the view, awaiting tiles, still holds the root the tile's id is mapped by
		BinaryTile tile = new BinaryTile(new NodeContext(tileRecord.getDuid(), NodeRole.RECEIVER, rootDuid, tree));
		tree.registerNode(tile);
		assertNotNull(tile.resolveTile());
		view.onResult(new AsyncResult(tile));
		view.destroy();
	}

	@Test
	public void aTileAskedForAgainIsHandedOverAgain() throws Exception
	{
		StoreNodeCache tree = new StoreNodeCache(null);
		tree.init();
		Context context = new Context();
		context.getBuilder().add(tree);
		Tiles view = new Tiles();
		List handed = view.handed;
		view.setContext(context);
		Duid rootDuid = new Duid(4714);
		view.setRootDuid(rootDuid);
		DataRecord tileRecord = new DataRecord(BinaryTile.TUID);

		// the tile is asked for and comes
		view.await(tileRecord.getDuid());
		BinaryTile tile = new BinaryTile(new NodeContext(tileRecord.getDuid(), NodeRole.RECEIVER, rootDuid, tree));
		tree.registerNode(tile);
		tile.setInitialized(true);
		assertEquals(Arrays.asList(new Object[] {tile}), handed);

		// the region is laid out again (a tile container came) and lacks the tile: it is handed
		// over again, as the view's request of it is still open and would get nothing more
		view.await(tileRecord.getDuid());
		assertEquals(Arrays.asList(new Object[] {tile, tile}), handed);
		view.destroy();
	}

	@Test
	public void aTileOneViewNoLongerAwaitsIsStillAskedOfTheSharerForAnotherView() throws Exception
	{
		StoreNodeCache tree = new StoreNodeCache(null);
		tree.init();
		Context context = new Context();
		context.getBuilder().add(tree);
		// the nodes the sharer is asked to send, as its SendCommand keeps them
		final Set asked = new HashSet();
		tree.setRequests(new DataConsumer()
		{
			public void consume(Object data)
			{
				Subscription request = (Subscription) data;
				if (request.isActive())
					asked.add(request.getDuid());
				else
					asked.remove(request.getDuid());
			}
		});
		Tiles zoom = new Tiles(), cover = new Tiles();
		zoom.setContext(context);
		cover.setContext(context);
		Duid tile = new DataRecord(BinaryTile.TUID).getDuid(), next = new DataRecord(BinaryTile.TUID).getDuid();

		// both await the photo's tile; the zoom view moves on before it has come, the cover waits
		zoom.await(tile);
		cover.await(tile);
		zoom.await(next);
		assertTrue(asked.contains(tile));
		cover.await(next);
		assertFalse(asked.contains(tile));
		zoom.destroy();
		cover.destroy();
	}

	/** The tile view, asking for the tiles its region awaits as refreshTiles does. */
	private static class Tiles extends RoiImageView
	{
		final List handed = new ArrayList();

		void await(Duid tile)
		{
			setVersion(Arrays.asList(new Duid[] {tile}), true);
		}

		protected void onResult(AsyncResult result)
		{
			handed.add(result.getValue());
		}
	}

	/** A photo's 100 x 80 image root of one tile arrives in the tree; returns the tile's record. */
	private static DataRecord imageRootWithOneTile(StoreNodeCache tree, Duid rootDuid)
	{
		ImageRectUniTile root = new ImageRectUniTile(new NodeContext(rootDuid, NodeRole.RECEIVER, Duid.INSTANCE, tree));
		root.getProperty().setInt("Width [Pixels]", 100);
		root.getProperty().setInt("Height [Pixels]", 80);
		DataRecord tileRecord = new DataRecord(BinaryTile.TUID);
		root.getChildList().addChild(tileRecord, -1);
		tree.registerNode(root);
		root.setInitialized(true);
		return tileRecord;
	}
}
