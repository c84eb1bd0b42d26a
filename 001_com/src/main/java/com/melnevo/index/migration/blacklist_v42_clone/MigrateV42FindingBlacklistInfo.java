package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;

/**
 * Blacklist info that belongs to a finding (usually used as an entry to a
 * blacklist that ignores a finding from a certain timestamp onwards).
 * <p>
 * <i>Do not modify this class!</i> It is required for migrating blacklist infos.
 */
public class MigrateV42FindingBlacklistInfo implements Serializable {

	/**
	 * Must stay fixed so that serialized blacklist infos still deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	/** Blacklisted finding id. */
	private final String findingId;
	/** Timestamp of the blacklisting. */
	private final long timestamp;
	/** User that created the blacklist entry. */
	private final String user;
	/** Rationale for blacklisting. */
	private final String rationale;

	/** Constructor. */
	public MigrateV42FindingBlacklistInfo(String findingId, long timestamp, String user, String rationale) {
		// No type field exists here, unlike the V51 info, which adds a blacklist type.
		this.findingId = findingId;
		this.timestamp = timestamp;
		this.user = user;
		this.rationale = rationale;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the finding id. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the user. */
	public String getUser() {
		return user;
	}
}
