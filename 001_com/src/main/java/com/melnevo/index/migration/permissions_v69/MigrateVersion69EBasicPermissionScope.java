package com.melnevo.index.migration.permissions_v69;

import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * The different scopes of basic permissions. There is one scope for each entity
 * class that can have owners and editors.
 */
public enum MigrateVersion69EBasicPermissionScope {
	/** Permission scope for users */
	USERS("User", EGlobalPermission.CREATE_USERS),

	/** Permission scope for groups */
	GROUPS("Group", EGlobalPermission.CREATE_GROUPS),

	/** Permission scope for analysis profiles */
	ANALYSIS_PROFILES("Analysis Profile", EGlobalPermission.CREATE_ANALYSIS_PROFILES),

	/** Permission scope for metric threshold configurations */
	METRIC_THRESHOLD_CONFIGURATIONS("Metric Threshold Configuration",
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS),

	/** Permission scope for external tool accounts */
	EXTERNAL_TOOL_ACCOUNTS("External Credentials", EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS),

	/** Permission scope for quality reports */
	REPORTS("Quality Report", EGlobalPermission.CREATE_QUALITY_REPORTS);

	/** The human readable name */
	public final String readableName;

	/** The global permission that allows users to create objects */
	public final EGlobalPermission createPermission;

	/**
	 * Constructs the permission scope
	 * 
	 * @param readableName
	 *            the human readable name
	 * @param createPermission
	 *            the global permission that allows creating objects
	 */
	private MigrateVersion69EBasicPermissionScope(String readableName,
			EGlobalPermission createPermission) {
		// Each scope names the global permission needed to create its entities; REPORTS is tied to
		// CREATE_QUALITY_REPORTS, so that permission must exist in EGlobalPermission.
		this.readableName = readableName;
		// createPermission uses the live EGlobalPermission, not a migrated copy, so this field
		// follows the current product enum.
		this.createPermission = createPermission;
	}
}
