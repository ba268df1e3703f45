package qnext.external.services.common.cache;

/**
 * Key of an entry of an asset cache.
 */
public interface AssetKey {
	/**
	 * The text the entry is stored under.
	 */
	public String toText();
}
