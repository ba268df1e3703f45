package qnext.external.services.common.cache;

/**
 * Something kept in an asset cache under a key.
 */
public interface AssetBase {
	public AssetKey getCacheKey();
}
