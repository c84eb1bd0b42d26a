package org.solmerio.engine.service.permissions.roles;

/** Permissions on a project. */
public enum EProjectPermission {


	/** See a view of a project. */
	VIEW("View Project", "View the project in project-specific perspectives."),

	/** Edit the configuration of a project. */
	EDIT("Edit Project", "Edit the project configuration and pause/start the project analysis."),

	/** Delete the project. */
	DELETE("Delete Project", "Delete the project."),

	/** Edit baselines of a project. */
	EDIT_BASELINES("Edit Baselines", "Create, edit and delete baselines for the project."),

	/**
	 * Edit tasks of a project.
	 */
	EDIT_TASKS("Edit Tasks", "Create, edit and delete tasks for the project."),

	/**
	 * Exclude and include red findings of a project.
	 */
	EXCLUDE_RED_FINDINGS("Edit Exclusion for Red Findings",
			"Exclude and include red findings."),

	/**
	 * Exclude and include yellow findings of a project.
	 */
	EXCLUDE_YELLOW_FINDINGS("Edit Exclusion for Yellow Findings",
			"Exclude and include yellow findings."),

	/** Create, edit and delete architectures. */
	EDIT_ARCHITECTURES("Edit Architectures", "Create, edit and delete architectures for the project."),

	/**
	 * Edit issue metrics.
	 */
	EDIT_ISSUE_METRICS("Edit Issue Metrics", "Edit issue metrics of the project."),

	/** Perform external uploads. */
	EXTERNAL_UPLOADS("Perform External Uploads", "Perform external uploads to the project."),

	/** Trigger a commit hook. */
	TRIGGER_COMMIT_HOOK("Trigger Commit Hook", "Trigger scheduling a repository update trigger on a commit hook "
			+ "for a repository of the project."),

	/** Backup the project. */
	BACKUP_DATA("Backup Project Data", "Create backups of project data."),

	/** Edit roles within a project. */
	EDIT_ROLES("Assign Roles", "Edit role assignments of the project to grant a set of permissions to other users or "
			+ "group members within the project."),

	/** Permission to edit project options */
	EDIT_PROJECT_OPTION("Edit Project Options", "Edit project options."),

	/** Permission to view data of all users in the project */
	VIEW_ALL_USER_DATA("View All User Data",
			"View data from other users in the project in case the data privacy option is enabled.");

	/** The name shown to users. */
	public final String readableName;

	/** A longer description. */
	public final String description;

	/**
	 * Constants keep their declaration order in values() and ordinal(), so reordering them changes
	 * both for any code that relies on either. Each constant carries a fixed label and a longer
	 * explanation, exposed as public final fields rather than getters.
	 */
	private EProjectPermission(String readableName, String description) {
		this.readableName = readableName;
		this.description = description;
	}
}
