package qnext.external.services.common.cache;

import java.util.Hashtable;

import qnext.services.api.BaseAPI;

/**
 * Hands out the node stores that the services share: one store per cache key, kept in the
 * client's asset cache under that key as prefix, and let go once every user has released it.
 */
public final class CacheManager
{
	private static final Hashtable storesByKey = new Hashtable();
	private static final Hashtable users = new Hashtable();

	private CacheManager()
	{
	}

	/**
	 * The node store of that cache key, made on the first request; null when the client has no
	 * asset cache.
	 */
	public static synchronized AssetStore getCacheFor(BaseAPI api, String cacheKey)
	{
		NodeStore store = (NodeStore) storesByKey.get(cacheKey);
		if (null == store)
		{
			com.zalrelix.cache.CacheManager assets = api.getCacheManager();
			if (null == assets)
				return null;
			store = new NodeStore(assets);
			AssetCache.CacheConfig config = new AssetCache.CacheConfig();
			config.setPrefix(cacheKey);
			store.setConfigurator(config);
			storesByKey.put(cacheKey, store);
		}
		Integer count = (Integer) users.get(store);
		users.put(store, Integer.valueOf((null == count) ? 1 : count.intValue() + 1));
		return store;
	}

	/**
	 * One user lets go of the store; the last one drops it. Null or an unknown store is ignored.
	 */
	public static synchronized void release(AssetStore store)
	{
		Integer count = (null == store) ? null : (Integer) users.get(store);
		if (null == count)
			return;
		if (count.intValue() > 1)
		{
			users.put(store, Integer.valueOf(count.intValue() - 1));
			return;
		}
		users.remove(store);
		storesByKey.values().remove(store);
	}
}
