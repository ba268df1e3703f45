/*
 * Tests the node tree's data path. A RootNode filled with child records is serialized and read
 * back into a RootNode of a second tree, and a flipped byte makes that read fail. An AssetCache
 * stores a node under the configured prefix plus the node's duid text and loads it back.
 * Subscriptions deliver a node to sinks once it is initialized. ClientTree is a NodeCache that is
 * also a Receiver and calls init in its constructor.
 */
package qnext.external.services.common.data.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.zalrelix.cache.CacheManager;

import qnext.external.services.common.cache.AssetCache;
import qnext.external.services.common.data.DataVersion;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.interf.Sink;
import qnext.external.services.common.data.receive.Receiver;
import qnext.external.services.lib.async.task.result.AsyncResult;

public class NodeTreeSvcTest {

	/** A client-side tree: receivers register the nodes they create. */
	static class ClientTree extends NodeCache implements Receiver {
		ClientTree(AssetCache cache) {
			super(cache);
			init();
		}
	}

	/**
	 * Turns a fresh temporary file name into an empty directory for the cache manager: the file is
	 * deleted so the path can be made again as a directory, then it is marked for deletion at
	 * exit.
	 */
	private static File tempDir() throws Exception {
		File dir = File.createTempFile("svc7cache", "");
		dir.delete();
		dir.mkdirs();
		dir.deleteOnExit();
		return dir;
	}

	/**
	 * Adds one record per duid, with a version equal to its index, so child i of a copy can be
	 * checked against duids[i] and DataVersion.of(i); the root is marked initialized last.
	 */
	private static RootNode rootWithChildren(NodeCache tree, long[] duids) throws Exception {
		RootNode root = tree.createRoot();
		for (int i = 0; i < duids.length; i++) {
			root.getChildList().addChild(new DataRecord(SearchResultsNode.SEARCH_TUID, new Duid(duids[i]), DataVersion.of(i)), -1);
		}
		root.setInitialized(true);
		return root;
	}

	@Test
	public void rootNodeRoundTripsThroughBytesWithChildList() throws Exception {
		ClientTree tree = new ClientTree(null);
		long[] duids = {1000, 1010, 1005, 90000};
		RootNode root = rootWithChildren(tree, duids);
		assertEquals(RootNode.ROOT_DUID, root.getDuid());
		assertEquals(root, tree.getRoot());
		byte[] bytes = root.serialize();

		ClientTree other = new ClientTree(null);
		RootNode copy = new RootNode(new NodeContext(RootNode.ROOT_DUID, NodeRole.RECEIVER, Duid.INSTANCE, other));
		assertTrue(copy.deserialize(bytes));
		NodeContainer.ChildList children = copy.getChildList();
		assertEquals(4, children.getCount());
		for (int i = 0; i < duids.length; i++) {
			assertEquals(duids[i], children.getDuid(i).longValue());
			assertEquals(SearchResultsNode.SEARCH_TUID, children.getTuid(i));
			assertEquals(DataVersion.of(i), children.getVersionAt(i));
		}
		// the children are linked to the root in the tree that read them
		assertEquals(RootNode.ROOT_DUID, other.getDuidParentNodeRelation().getByDuid(new Duid(1005)).iterator().next());
	}

	@Test
	public void corruptedBytesFailTheChecksum() throws Exception {
		byte[] bytes = rootWithChildren(new ClientTree(null), new long[] {7, 8}).serialize();
		// Flipping bits of the last byte must make deserialize return false rather than yield a
		// changed tree.
		bytes[bytes.length - 1] ^= 0x55;
		RootNode copy = new RootNode(new NodeContext(RootNode.ROOT_DUID, NodeRole.RECEIVER, Duid.INSTANCE, new ClientTree(null)));
		assertFalse(copy.deserialize(bytes));
	}

	@Test
	public void assetCacheStoresAndRestoresNodeUnderPrefixedKey() throws Exception {
		File dir = tempDir();
		AssetCache cache = new AssetCache(new CacheManager(dir));
		cache.getConfigurator().setPrefix("svc_");
		RootNode root = rootWithChildren(new ClientTree(cache), new long[] {42});
		assertTrue(cache.storeAsset(root));
		assertTrue(cache.hasAsset(RootNode.ROOT_DUID));
		// A fresh CacheManager on the same directory sees the entry, so the stored key is the
		// prefix followed by the root duid's text.
		assertTrue(new CacheManager(dir).assetExists("svc_" + RootNode.ROOT_DUID.toText()));

		RootNode copy = new RootNode(new NodeContext(RootNode.ROOT_DUID, NodeRole.RECEIVER, Duid.INSTANCE, new ClientTree(cache)));
		assertTrue(cache.loadAsset(copy));
		assertEquals(42, copy.getChildList().getDuid(0).longValue());

		cache.removeAsset(RootNode.ROOT_DUID);
		assertFalse(cache.hasAsset(RootNode.ROOT_DUID));
		// After removal, loading into the existing copy fails as well.
		assertFalse(cache.loadAsset(copy));
	}

	static class Collector implements Sink {
		final List nodes = new ArrayList();

		public void accept(AsyncResult result) {
			nodes.add(result.getValue());
		}
	}

	@Test
	public void subscribersGetTheNodeOnceItIsInitialized() throws Exception {
		ClientTree tree = new ClientTree(null);
		Collector early = new Collector();
		tree.onNodeEvent(new Subscription(RootNode.ROOT_DUID, early, true));
		assertTrue(early.nodes.isEmpty());

		RootNode root = rootWithChildren(tree, new long[] {5});
		assertEquals(1, early.nodes.size());
		assertSame(root, early.nodes.get(0));

		// a subscription to an initialized node is answered at once
		Collector late = new Collector();
		// Subscribing after the root is initialized delivers it to the new sink during onNodeEvent
		// itself.
		tree.onNodeEvent(new Subscription(RootNode.ROOT_DUID, late, true));
		assertEquals(1, late.nodes.size());

		// an inactive subscription ends the delivery to its sink only
		tree.onNodeEvent(new Subscription(RootNode.ROOT_DUID, early, false));
		tree.notifyNode(root);
		assertEquals(1, early.nodes.size());
		assertEquals(2, late.nodes.size());
	}
}
