package com.zalrelix.commonutil.data.property;

/**
 * <p>
 * Properties configuration codec.
 * </p>
 *
 * <p>
 * This codec supports properties identified by string keys.
 * </p>
 */
public class CodecPropertiesStr extends CodecProperties<String> {

  /**
   * Keys pass through unchanged in both directions, so strToKey never rejects a non-null key
   * string.
   */
  @Override
  protected String keyToStr(final String key) {
    // Return key - no processing needed!
    return (key);
  } // keyToStr()


  @Override
  protected String strToKey(final String strKey) {
    // Return key - no processing needed
    return (strKey);
  } // strToKey()

} // CodecPropertiesStr
