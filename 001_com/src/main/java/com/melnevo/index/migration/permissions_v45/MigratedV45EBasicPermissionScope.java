package com.melnevo.index.migration.permissions_v45;

/**
 * Scopes for the basic permissions of the RBAC permission model.
 */
public enum MigratedV45EBasicPermissionScope {
	/** Scope to apply to users. */
	USERS,

	/** Scope to apply to groups. */
	GROUPS,

	/** Scope to apply to analysis profiles. */
	ANALYSIS_PROFILES,

	/** Scope to apply to metric threshold configurations. */
	METRIC_THRESHOLD_CONFIGURATIONS,

	/** Scope to apply to the external-tool-accounts. */
	EXTERNAL_TOOL_ACCOUNTS;
	
}
