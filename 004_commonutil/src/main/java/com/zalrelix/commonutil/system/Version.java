package com.zalrelix.commonutil.system;

/**
 * A version number "major.minor.micro", ordered by its parts from the major one.
 */
public final class Version implements Comparable<Version> {

	private final int major;
	private final int minor;
	private final int micro;

	public Version(int major, int minor, int micro) {
		this.major = major;
		this.minor = minor;
		this.micro = micro;
	}

	/**
	 * Reads the leading numbers of text, in any count: "1.6.0_19" gives 1.6.0, "17.0.2" gives
	 * 17.0.2, "17" gives 17.0.0. Missing or unreadable parts are 0.
	 */
	static Version parse(String text) {
		final int[] parts = new int[3];
		final String[] items = text.split("[._\\-+]");
		for (int i = 0; i < parts.length && i < items.length; ++i) {
			try {
				parts[i] = Integer.parseInt(items[i].trim());
			} catch (NumberFormatException ex) {
				break;
			}
		}
		return new Version(parts[0], parts[1], parts[2]);
	}

	public int compareTo(Version other) {
		if (major != other.major)
			return major < other.major ? -1 : 1;
		if (minor != other.minor)
			return minor < other.minor ? -1 : 1;
		if (micro != other.micro)
			return micro < other.micro ? -1 : 1;
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && 0 == compareTo((Version) obj);
	}

	@Override
	public int hashCode() {
		return (major * 31 + minor) * 31 + micro;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + micro;
	}
}
