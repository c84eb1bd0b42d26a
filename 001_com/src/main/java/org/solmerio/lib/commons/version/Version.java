/*
 * Holds a non-negative major and minor number, ordered major first, with equality following that
 * order.
 */
package org.solmerio.lib.commons.version;

import java.io.Serializable;

/**
 * A version made of a major and a minor number, ordered numerically.
 */
public final class Version implements Comparable<Version>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The major version. */
	private final int major;

	/** The minor version. */
	private final int minor;

	/** Constructor. */
	public Version(int major, int minor) {
		if (major < 0 || minor < 0) {
			throw new IllegalArgumentException("Version numbers must not be negative: " + major + "." + minor);
		}
		this.major = major;
		this.minor = minor;
	}



	@Override
	public int compareTo(Version other) {
		// The major number decides whenever it differs, so 2.0 sorts after 1.9 even though 0 is
		// less than 9.
		if (major != other.major) {
			return Integer.compare(major, other.major);
		}
		return Integer.compare(minor, other.minor);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Version && compareTo((Version) other) == 0;
	}

	@Override
	public int hashCode() {
		// Equal versions yield equal hashes; for 1.2 this gives 31 * 1 + 2 = 33.
		return 31 * major + minor;
	}

	@Override
	public String toString() {
		return major + "." + minor;
	}
}
