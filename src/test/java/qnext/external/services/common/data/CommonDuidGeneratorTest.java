package qnext.external.services.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.node.NodeContext;
import qnext.external.services.common.data.node.NodeRole;
import qnext.external.services.common.data.node.RootNode;
import qnext.external.services.common.data.node.SearchResultsNode;
import qnext.external.services.common.data.store.StoreNodeCache;

/**
 * A node's children made one after the other, as the sharer makes a photo's tiles, reach the
 * viewer with the same ids through the compressed child list.
 */
public class CommonDuidGeneratorTest
{
	@Test
	public void childrenMadeInTurnKeepTheirIdsOverTheWire() throws Exception
	{
		StoreNodeCache sharer = new StoreNodeCache(null);
		sharer.init();
		RootNode root = sharer.createRoot();
		for (int i = 0; i < 16; i++)
			root.getChildList().addChild(new DataRecord(SearchResultsNode.SEARCH_TUID), -1);
		root.setInitialized(true);

		StoreNodeCache viewer = new StoreNodeCache(null);
		viewer.init();
		RootNode copy = new RootNode(new NodeContext(RootNode.ROOT_DUID, NodeRole.RECEIVER, Duid.INSTANCE, viewer));
		assertTrue(copy.deserialize(root.serialize()));
		for (int i = 0; i < 16; i++)
			assertEquals(root.getChildList().getDuid(i), copy.getChildList().getDuid(i));
	}
}
