package com.melnevo.core.migration;

/** The released versions of the server, oldest first. */
public enum EMelnevoVersion {

	/** The first version. */
	VERSION_1_0(1, 0);

	/** The version that is running. */
	public static final EMelnevoVersion CURRENT_VERSION = values()[values().length - 1];

	/** The major version number. */
	private final int major;

	/** The minor version number. */
	private final int minor;

	/**
	 * New constants go last, because CURRENT_VERSION is whichever constant is declared last.
	 */
	EMelnevoVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	@Override
	public String toString() {
		// This gives major.minor, e.g. "1.0" for VERSION_1_0.
		return major + "." + minor;
	}
}
