package qnext.external.services.lib.files.paths.tags;

/**
 * A path on the other side of a transfer: a tag (virtual folder name) followed by the path inside
 * it, as "tag/folder/file".
 */
public class TransferPath {
	private String path;

	public TransferPath(String path) {
		this.path = (null == path) ? "" : path;
	}

	/**
	 * The location used when a path names none: the user's home folder.
	 */
	public static String getDefaultLocationName() {
		return System.getProperty("user.home");
	}

	/**
	 * The folder part of the path, before its last element; empty when there is none.
	 */
	public String getLocationName() {
		int slash = path.replace('\\', '/').lastIndexOf('/');
		return (slash < 0) ? "" : path.substring(0, slash);
	}

	public String getPath() {
		return path;
	}

	/**
	 * The first element of the path.
	 */
	public String getTagName() {
		int slash = path.indexOf('/');
		return (slash < 0) ? path : path.substring(0, slash);
	}

	/**
	 * Turns backslashes into slashes and drops doubled and trailing slashes.
	 */
	public void normalize() {
		String p = path.replace('\\', '/');
		while (p.indexOf("//") >= 0) {
			p = p.replaceAll("//", "/");
		}
		if (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		path = p;
	}

	public String toString() {
		return path;
	}
}
