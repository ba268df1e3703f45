/*
 * Tests the sharer's node tree. A root album holding a Trips album is served through a Sender
 * whose item source is an ItemAnalysisHandler, and a NodeResolver maps the shared photo's Duid to
 * the image tile node type. Each request subscribes a sink that captures the answered node. The
 * tests check the listing of albums, the properties of a photo node and its tiles, error answers
 * for items no longer shared, thumbnails requested while the photo is being made, and a single
 * node build for two concurrent requests.
 */
package qnext.external.services.sphoto.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.interf.Sink;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.node.NodeResolver;
import qnext.external.services.common.data.node.RootNode;
import qnext.external.services.common.data.queue.RequestQueue;
import qnext.external.services.common.data.send.Sender;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.command.core.ItemHandler;
import qnext.external.services.lib.image.ImageLoadException;
import qnext.external.services.lib.image.decoder.AbstractImageLoader;
import qnext.external.services.lib.image.decoder.ImageDecoder;
import qnext.external.services.sphoto.album.image.Album;
import qnext.external.services.sphoto.album.image.ImageLoader;
import qnext.external.services.sphoto.album.image.Photo;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.external.services.sphoto.pyramid.PyramidParams;
import qnext.external.services.sphoto.pyramid.node.BinaryTile;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;
import qnext.external.services.sphoto.tasks.MultiTileTask;

/**
 * The sharer's node tree: the nodes of the album tree are filled from the shared albums and
 * photos as they are asked for.
 */
public class SphotoItemSendTest
{
	/**
	 * JUnit creates a new instance for each test method, so every test gets its own loader, sender
	 * and albums.
	 */
	private final ImageLoader loader = new ImageLoader();
	private final Sender sender = new Sender();
	private final Album root = new Album();
	private final Album trips = new Album("Trips");

	/**
	 * Both the sender and the loader are destroyed after each test, including the tests that
	 * install a different loader.
	 */
	@After
	public void tearDown()
	{
		sender.destroy();
		loader.destroy();
	}

	private void share(final Photo photo)
	{
		root.setSettings(new DataRecord(RootNode.ROOT_INFO));
		root.addItem(trips);
		// With a null photo, only the empty Trips album is shared.
		if (null != photo)
			trips.addPhotos(Collections.singletonList(photo));
		// The sender is initialised before its source and resolver are set, and some tests replace
		// both after this call.
		sender.init();
		sender.setSource(new ItemAnalysisHandler(loader, root, new DrmSettings()));
		sender.getDuidParentNodeRelation().setListener(new NodeResolver()
		{
			public Tuid findNodeType(Duid duid)
			{
				// Only the shared photo's Duid resolves to the image tile type and gets the
				// photo's path as its title. Any other Duid resolves to null.
				return (null != photo && duid.equals(photo.getDuid())) ? ImageRectUniTile.TUID : null;
			}

			public String findNodeTitle(Duid duid)
			{
				return (null != photo && duid.equals(photo.getDuid())) ? photo.getUrl() : null;
			}
		});
	}

	private Photo shareAJpeg() throws Exception
	{
		File file = File.createTempFile("sphoto", ".jpg");
		file.deleteOnExit();
		// A real 64x48 JPEG lets the loader decode actual dimensions, which the tests then compare
		// against the node's width and height properties.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR), "jpeg", file);
		Photo photo = new Photo("a.jpg", file.getPath());
		share(photo);
		return photo;
	}

	private AbstractNode request(Duid duid)
	{
		// The one-element array lets the anonymous sink hand the node out. It is read as soon as
		// onNodeEvent returns, so this returns null unless the sink was called during that call.
		final AbstractNode[] got = new AbstractNode[1];
		sender.onNodeEvent(new Subscription(duid, new Sink()
		{
			public void accept(AsyncResult result)
			{
				got[0] = (AbstractNode) result.getValue();
			}
		}, true));
		return got[0];
	}

	@Test
	public void rootNodeListsTheSharedAlbums() throws Exception
	{
		share(null);
		// The root is loaded before its node is requested.
		sender.loadRoot();

		RootNode node = (RootNode) request(RootNode.ROOT_DUID);

		assertNotNull(node);
		assertTrue(node.isInitialized());
		assertEquals(1, node.getChildList().getCount());
		assertEquals(trips.getDuid(), node.getChildList().getDuid(0));
	}

	@Test
	public void photoNodeCarriesItsPropertiesAndTilesTheirImages() throws Exception
	{
		Photo photo = shareAJpeg();

		ImageRectUniTile node = (ImageRectUniTile) request(photo.getDuid());

		assertNotNull(node);
		assertTrue(node.isInitialized());
		assertEquals(new File(photo.getUrl()).getName(), node.getProperty().getString("Name"));
		assertEquals(64, node.getProperty().getInt("Width [Pixels]", -1));
		assertEquals(48, node.getProperty().getInt("Height [Pixels]", -1));
		// The expected child count is the number of pyramid tiles for a 64x48 image, capped at
		// IMMEDIATE_CHILD_LIMIT + 1.
		int tiles = PyramidParams.createForSize(64, 48).getAllTiles().size();
		assertEquals(Math.min(tiles, ImageRectUniTile.IMMEDIATE_CHILD_LIMIT + 1), node.getChildList().getCount());
		assertNotNull(node.getTileInfo());

		// The first child Duid must resolve to a tile carrying image bytes.
		BinaryTile tile = (BinaryTile) request(node.getChildList().getDuid(0));

		assertNotNull(tile);
		assertTrue(tile.isInitialized());
		assertTrue(0 < tile.getData().length);
	}

