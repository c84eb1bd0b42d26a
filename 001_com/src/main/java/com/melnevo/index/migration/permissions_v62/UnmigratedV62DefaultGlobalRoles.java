package com.melnevo.index.migration.permissions_v62;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Lists the roles which are configured as defaults in the server instance.
 */
public class UnmigratedV62DefaultGlobalRoles {

	/**
	 * The instance administrator has all global permissions.
	 */
	public static final String INSTANCE_ADMIN_ROLE_NAME = "Instance Admin";
	/**
	 * The migration compares stored roles against this constant with equals to skip the instance
	 * admin.
	 */
	public static final UnmigratedV62GlobalRole INSTANCE_ADMIN = new UnmigratedV62GlobalRole(INSTANCE_ADMIN_ROLE_NAME,
			"The instance admin has all global permissions.", false,
			CollectionUtils.asHashSet(UnmigratedV62EGlobalPermission.values()));

	/** The project creator may create new projects. */
	public static final UnmigratedV62GlobalRole PROJECT_CREATOR = new UnmigratedV62GlobalRole("Project Creator",
			"The project creator role allows creating new projects, analysis profiles and metric threshold " +
					"configurations.",
			UnmigratedV62EGlobalPermission.CREATE_PROJECTS, UnmigratedV62EGlobalPermission.CREATE_ANALYSIS_PROFILES,
			UnmigratedV62EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS);

	/** The user manager may create users and groups. */
	public static final UnmigratedV62GlobalRole USER_MANAGER = new UnmigratedV62GlobalRole("User Manager",
			"The user manager allows creating users and groups.",
			UnmigratedV62EGlobalPermission.CREATE_USERS, UnmigratedV62EGlobalPermission.CREATE_GROUPS);

	/** The default global roles that can be changed. */
	public static final UnmigratedV62GlobalRole[] CHANGEABLE_GLOBAL_ROLES = { PROJECT_CREATOR, USER_MANAGER };

}
