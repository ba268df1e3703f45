package com.zalrelix.commonutil.data.base;

import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * Maps file names to MIME types by their extension. The default map is the one of the JRE
 * (its content-types table).
 */
public final class MimeTypeMap {

	private static final MimeTypeMap DEFAULT = new MimeTypeMap(URLConnection.getFileNameMap());

	private final FileNameMap fileNameMap;

	private MimeTypeMap(final FileNameMap fileNameMap) {
		this.fileNameMap = fileNameMap;
	}

	public static MimeTypeMap getDefault() {
		return DEFAULT;
	}

	/**
	 * @return the type of the file name, or null if its extension is not known
	 * @throws NullPointerException if fileName is null
	 */
	public MimeType getMimeTypeFor(final String fileName) throws NullPointerException {
		return getMimeTypeFor(fileName, null);
	}

	/**
	 * @return the type of the file name, or defaultType if its extension is not known
	 * @throws NullPointerException if fileName is null
	 */
	public MimeType getMimeTypeFor(final String fileName, final MimeType defaultType) throws NullPointerException {
		if (null == fileName) {
			throw new NullPointerException("fileName");
		}
		return MimeType.parse(fileNameMap.getContentTypeFor(fileName), defaultType);
	}
}
