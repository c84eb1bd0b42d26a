package com.melnevo.index.migration.permissions_v62;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Lists the roles which are configured as defaults in the server instance.
 */
public class MigratedV62DefaultGlobalRoles {

	/**
	 * The instance administrator has all global permissions.
	 */
	public static final String INSTANCE_ADMIN_ROLE_NAME = "Instance Admin";
	/**
	 * The instance admin is immutable and holds every constant of the enum, so any permission
	 * later added to the enum is included automatically.
	 */
	public static final MigratedV62GlobalRole INSTANCE_ADMIN = new MigratedV62GlobalRole(INSTANCE_ADMIN_ROLE_NAME,
			"The instance admin has all global permissions.", false,
			CollectionUtils.asHashSet(MigratedV62EGlobalPermission.values()));

	/** The project creator may create new projects. */
	public static final MigratedV62GlobalRole PROJECT_CREATOR = new MigratedV62GlobalRole("Project Creator",
			"The project creator role allows creating new projects, analysis profiles and metric threshold " +
					"configurations.",
			MigratedV62EGlobalPermission.CREATE_PROJECTS, MigratedV62EGlobalPermission.CREATE_ANALYSIS_PROFILES,
			MigratedV62EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS);

	/** The user manager may create users and groups. */
	public static final MigratedV62GlobalRole USER_MANAGER = new MigratedV62GlobalRole("User Manager",
			"The user manager allows creating users and groups.",
			MigratedV62EGlobalPermission.CREATE_USERS, MigratedV62EGlobalPermission.CREATE_GROUPS);

	/** The default global roles that can be changed. */
	public static final MigratedV62GlobalRole[] CHANGEABLE_GLOBAL_ROLES = { PROJECT_CREATOR, USER_MANAGER };

}
