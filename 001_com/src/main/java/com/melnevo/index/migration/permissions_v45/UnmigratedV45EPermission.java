package com.melnevo.index.migration.permissions_v45;

/** A permission for an action in Melnevo. */
public enum UnmigratedV45EPermission {
	/** Permission for viewing projects. */
	VIEW(true),

	/** Permission for creating and deleting baselines. */
	BASELINE(true),

	/** Permission for editing tasks. */
	EDIT_TASKS(true),

	/** Permission for uploading external analysis. */
	UPLOAD(true),

	/** Permission for administrative access. */
	ADMIN(false),

	/** Permission for viewing the system status report. */
	VIEW_SYSTEM_STATUS(false),

	/** Permission for configuring projects. */
	CONFIGURE_PROJECTS(false),

	/** Permission for triggering commit hooks. */
	COMMIT_HOOK(false);

	/** Flag indicating if the permission is project-specific. */
	private final boolean projectSpecific;

	/** Constructor */
	private UnmigratedV45EPermission(boolean projectSpecific) {
		// Marks whether the permission applies per project; of the listed permissions, only VIEW,
		// BASELINE, EDIT_TASKS and UPLOAD are project-specific.
		this.projectSpecific = projectSpecific;
	}
}
