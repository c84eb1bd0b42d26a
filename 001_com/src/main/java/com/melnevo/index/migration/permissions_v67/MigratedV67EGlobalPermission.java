package com.melnevo.index.migration.permissions_v67;

/** Enumeration of global permissions. Extended by a new CREATE_SUPPORT_REQUEST permission. */
public enum MigratedV67EGlobalPermission {

	/**
	 * Permission to access administrative services. Mostly affects debug
	 * services.
	 */
	ACCESS_ADMINISTRATIVE_SERVICES,

	/**
	 * Permission to view and edit all dashboards including administrative
	 * dashboards.
	 */
	ADMIN_DASHBOARDS,

	/**
	 * Permission to backup global data like users, groups and permissions.
	 */
	BACKUP,

	/** Permission to create projects. */
	CREATE_PROJECTS,

	/** Permission to create users. */
	CREATE_USERS,

	/** Permission to create groups. */
	CREATE_GROUPS,

	/** Permission to create analysis profiles. */
	CREATE_ANALYSIS_PROFILES,

	/** Permission to create metric threshold configurations. */
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS,

	/** Permission to create external tool accounts. */
	CREATE_EXTERNAL_TOOL_ACCOUNTS,

	/** Permission to create support request like diagnostic data. */
	CREATE_SUPPORT_REQUEST,

	/** Permission to edit the external metrics schema. */
	EDIT_EXTERNAL_METRICS_SCHEMA,

	/** Permission to edit the external findings schema. */
	EDIT_EXTERNAL_FINDINGS_SCHEMA,

	/** Permission to edit global notification settings. */
	EDIT_GLOBAL_NOTIFICATION_SETTINGS,

	/** Permission to edit server options. */
	EDIT_SERVER_OPTIONS,

	/** Permission to edit global roles. */
	EDIT_GLOBAL_ROLES,

	/**
	 * Permission to edit roles. Note that a role edit affects all role
	 * assignments of that role.
	 */
	EDIT_ROLES,

	/** Permission to view the system status. */
	VIEW_SYSTEM_STATUS;
}
