package org.solmerio.engine.index.system_info;

import java.io.Serializable;
import java.util.List;

/**
 * A part of the system information of a node (e.g. Java or operating system details), stored in
 * the {@link SystemInfoIndex} and valid until its update interval has passed.
 */
public abstract class SystemInfoFragmentBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Order of fragments that give no order of their own. */
	private static final int DEFAULT_ORDER = 100;

	/** When the fragment was created (milliseconds since the epoch). */
	private final long createdAt = System.currentTimeMillis();

	/** Returns the caption of the fragment. */
	public abstract String getFragmentCaption();

	/** Returns after how many milliseconds the fragment is outdated. */
	public abstract long getUpdateIntervalMillis();

	/** Returns the entries of the fragment. */
	public abstract List<SystemInfoEntry> convertToKeyValuePairs();

	/** Returns the position of the fragment among all fragments; lower values come first. */
	public int getFragmentOrder() {
		return DEFAULT_ORDER;
	}

	/** @see #createdAt */
	public long getCreatedAt() {
		return createdAt;
	}

	/** Returns whether the fragment is still up to date at the given time. */
	public boolean isValidAt(long timeMillis) {
		// The bound is inclusive: created at 1000 with an interval of 60000, the fragment is valid
		// at 61000 and outdated at 61001. A time before creation gives a negative age and counts
		// as valid.
		return timeMillis - createdAt <= getUpdateIntervalMillis();
	}
}
