package qnext.external.services.common.cache;

/**
 * Something that can be restored from the bytes cached under its key.
 */
public interface AssetRecord extends AssetBase {
	/**
	 * False when the bytes do not fit.
	 */
	public boolean deserialize(byte[] data);
}
