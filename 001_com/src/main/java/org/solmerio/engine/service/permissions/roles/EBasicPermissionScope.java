package org.solmerio.engine.service.permissions.roles;

/** The kinds of objects that have owners, editors and viewers (basic roles). */
public enum EBasicPermissionScope {

	/** Users. */
	USERS("User", EGlobalPermission.CREATE_USERS),

	/** Groups. */
	GROUPS("Group", EGlobalPermission.CREATE_GROUPS),

	/** Analysis profiles. */
	ANALYSIS_PROFILES("Analysis Profile", EGlobalPermission.CREATE_ANALYSIS_PROFILES),

	/** Metric threshold configurations. */
	METRIC_THRESHOLD_CONFIGURATIONS("Metric Threshold Configuration",
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS),

	/** External tool accounts. */
	EXTERNAL_TOOL_ACCOUNTS("External Credentials", EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS),

	/** Quality reports. */
	REPORTS("Quality Report", EGlobalPermission.CREATE_QUALITY_REPORTS);

	/** The name shown to users. */
	public final String readableName;

	/** The global permission that allows creating objects of the scope. */
	public final EGlobalPermission createPermission;

	/**
	 * readableName appears in ForbiddenException messages; the constants are also map keys inside
	 * serialized SubjectRoleAssignments, so renaming one affects stored data.
	 */
	private EBasicPermissionScope(String readableName, EGlobalPermission createPermission) {
		this.readableName = readableName;
		this.createPermission = createPermission;
	}
}
