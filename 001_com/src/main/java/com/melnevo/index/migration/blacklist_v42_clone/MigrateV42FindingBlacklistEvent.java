package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Saved event for a Blacklist Update in a snapshot that triggered the
 * blacklisting.
 * <p>
 * <i>Do not modify this class!</i> It is required for migrating blacklist infos.
 */
public class MigrateV42FindingBlacklistEvent implements Serializable {

	/**
	 * Must stay fixed so that serialized blacklist events still deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	/** Blacklisted finding id. */
	private final String findingId;
	/** User that created the event. */
	private final String user;
	/** Blacklist Update Type. */
	private final MigrateV42EFindingBlacklistUpdateType type;
	/**
	 * Uniform path of the file a finding was found in. May be <code>null</code> for
	 * findings not related to a file (e.g. TEST_GAP).
	 */
	private final String uniformPath;
	/** Blacklist info contained in the event */
	private final MigrateV42FindingBlacklistInfo blacklistInfo;

	/** Private constructor. */
	private MigrateV42FindingBlacklistEvent(String findingId, MigrateV42EFindingBlacklistUpdateType type, String user,
			String uniformPath, MigrateV42FindingBlacklistInfo blacklistInfo) {
		this.findingId = findingId;
		this.type = type;
		this.user = user;
		this.uniformPath = uniformPath;
		this.blacklistInfo = blacklistInfo;
	}

	/** Static factory method. */
	public static MigrateV42FindingBlacklistEvent createAddedEvent(String blacklistedFindingId,
			MigrateV42FindingBlacklistInfo blacklistInfo, String user, String uniformPath) {
		// An added event always carries blacklist info; a null info fails here before
		// construction.
		CCSMAssert.isNotNull(blacklistInfo);

		// This factory only ever creates ADD events; no REMOVE events are built in this class.
		return new MigrateV42FindingBlacklistEvent(blacklistedFindingId, MigrateV42EFindingBlacklistUpdateType.ADD,
				user, uniformPath, blacklistInfo);
	}

}
