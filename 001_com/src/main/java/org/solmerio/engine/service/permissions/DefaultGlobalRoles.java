package org.solmerio.engine.service.permissions;

import java.util.EnumSet;

import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;

/** The global roles every server starts with. */
public class DefaultGlobalRoles {

	/** Name of the instance administrator role. */
	public static final String INSTANCE_ADMIN_ROLE_NAME = "Instance Admin";

	/** Has all global permissions; cannot be changed. */
	public static final GlobalRole INSTANCE_ADMIN = new GlobalRole(INSTANCE_ADMIN_ROLE_NAME,
			"The instance admin has all global permissions.", false, EnumSet.allOf(EGlobalPermission.class));

	/** May create projects, analysis profiles, threshold configurations and quality reports. */
	public static final GlobalRole PROJECT_CREATOR = new GlobalRole("Project Creator",
			"The project creator role allows creating new projects, analysis profiles, metric threshold "
					+ "configurations and quality reports.",
			EGlobalPermission.CREATE_PROJECTS, EGlobalPermission.CREATE_ANALYSIS_PROFILES,
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS, EGlobalPermission.CREATE_QUALITY_REPORTS);

	/** May create users and groups. */
	public static final GlobalRole USER_MANAGER = new GlobalRole("User Manager",
			"The user manager allows creating users and groups.", EGlobalPermission.CREATE_USERS,
			EGlobalPermission.CREATE_GROUPS);

	/** All default global roles. */
	public static final GlobalRole[] ALL_GLOBAL_ROLES = { INSTANCE_ADMIN, PROJECT_CREATOR, USER_MANAGER };

	/** Returns the default role with the given name or {@code null}. */
	public static GlobalRole getRole(String readableName) {
		// This is a linear scan over the three defaults, and names compare case-sensitively, so
		// "instance admin" matches nothing.
		for (GlobalRole role : ALL_GLOBAL_ROLES) {
			if (role.getReadableName().equals(readableName)) {
				return role;
			}
		}
		// Null tells PermissionIndex.getGlobalRole that the name is neither stored nor a default.
		return null;
	}
}
