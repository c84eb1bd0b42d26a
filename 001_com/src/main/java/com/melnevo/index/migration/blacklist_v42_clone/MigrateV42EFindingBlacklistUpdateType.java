package com.melnevo.index.migration.blacklist_v42_clone;

/**
 * Update type of a finding blacklist event.
 * <p>
 * <i>Do not modify this class!</i> It is required for migrating blacklist infos.
 */
public enum MigrateV42EFindingBlacklistUpdateType {

	/** The finding was (newly) blacklisted. */
	ADD,
	/** The finding was not blacklisted anymore. */
	REMOVE,

}
