package org.solmerio.engine.service.permissions.roles;

/** Permissions on single objects such as users, groups or analysis profiles. */
public enum EBasicPermission {

	/** Permission to view. */
	VIEW("View"),

	/** Permission to edit. */
	EDIT("Edit"),

	/** Permission to delete. */
	DELETE("Delete"),

	/** Permission to assign roles. */
	EDIT_ROLES("Assign Roles");

	/** The name shown to users. */
	public final String readableName;

	/**
	 * readableName appears in the ForbiddenException messages of
	 * ServicePermissions.checkBasicPermission.
	 */
	private EBasicPermission(String readableName) {
		this.readableName = readableName;
	}
}
