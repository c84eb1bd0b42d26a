package com.melnevo.index.blacklisting;

/**
 * Describes how a finding blacklist should be updated.
 */
public enum EFindingBlacklistUpdateType {
	/** Adds a blacklist entry to findings. */
	ADD,
	/** Removes a blacklist entry from findings */
	REMOVE;
}
