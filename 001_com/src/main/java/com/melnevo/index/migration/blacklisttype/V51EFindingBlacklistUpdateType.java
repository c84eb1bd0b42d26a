package com.melnevo.index.migration.blacklisttype;

/**
 * Update type of a finding blacklist event.
 */
public enum V51EFindingBlacklistUpdateType {

	/** The finding was (newly) blacklisted. */
	ADD,
	/** The finding was not blacklisted anymore. */
	REMOVE,

}