	@Test
	public void anAlbumAndPhotoNoLongerSharedAreAnsweredAsFailed() throws Exception
	{
		Photo photo = shareAJpeg();
		sender.loadRoot();
		// Requesting the root first lists the album to the viewer before it is removed from the
		// shared tree.
		request(RootNode.ROOT_DUID);
		// the viewer has listed the album, then the sharer stops sharing it
		root.removeItem(trips);

		AbstractNode album = request(trips.getDuid());
		AbstractNode node = request(photo.getDuid());

		// Both items are still answered, with error code 2, after their album was removed.
		assertTrue(album.isInitialized());
		assertEquals(2, album.getErrorCode());
		assertTrue(node.isInitialized());
		assertEquals(2, node.getErrorCode());
	}

	@Test
	public void aThumbnailAskedForWhileThePhotoLoadsIsAnswered() throws Exception
	{
		final Photo photo = shareAJpeg();
		// Both tasks subscribe through this one queue against the same sender.
		final RequestQueue queue = new RequestQueue();
		// the web server asks for a thumbnail while the photo, asked for before, is loaded, and
		// for another one between the photo's node being made and its image loader subscribing
		final MultiTileTask thumbnail = new MultiTileTask(queue, sender);
		final MultiTileTask early = new MultiTileTask(queue, sender);
		// The decoder enqueues the thumbnail subscription from inside decode, that is, while the
		// photo's image is being loaded.
		final ItemAnalysisHandler items = new ItemAnalysisHandler(new ImageLoader(new ImageDecoder()
		{
			public AbstractImageLoader decode(String path) throws ImageLoadException
			{
				queue.enqueue(sender, new Subscription(photo.getDuid(), thumbnail, true));
				return super.decode(path);
			}
		}), root, new DrmSettings());
		// This source enqueues the early subscription when the photo's node reaches the item
		// handler, just before the real handler processes it.
		sender.setSource(new ItemHandler()
		{
			public boolean handleItem(Object node)
			{
				if (photo.getDuid().equals(((AbstractNode) node).getDuid()))
					queue.enqueue(sender, new Subscription(photo.getDuid(), early, true));
				return items.handleItem(node);
			}
		});

		request(photo.getDuid());

		// Both tasks must be finished, with tile bytes, by the time the single photo request
		// returns.
		assertTrue(thumbnail.isDone());
		assertTrue(0 < ((BinaryTile) thumbnail.getResult()).getData().length);
		assertTrue(early.isDone());
		assertTrue(0 < ((BinaryTile) early.getResult()).getData().length);
	}

	@Test
	public void aPhotoAskedForOnTwoThreadsAtOnceIsMadeOnce() throws Exception
	{
		final Photo photo = shareAJpeg();
		final CountDownLatch resolving = new CountDownLatch(1);
		final CountDownLatch asked = new CountDownLatch(1);
		// the first request is held while its node is being made, until the second one has asked
		sender.getDuidParentNodeRelation().setListener(new NodeResolver()
		{
			public Tuid findNodeType(Duid duid)
			{
				// Only the first resolution blocks, because the count falls to 0. It waits up to 5
				// seconds for the main thread's own request, and later calls pass straight
				// through.
				if (0 < resolving.getCount())
				{
					resolving.countDown();
					try { asked.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
				}
				return ImageRectUniTile.TUID;
			}

			public String findNodeTitle(Duid duid)
			{
				return photo.getUrl();
			}
		});
		final ItemAnalysisHandler items = new ItemAnalysisHandler(loader, root, new DrmSettings());
		// Counts how many times the photo's node reaches the item handler.
		final int[] made = new int[1];
		sender.setSource(new ItemHandler()
		{
			public boolean handleItem(Object node)
			{
				if (photo.getDuid().equals(((AbstractNode) node).getDuid()))
					made[0]++;
				return items.handleItem(node);
			}
		});
		Thread first = new Thread()
		{
			public void run()
			{
				request(photo.getDuid());
			}
		};
		first.start();
		// The main thread asks only after the first thread is inside node resolution, then
		// releases it, so the two requests overlap.
		resolving.await();
		request(photo.getDuid());
		asked.countDown();
		first.join(10000);

		// Exactly one build of the photo node is allowed for the two requests.
		assertEquals(1, made[0]);
		assertTrue(sender.duidToNode(photo.getDuid()).isInitialized());
	}
}
