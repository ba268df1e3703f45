package qnext.external.services.common.cache;

import com.zalrelix.cache.CacheManager;

import java.io.IOException;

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
	}

	/**
	 * Restores node from its entry inside the entry of key.
	 */
	public boolean sendEvent(AssetKey key, AbstractNode node) {
		byte[] data = get(keyIn(key, node.getCacheKey()));
		return (null != data) && node.deserialize(data);
	}
}
