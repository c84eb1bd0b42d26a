package com.melnevo.index.migration.permissions_v69;

/** Enumeration of basic permissions. */
public enum MigrateVersion69EBasicPermission {

	/** Permission to view. */
	VIEW("View"),

	/** Permission to edit. */
	EDIT("Edit"),

	/** Permission to delete. */
	DELETE("Delete"),

	/** Permission to assign roles. */
	EDIT_ROLES("Assign Roles");

	/** The human readable name */
	public final String readableName;

	/**
	 * Constructs the permission
	 * 
	 * @param readableName
	 *            the human readable name
	 */
	private MigrateVersion69EBasicPermission(String readableName) {
		// The readable name is shown to users, while the constant name is what gets serialized.
		this.readableName = readableName;
	}
}
