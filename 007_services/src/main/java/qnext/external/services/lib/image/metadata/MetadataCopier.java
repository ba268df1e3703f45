/*
 * Copies selected metadata values for an image file into a Properties object. A path, given
 * directly or taken from an image loader, is passed to every reader from ReaderRegistry; each
 * reader's map is filtered to a fixed set of EXIF tag names, and its values are cleaned and capped
 * before being set on the destination. The allowed-name set is built once, on the first call that
 * passes the null checks, and is then shared by all later calls.
 */
package qnext.external.services.lib.image.metadata;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import qnext.external.services.common.data.Properties;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.image.decoder.AbstractImageLoader;
import qnext.external.services.lib.image.metadata.exif.ExifDirectory;
import qnext.external.services.lib.util.lang.text.TextUtil;

public class MetadataCopier {
	private static final boolean DEBUG = false;
	public static final int MAX_STRING_LENGTH = 128;

	private static Set allowedTags = null;
	
	/**
	 * Returns null for non-String values and for strings empty after trimming and cleaning, which
	 * the caller skips; longer strings are cut to MAX_STRING_LENGTH, so a 200-character value
	 * keeps its first 128.
	 */
	private static String sanitizeValue(Object valueObject) {
		if (valueObject instanceof String) {
			String value = TextUtil.clean(((String)valueObject).trim()).intern();
			int length = value.length();
			if (length > 0) {
				if (length > MAX_STRING_LENGTH) {
					value = value.substring(0, MAX_STRING_LENGTH);
				}
				return value;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public static final void copyMetadata(AbstractImageLoader source, Properties destination) {
		if (null == source || null == destination) {
			DebugLog.log("Incorrect Function Param", DebugLog.LogLevel.ERROR, false);
			return;
		}

		copyMetadata(source.getSourcePath(), destination);
	}
	
	public static final void copyMetadata(String path, Properties destination) {
		Object exifMetadata = null;
		if (null == path || null == destination) {
			DebugLog.log("Incorrect Function Param", DebugLog.LogLevel.ERROR, false);
			return;
		}
		
		if (null == allowedTags) {
			// EXIF tag ids whose values may be copied to the destination
			int[] allowedTagCodes = {305, 271, 272, 33437, 306, 41993, 41992, 37379, 37385, 34850, 33434, 274,
					34855, 37377, 37386, 270, 37395, 37393, 315, 33432, 37510};

			allowedTags = new HashSet();
			// Tag codes are turned into names here because reader maps are keyed by tag name, and
			// only keys found in this set are copied.
			final HashMap ifd0TypeNameMap = ExifDirectory.getTagNameMap();
			
			for (int i = 0; i < allowedTagCodes.length; i++) {
				String tagName = (String)ifd0TypeNameMap.get(allowedTagCodes[i]);
				allowedTags.add(tagName);
			}
		}

		List<MetadataReader>  readers = ReaderRegistry.getReaders();
		for (int reader = 0; reader < readers.size(); reader++) {
			MetadataReader mdReader = readers.get(reader);
			if (null != mdReader) {
				// A reader failing with IOException or MetadataException is logged and the loop
				// moves on to the next reader.
				try {
					Map metadataMap = mdReader.readMetadata(path);
					
					if (null != metadataMap) {
						Set<Map.Entry> entrySet =  metadataMap.entrySet();
						for (Map.Entry entry : entrySet) {
							String key = (String)entry.getKey();
							String value = sanitizeValue(entry.getValue());
							if (null != value && value.length() != 0) {
								if (allowedTags.contains(key)) {
									// Readers run in registry order, so a key reported by several
									// readers gets setString calls in that order, the last
									// reader's value last.
									destination.setString(key, value);
								}
							}
						}
					}
				} catch (IOException e) {
					DebugLog.log(e, DebugLog.LogLevel.ERROR);
				} catch (MetadataException e) {
					DebugLog.log(e, DebugLog.LogLevel.ERROR);
				}
			}
		}

	}
}
