package com.zalrelix.commonutil.system;

import java.util.Locale;

/**
 * Facts about the running system: the operating system family and the JRE version, read once
 * from the system properties.
 */
public final class SystemInfo {

	private static final SystemInfo INFO = new SystemInfo(
		System.getProperty("os.name", ""),
		System.getProperty("os.version", ""),
		System.getProperty("java.version", "0"));

	private final String osName;
	private final String osVersion;
	private final Version versionJre;
	private final boolean windows;
	private final boolean mac;

	private SystemInfo(String osName, String osVersion, String javaVersion) {
		this.osName = osName;
		this.osVersion = osVersion;
		this.versionJre = Version.parse(javaVersion);
		final String os = osName.toLowerCase(Locale.ENGLISH);
		this.windows = os.startsWith("windows");
		this.mac = os.startsWith("mac");
	}

	public static SystemInfo getInfo() {
		return INFO;
	}

	public Version getVersionJre() {
		return versionJre;
	}

	public boolean isWindows() {
		return windows;
	}

	public boolean isMac() {
		return mac;
	}

	/**
	 * True where file paths are compared ignoring case (Windows and Mac OS).
	 */
	public boolean isCaseInSensitiveFilePath() {
		return windows || mac;
	}

	@Override
	public String toString() {
		return osName + " " + osVersion + ", JRE " + versionJre;
	}
}
