/*
 * Supplies an asset's bytes for storing; AssetCache treats null from toBytes as a failed store.
 */
package qnext.external.services.common.cache;

public interface AssetSource extends AssetBase 
{
  public abstract byte[] toBytes();
}
