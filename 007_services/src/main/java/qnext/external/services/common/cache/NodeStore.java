package qnext.external.services.common.cache;

import com.zalrelix.cache.CacheManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.lib.io.errors.SerializationException;
import qnext.external.services.lib.storage.exceptions.StorageException;

/**
 * An asset cache of nodes: besides the node's own key, a node can be kept under another key, and
 * a node's entry can be moved into the entry of a parent key ("parent/child").
 */
public class NodeStore extends AssetCache {
	public NodeStore(CacheManager manager) {
		super(manager);
	}

	/**
	 * Settings of a node store that keeps nodes inside the entry of one key, the asset key.
	 */
	public abstract static class Configurator extends CacheConfig {
		private int imageSize;

		public abstract AssetKey getAssetKey();

		/**
		 * The key that nodes taken out of the tree are kept in.
		 */
		public AssetKey createKey() {
			return getAssetKey();
		}

		public void setImageSize(int size) {
			imageSize = size;
		}
	}

	// [root key text -> Root]
	private final Map roots = new HashMap();

	private static class Root {
		final int maxEntries;
		final LinkedList keys = new LinkedList();

		Root(int maxEntries) {
			this.maxEntries = maxEntries;
		}
	}

	/**
	 * Makes name (prefix included) a root that keeps at most maxEntries nodes: storing one more
	 * removes the oldest. A root of that name already made keeps its nodes and takes the new limit.
	 */
	public synchronized void createRoot(String name, int maxEntries) {
		Root old = (Root) roots.get(name);
		Root root = new Root(maxEntries);
		if (null != old) {
			root.keys.addAll(old.keys);
		}
		roots.put(name, root);
		trim(root);
	}

	private synchronized void addToRoot(String rootName, String key) {
		Root root = (Root) roots.get(rootName);
		if (null == root) {
			return;
		}
		root.keys.remove(key);
		root.keys.addLast(key);
		trim(root);
	}

	private void trim(Root root) {
		while (root.keys.size() > Math.max(0, root.maxEntries)) {
			remove((String) root.keys.removeFirst());
		}
	}

	private String keyIn(AssetKey parent, AssetKey child) {
		return buildKey(parent) + "/" + child.toText();
	}

	private String subdir() {
		return getConfigurator().getSubdir();
	}

	private byte[] get(String key) {
		return (null == subdir()) ? cacheManager.getAsset(key) : cacheManager.getAsset(key, subdir());
	}

	private boolean put(String key, byte[] data, long expiry) {
		return (null == subdir()) ? cacheManager.putAsset(key, data, expiry) : cacheManager.putAsset(key, data, expiry, subdir());
	}

	private void remove(String key) {
		if (null == subdir()) {
			cacheManager.removeAsset(key);
		} else {
			cacheManager.removeAsset(key, subdir());
		}
	}

	/**
	 * Stores node under key instead of its own key.
	 */
	public void put(AssetKey key, AbstractNode node) throws IOException, SerializationException {
		byte[] data = node.toBytes();
		if (null == data) {
			throw new SerializationException("Node cannot be serialized: " + node);
		}
		if (false == put(buildKey(key), data, getConfigurator().getExpiry(node))) {
			throw new IOException("Cannot store " + key.toText());
		}
	}

	/**
	 * Restores node from the entry under key.
	 */
	public boolean load(AssetKey key, AbstractNode node) {
		byte[] data = get(buildKey(key));
		return (null != data) && node.deserialize(data);
	}

	/**
	 * Copies the entry of the node duid into the entry of parentKey.
	 */
	public void storeNodeIn(AssetKey parentKey, Duid duid) throws IOException, StorageException {
		byte[] data = get(buildKey(duid));
		if (null == data) {
			throw new StorageException("No entry for " + duid.toText());
		}
		if (false == put(keyIn(parentKey, duid), data, configurator.getExpiry(null))) {
			throw new IOException("Cannot store " + duid.toText() + " in " + parentKey.toText());
		}
		addToRoot(buildKey(parentKey), keyIn(parentKey, duid));
	}

	/**
	 * Restores node from its entry inside the entry of key.
	 */
	public boolean sendEvent(AssetKey key, AbstractNode node) {
		byte[] data = get(keyIn(key, node.getCacheKey()));
		return (null != data) && node.deserialize(data);
	}
}
