package com.melnevo.index.migration.permissions_v45;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Available roles and their permissions.
 */
public enum UnmigratedV45ERole {

	/** The default developer role. */
	DEVELOPER("Developer", "Developers may view a project.", UnmigratedV45EPermission.VIEW),

	/** Project lead role. */
	PROJECT_LEAD("Project Lead", "Project leads may view a project, create baselines and manage tasks.",
			UnmigratedV45EPermission.VIEW, UnmigratedV45EPermission.BASELINE,
			UnmigratedV45EPermission.EDIT_TASKS),

	/** Build role to be used for automatic processes. */
	BUILD("Build",
			"Build permissions allow to upload external analysis data and trigger information on commit hooks, but no other actions.",
			UnmigratedV45EPermission.UPLOAD, UnmigratedV45EPermission.COMMIT_HOOK),

	/** Project admin role with additional permissions for project configuration. */
	PROJECT_ADMIN("Project Administrator",
			"Project administrators have the permissions of project leads and may additionally configure projects and view the system status.",
			UnmigratedV45EPermission.VIEW, UnmigratedV45EPermission.BASELINE,
			UnmigratedV45EPermission.EDIT_TASKS, UnmigratedV45EPermission.CONFIGURE_PROJECTS,
			UnmigratedV45EPermission.VIEW_SYSTEM_STATUS),

	/** The admin role with all permissions. */
	ADMIN("Administrator", "Administrators may access any project and change global system settings.",
			UnmigratedV45EPermission.values());

	/** The readable name of this role. */
	private final String name;

	/** The description of this role. */
	private final String description;

	/** The permission granted with this role. */
	private final UnmigratedV45EPermission[] permissions;

	/**
	 * Constructor.
	 *
	 * @param name
	 *            the readable name of this role
	 * @param description
	 *            a short description of this role explaining its permissions
	 * @param permissions
	 *            the permissions granted with this role
	 */
	private UnmigratedV45ERole(String name, String description, UnmigratedV45EPermission... permissions) {
		// Role names and descriptions are read from stored data but are not used by the migration.
		this.name = name;
		this.description = description;
		this.permissions = permissions;
	}

	/**
	 * Returns the permission for the given role.
	 */
	public UnmigratedV45EPermission[] getPermissions() {
		// A copy is returned so callers cannot change the role's shared permission array.
		return CollectionUtils.copyArray(permissions);
	}

}
