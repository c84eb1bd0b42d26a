package com.melnevo.index.migration.permissions_v62;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Lists the roles which are configured as defaults in the server instance.
 */
public class MigratedV62DefaultProjectRoles {

	/** The project administrator has all project permissions. */
	public static final String PROJECT_ADMIN_ROLE_NAME = "Project Administrator";
	/**
	 * The project admin is immutable and holds every project permission; values() is read at class
	 * init, so the set covers the enum as defined.
	 */
	public static final MigratedV62ProjectRole PROJECT_ADMIN = new MigratedV62ProjectRole(PROJECT_ADMIN_ROLE_NAME,
			"Project administrators have all available project permissions for a project. " +
					"This role is not editable.", false,
			CollectionUtils.asHashSet(MigratedV62EProjectPermission.values()));

	/** The developer may view the project and exclude red and yellow findings. */
	public static final MigratedV62ProjectRole DEVELOPER = new MigratedV62ProjectRole("Developer",
			"Developers can just view the project.",
			MigratedV62EProjectPermission.VIEW,
			MigratedV62EProjectPermission.EXCLUDE_RED_FINDINGS,
			MigratedV62EProjectPermission.EXCLUDE_YELLOW_FINDINGS);

	/** The project lead may view the project, manage baselines and tasks and exclude findings. */
	public static final MigratedV62ProjectRole PROJECT_LEAD = new MigratedV62ProjectRole("Project Lead",
			"Project leads may view a project and additionally manage baselines and tasks.",
			MigratedV62EProjectPermission.VIEW, MigratedV62EProjectPermission.EDIT_BASELINES,
			MigratedV62EProjectPermission.EDIT_TASKS,
			MigratedV62EProjectPermission.EXCLUDE_RED_FINDINGS,
			MigratedV62EProjectPermission.EXCLUDE_YELLOW_FINDINGS);

	/** The architect may view the project and adapt architectures. */
	public static final MigratedV62ProjectRole ARCHITECT = new MigratedV62ProjectRole("Architect",
			"Architects may view a project and create and edit architectures for it.",
			MigratedV62EProjectPermission.VIEW, MigratedV62EProjectPermission.EDIT_ARCHITECTURES,
			MigratedV62EProjectPermission.EXCLUDE_RED_FINDINGS,
			MigratedV62EProjectPermission.EXCLUDE_YELLOW_FINDINGS);

	/** The build user may perform external uploads and trigger commit hooks. */
	public static final MigratedV62ProjectRole BUILD = new MigratedV62ProjectRole("Build",
			"Build permissions allow uploading external data and trigger information on commit hooks for a project.",
			MigratedV62EProjectPermission.EXTERNAL_UPLOADS,
			MigratedV62EProjectPermission.TRIGGER_COMMIT_HOOK);

	/** The default project roles that can be changed. */
	public static final MigratedV62ProjectRole[] CHANGEABLE_PROJECT_ROLES = { DEVELOPER, PROJECT_LEAD, ARCHITECT,
			BUILD };

}
