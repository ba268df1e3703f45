package qnext.external.services.lib.loader;

import java.io.File;

/**
 * Loads a native library, first from the given folder, then from the library path.
 */
public class NativeLoader {
	private final String name;
	private final String path;

	public NativeLoader(String name, String path) {
		this.name = name;
		this.path = path;
	}

	/**
	 * Returns false when the library is found in neither place (a machine without it).
	 */
	public boolean load() {
		if (null != path) {
			File file = new File(path, System.mapLibraryName(name));
			if (file.isFile()) {
				try {
					System.load(file.getAbsolutePath());
					return true;
				} catch (UnsatisfiedLinkError e) {
					// try the library path below
				}
			}
		}
		try {
			System.loadLibrary(name);
			return true;
		} catch (UnsatisfiedLinkError e) {
			return false;
		} catch (SecurityException e) {
			return false;
		}
	}
}
