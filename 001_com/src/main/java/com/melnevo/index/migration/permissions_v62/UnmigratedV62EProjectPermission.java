/*
 * Defines the project permissions a UnmigratedV62ProjectRole can hold, each with a display name
 * and description in public final fields. The default project roles pick explicit subsets
 * (Developer, for example, gets VIEW and EDIT_BLACKLIST), while the project administrator role is
 * built from values() and so grants every constant here.
 */
package com.melnevo.index.migration.permissions_v62;

/** The permissions for project roles. */
public enum UnmigratedV62EProjectPermission {

	VIEW("View Project", "View the project in project-specific perspectives."),

	EDIT("Edit Project",
			"Edit the project configuration and pause/start the project analysis."),

	DELETE("Delete Project", "Delete the project."),

	EDIT_BASELINES("Edit Baselines", "Create, edit and delete baselines for the project."),

	EDIT_TASKS("Edit Tasks", "Create, edit and delete tasks for the project."),

	EDIT_BLACKLIST("Edit Blacklist", "Blacklist and un-blacklist findings."),

	EDIT_ARCHITECTURES("Edit Architectures", "Create, edit and delete architectures for the project."),

	EDIT_ISSUE_METRICS("Edit Issue Metrics", "Edit issue metrics of the project."),

	EXTERNAL_UPLOADS("Perform External Uploads", "Perform external uploads to the project."),

	TRIGGER_COMMIT_HOOK("Trigger Commit Hook",
			"Trigger scheduling a repository update trigger on a commit hook for a repository of the project."),

	BACKUP_DATA("Backup Project Data", "Create backups of project data."),

	/**
	 * The readable name "Assign Roles" differs from the constant name, so code should match on the
	 * constant rather than the display text.
	 */
	EDIT_ROLES("Assign Roles",
			"Edit role assignments of the project to grant a set of permissions to other users or group members within the "
					+ "project."),

	EDIT_PROJECT_OPTION("Edit Project Options", "Edit project options."),

	/**
	 * A constant added after this one goes to the project administrator role at once, but to none
	 * of the changeable default roles unless it is listed there.
	 */
	VIEW_ALL_USER_DATA("View All User Data",
			"View data from other users in the project in case the data privacy option is enabled.");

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
	private UnmigratedV62EProjectPermission(String readableName, String description) {
		this.readableName = readableName;
		this.description = description;
	}
}
