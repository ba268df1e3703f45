package qnext.external.services.common.cache;

/**
 * Something that can be stored to and restored from an asset cache.
 */
public interface Cacheable extends AssetSource, AssetRecord {
}
