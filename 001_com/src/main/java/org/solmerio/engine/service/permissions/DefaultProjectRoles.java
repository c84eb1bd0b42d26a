package org.solmerio.engine.service.permissions;

import java.util.EnumSet;

import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.ProjectRole;

/** The project roles every server starts with. */
public class DefaultProjectRoles {

	/** Name of the project administrator role. */
	public static final String PROJECT_ADMIN_ROLE_NAME = "Project Administrator";

	/** Has all project permissions; cannot be changed. */
	public static final ProjectRole PROJECT_ADMIN = new ProjectRole(PROJECT_ADMIN_ROLE_NAME,
			"Project administrators have all available project permissions for a project. This role is not editable.",
			false, EnumSet.allOf(EProjectPermission.class));

	/** May view the project and exclude findings. */
	public static final ProjectRole DEVELOPER = new ProjectRole("Developer", "Developers can just view the project.",
			EProjectPermission.VIEW, EProjectPermission.EXCLUDE_RED_FINDINGS, EProjectPermission.EXCLUDE_YELLOW_FINDINGS);

	/** May view the project, manage baselines and tasks and exclude findings. */
	public static final ProjectRole PROJECT_LEAD = new ProjectRole("Project Lead",
			"Project leads may view a project and additionally manage baselines and tasks.", EProjectPermission.VIEW,
			EProjectPermission.EDIT_BASELINES, EProjectPermission.EDIT_TASKS, EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS);

	/** May view the project and edit its architectures. */
	public static final ProjectRole ARCHITECT = new ProjectRole("Architect",
			"Architects may view a project and create and edit architectures for it.", EProjectPermission.VIEW,
			EProjectPermission.EDIT_ARCHITECTURES, EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS);

	/** May upload external data and trigger commit hooks. */
	public static final ProjectRole BUILD = new ProjectRole("Build",
			"Build permissions allow uploading external data and trigger information on commit hooks for a project.",
			EProjectPermission.EXTERNAL_UPLOADS, EProjectPermission.TRIGGER_COMMIT_HOOK);

	/** All default project roles. */
	public static final ProjectRole[] ALL_PROJECT_ROLES = { PROJECT_ADMIN, DEVELOPER, PROJECT_LEAD, ARCHITECT, BUILD };

	/** Returns the default role with the given name or {@code null}. */
	public static ProjectRole getRole(String readableName) {
		// Names are distinct across ALL_PROJECT_ROLES, so the first match is the only match, and
		// the comparison is case-sensitive.
		for (ProjectRole role : ALL_PROJECT_ROLES) {
			if (role.getReadableName().equals(readableName)) {
				return role;
			}
		}
		// Null lets PermissionIndex.getProjectRole report the name as unknown, and
		// ServicePermissions then grants nothing for it.
		return null;
	}
}
