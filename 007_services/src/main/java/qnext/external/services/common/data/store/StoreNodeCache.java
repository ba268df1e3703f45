package qnext.external.services.common.data.store;

import qnext.external.services.common.cache.AssetStore;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.receive.Receiver;

/**
 * The node tree of a receiving (client) side, kept in an asset store; the store may be null when
 * the client runs without a cache.
 */
public class StoreNodeCache extends NodeCache implements Receiver {
	public StoreNodeCache(AssetStore store) {
		super(store);
	}
}
