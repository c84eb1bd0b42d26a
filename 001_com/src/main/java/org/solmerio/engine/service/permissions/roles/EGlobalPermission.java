package org.solmerio.engine.service.permissions.roles;

/** Permissions on the whole server. */
public enum EGlobalPermission {


	/**
	 * Permission to access administrative services. Mostly affects debug
	 * services.
	 */
	ACCESS_ADMINISTRATIVE_SERVICES("Access Administrative Services",
			"Allow access to administrative services. Mostly affects debug services."),

	/**
	 * Permission to view and edit all dashboards including administrative
	 * dashboards.
	 */
	ADMIN_DASHBOARDS("Admin Dashboards",
			"Allow viewing and editing all dashboards including admin dashboards."),

	/**
	 * Permission to backup global data like users, groups and permissions.
	 */
	BACKUP("Backup Global Data", "Allow backup of global data like users, groups and permissions."),

	/** Permission to create projects. */
	CREATE_PROJECTS("Create Projects",
			"Allow creation of new projects. "
					+ "The creator has the project administrator role for the project upon creation."),

	/** Permission to create users. */
	CREATE_USERS("Create Users",
			"Allow creation of users. " + "The creator has the owner role for the user upon creation."),

	/** Permission to create groups. */
	CREATE_GROUPS("Create Groups",
			"Allow creation of groups. " + "The creator has the owner role for the group upon creation."),

	/** Permission to create analysis profiles. */
	CREATE_ANALYSIS_PROFILES("Create Analysis Profiles",
			"Allow creation of analysis profiles. "
					+ "The creator has the owner role for the analysis profile upon creation."),

	/** Permission to create quality reports. */
	CREATE_QUALITY_REPORTS("Create Quality Reports",
			"Allow creation of quality reports. "
					+ "The creator has the owner role for the quality reports upon creation."),

	/** Permission to create metric threshold configurations. */
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS("Create Metric Threshold Configurations",
			"Allow creation of metric threshold configurations. "
					+ "The creator has the owner role for the metric threshold configuration upon creation."),

	/** Permission to create external tool accounts. */
	CREATE_EXTERNAL_TOOL_ACCOUNTS("Create External Credentials",
			"Allow creation of new external credentials for "
					+ "repository connectors, issue trackers etc.. "
					+ "The creator has the owner role for the account upon creation."),

	/** Permission to create support request like diagnostic data. */
	CREATE_SUPPORT_REQUEST("Create Support Request", "Allow creating and downloading a support request."),

	/** Permission to edit the external metrics schema. */
	EDIT_EXTERNAL_METRICS_SCHEMA("Edit External Metrics Schema", "Allow editing the external metrics schema."),

	/** Permission to edit the external findings schema. */
	EDIT_EXTERNAL_FINDINGS_SCHEMA("Edit External Findings Schema",
			"Allow editing external findings and finding groups."),

	/** Permission to edit global notification settings. */
	EDIT_GLOBAL_NOTIFICATION_SETTINGS("Edit Global Notification Settings",
			"Allow editing global notification settings."),

	/** Permission to edit server options. */
	EDIT_SERVER_OPTIONS("Edit Server Options",
			"Allow editing server options via the settings page of the admin perspective."),

	/** Permission to edit global roles. */
	EDIT_GLOBAL_ROLES("Assign Global Roles", "Allow assigning global roles to users or groups."),

	/**
	 * Permission to edit roles. Note that a role edit affects all role
	 * assignments of that role.
	 */
	EDIT_ROLES("Edit Roles", "Allow editing the permissions of global- and project roles. "
			+ "Note that a role edit affects all role assignments of that role."),

	/** Permission to view the system status. */
	VIEW_SYSTEM_STATUS("View System Status", "Allow viewing the system status via the system perspective.");

	/** The name shown to users. */
	public final String readableName;

	/** A longer description. */
	public final String description;

	/**
	 * readableName is the text of ForbiddenException messages from
	 * ServicePermissions.checkGlobalPermission. INSTANCE_ADMIN is built from EnumSet.allOf, so any
	 * constant added here is granted to instance admins automatically. PROJECT_CREATOR and
	 * USER_MANAGER list their permissions explicitly, so they gain nothing new. The CREATE_*
	 * constants are also referenced by EBasicPermissionScope as the permission to create objects
	 * of each scope, so removing or renaming one requires updating that enum too.
	 */
	private EGlobalPermission(String readableName, String description) {
		this.readableName = readableName;
		this.description = description;
	}
}
