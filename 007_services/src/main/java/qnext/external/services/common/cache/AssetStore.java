package qnext.external.services.common.cache;

/**
 * A cache of assets by key.
 */
public interface AssetStore {
	public boolean hasAsset(AssetKey cacheKey);

	public boolean loadAsset(AssetRecord record);

	public boolean storeAsset(AssetSource source);

	public void removeAsset(AssetKey cacheKey);

	/**
	 * Writes the cached bytes of the record to a file for inspection and returns the file name.
	 */
	public String dumpAsset(AssetRecord record);
}
