package com.melnevo.index.migration.permissions_v62;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Fixed project roles as they were defined before migration. Only PROJECT_ADMIN is built
 * immutable; the others use the varargs constructor and so are mutable.
 */
public class UnmigratedV62DefaultProjectRoles {

	/**
	 * Role schemas refuse any project role stored under this exact name, so the admin role cannot
	 * be replaced or shadowed.
	 */
	public static final String PROJECT_ADMIN_ROLE_NAME = "Project Administrator";

	/** All permissions and can do everything within a project. */
	public static final UnmigratedV62ProjectRole PROJECT_ADMIN = new UnmigratedV62ProjectRole(PROJECT_ADMIN_ROLE_NAME,
			"Project administrators have all available project permissions for a project. " + "This role is not editable.",
			false, CollectionUtils.asHashSet(UnmigratedV62EProjectPermission.values()));

	/** A developer can view the project and edit the blacklist. */
	public static final UnmigratedV62ProjectRole DEVELOPER = new UnmigratedV62ProjectRole("Developer",
			"Developers can just view the project.", UnmigratedV62EProjectPermission.VIEW,
			UnmigratedV62EProjectPermission.EDIT_BLACKLIST);

	/** A project lead can view the project and manage baselines and tasks. */
	public static final UnmigratedV62ProjectRole PROJECT_LEAD = new UnmigratedV62ProjectRole("Project Lead",
			"Project leads may view a project and additionally manage baselines and tasks.",
			UnmigratedV62EProjectPermission.VIEW, UnmigratedV62EProjectPermission.EDIT_BASELINES,
			UnmigratedV62EProjectPermission.EDIT_TASKS, UnmigratedV62EProjectPermission.EDIT_BLACKLIST);

	/** An architect can view the project and create and edit architectures for it. */
	public static final UnmigratedV62ProjectRole ARCHITECT = new UnmigratedV62ProjectRole("Architect",
			"Architects may view a project and create and edit architectures for it.", UnmigratedV62EProjectPermission.VIEW,
			UnmigratedV62EProjectPermission.EDIT_ARCHITECTURES, UnmigratedV62EProjectPermission.EDIT_BLACKLIST);

	/** Permissions for build uploads */
	public static final UnmigratedV62ProjectRole BUILD = new UnmigratedV62ProjectRole("Build",
			"Build permissions allow uploading external data and trigger information on commit hooks for a project.",
			UnmigratedV62EProjectPermission.EXTERNAL_UPLOADS, UnmigratedV62EProjectPermission.TRIGGER_COMMIT_HOOK);

	/** The predefined project roles that may be changed. */
	public static final UnmigratedV62ProjectRole[] CHANGEABLE_PROJECT_ROLES = { DEVELOPER, PROJECT_LEAD, ARCHITECT, BUILD };

}
