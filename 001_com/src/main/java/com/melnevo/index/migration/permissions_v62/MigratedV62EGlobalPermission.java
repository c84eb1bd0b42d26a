package com.melnevo.index.migration.permissions_v62;

/**
 * A global permission.
 */
public enum MigratedV62EGlobalPermission {

	/**
	 * Permission to access global administrative services that are not under
	 * the other global permissions.
	 * */
	ACCESS_ADMINISTRATIVE_SERVICES,

	/**
	 * Permission to create and edit administrative dashboards.
	 * */
	ADMIN_DASHBOARDS,

	/** Permission to create backups. */
	BACKUP,

	/** Permission to create new projects. */
	CREATE_PROJECTS,

	/** Permission to create new users. */
	CREATE_USERS,

	/** Permission to create new groups. */
	CREATE_GROUPS,

	/** Permission to create new analysis profiles. */
	CREATE_ANALYSIS_PROFILES,

	/** Permission to create new metric threshold configurations. */
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS,

	/** Permission to create new external tool accounts. */
	CREATE_EXTERNAL_TOOL_ACCOUNTS,

	/** Permission to edit the schema of external metrics. */
	EDIT_EXTERNAL_METRICS_SCHEMA,

	/** Permission to edit the schema of external findings. */
	EDIT_EXTERNAL_FINDINGS_SCHEMA,

	/** Permission to edit the Settings for notifications. */
	EDIT_GLOBAL_NOTIFICATION_SETTINGS,

	/** Permission to edit Server Options. */
	EDIT_SERVER_OPTIONS,

	/** Permission to edit global role assignments */
	EDIT_GLOBAL_ROLES,

	/** Permission to edit roles */
	EDIT_ROLES,

	/** Permission to view the system status */
	VIEW_SYSTEM_STATUS;
}
