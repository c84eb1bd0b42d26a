/*
 * Defines the fixed set of global permissions that a UnmigratedV62GlobalRole can hold, each
 * constant pairing a display name with a description exposed as public final fields. A role stores
 * a set of these constants, and the role schema rejects any role whose set is null or empty, so
 * every global role it accepts names at least one of them.
 */
package com.melnevo.index.migration.permissions_v62;

/** The permissions for global roles. */
public enum UnmigratedV62EGlobalPermission {

	ACCESS_ADMINISTRATIVE_SERVICES("Access Administrative Services",
			"Allow access to administrative services. Mostly affects debug services."),

	ADMIN_DASHBOARDS("Admin Dashboards", "Allow viewing and editing all dashboards including admin dashboards."),

	BACKUP("Backup Global Data", "Allow backup of global data like users, groups and permissions."),

	CREATE_PROJECTS("Create Projects",
			"Allow creation of new projects. The creator has the project administrator role for the project upon creation."),

	CREATE_USERS("Create Users", "Allow creation of users. The creator has the owner role for the user upon creation."),

	CREATE_GROUPS("Create Groups",
			"Allow creation of groups. The creator has the owner role for the group upon creation."),

	CREATE_ANALYSIS_PROFILES("Create Analysis Profiles",
			"Allow creation of analysis profiles. The creator has the owner role for the analysis profile upon creation."),

	CREATE_METRIC_THRESHOLD_CONFIGURATIONS("Create Metric Threshold Configurations",
			"Allow creation of metric threshold configurations. The creator has the owner role for the metric threshold configuration upon creation."),

	CREATE_EXTERNAL_TOOL_ACCOUNTS("Create External Credentials",
			"Allow creation of new external credentials for repository connectors, issue trackers etc.. The creator has the owner role for the account upon creation."),

	EDIT_EXTERNAL_METRICS_SCHEMA("Edit External Metrics Schema", "Allow editing the external metrics schema."),

	EDIT_EXTERNAL_FINDINGS_SCHEMA("Edit External Findings Schema", "Allow editing external findings and finding groups."),

	EDIT_GLOBAL_NOTIFICATION_SETTINGS("Edit Global Notification Settings",
			"Allow editing global notification settings."),

	EDIT_SERVER_OPTIONS("Edit Server Options", "Allow editing server options via the settings page of the admin perspective."),

	/**
	 * The constant name and its readable name differ here ("Assign Global Roles"), so code should
	 * match on the constant and only show readableName; the same holds for
	 * CREATE_EXTERNAL_TOOL_ACCOUNTS, shown as "Create External Credentials".
	 */
	EDIT_GLOBAL_ROLES("Assign Global Roles", "Allow assigning global roles to users or groups."),

	EDIT_ROLES("Edit Roles",
			"Allow editing the permissions of global- and project roles. Note that a role edit affects all role assignments of "
					+ "that role."),

	/**
	 * Roles holding these constants are Serializable, and Java serializes enum constants by name,
	 * so renaming or removing a constant breaks reading roles written earlier, while editing a
	 * readable name or description does not.
	 */
	VIEW_SYSTEM_STATUS("View System Status", "Allow viewing the system status via the system perspective.");

	/** The name */
	public final String readableName;

	/** The description */
	public final String description;

	/**
	 * Constructor
	 *
	 * @param readableName
	 *            The name (a symbolic name that can be used in the UI)
	 * @param description
	 *            The description
	 */
	private UnmigratedV62EGlobalPermission(String readableName, String description) {
		// Both values come straight from the constant's declaration and stay fixed for the life of
		// the program.
		this.readableName = readableName;
		this.description = description;
	}
}
