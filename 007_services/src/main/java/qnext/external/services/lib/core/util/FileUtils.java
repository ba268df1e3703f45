package qnext.external.services.lib.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers over files and streams.
 */
public final class FileUtils {
	private FileUtils() {
	}

	/**
	 * The name of the file the path names, without its extension: "beach" for "/photos/beach.jpg".
	 */
	public static String getBaseName(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	/**
	 * Copies what remains of in to out; neither stream is closed.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			total += read;
		}
		return total;
	}
}
