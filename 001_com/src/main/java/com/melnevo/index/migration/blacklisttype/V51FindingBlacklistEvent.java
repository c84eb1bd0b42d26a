package com.melnevo.index.migration.blacklisttype;

import java.io.Serializable;
import java.util.Optional;

/**
 * Saved event for a Blacklist Update in a snapshot that triggered the
 * blacklisting.
 */
public class V51FindingBlacklistEvent implements Serializable {

	/**
	 * Must stay fixed so that serialized blacklist events deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	/** Blacklisted finding id. */
	private final String findingId;
	/** User that created the event. */
	private final String user;
	/** Blacklist Update Type. */
	private final V51EFindingBlacklistUpdateType type;
	/**
	 * Uniform path of the file a finding was found in. May be <code>null</code> for
	 * findings not related to a file (e.g. TEST_GAP).
	 */
	private final String uniformPath;
	/** Blacklist info contained in the event */
	private V51FindingBlacklistInfo blacklistInfo;

	/** Private constructor. */
	private V51FindingBlacklistEvent(String findingId, V51EFindingBlacklistUpdateType type, String user,
			String uniformPath, V51FindingBlacklistInfo blacklistInfo) {
		this.findingId = findingId;
		this.type = type;
		this.user = user;
		this.uniformPath = uniformPath;
		this.blacklistInfo = blacklistInfo;
	}

	public Optional<V51FindingBlacklistInfo> getBlacklistInfo() {
		// Wrapped because stored events may hold no blacklist info.
		return Optional.ofNullable(blacklistInfo);
	}

	/**
	 * Called only during migration to swap in the info with a type set.
	 */
	public void setBlacklistInfo(V51FindingBlacklistInfo blacklistInfo) {
		this.blacklistInfo = blacklistInfo;
	}
}
