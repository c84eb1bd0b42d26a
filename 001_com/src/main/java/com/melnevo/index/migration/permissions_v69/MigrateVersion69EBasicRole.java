package com.melnevo.index.migration.permissions_v69;

import java.util.EnumSet;
import java.util.Set;

/** Enumeration of basic roles. */
public enum MigrateVersion69EBasicRole implements MigrateVersion69IRole<MigrateVersion69EBasicPermission> {

	/** Viewer role (VIEW permission). */
	VIEWER("Viewer", EnumSet.of(MigrateVersion69EBasicPermission.VIEW)),

	/** Editor role (VIEW and EDIT permission). */
	EDITOR("Editor", EnumSet.of(MigrateVersion69EBasicPermission.VIEW, MigrateVersion69EBasicPermission.EDIT)),

	/** Owner role (all permissions). */
	OWNER("Owner", EnumSet.allOf(MigrateVersion69EBasicPermission.class));

	/** The human readable name */
	private final String readableName;

	/** The permissions assigned to this role */
	private final EnumSet<MigrateVersion69EBasicPermission> permissions;

	/**
	 * Constructs the permission
	 * 
	 * @param readableName
	 *            the human readable name
	 * @param permissions
	 *            the permissions
	 */
	private MigrateVersion69EBasicRole(String readableName,
			EnumSet<MigrateVersion69EBasicPermission> permissions) {
		// Roles are fixed per constant: Viewer has VIEW, Editor has VIEW and EDIT, Owner has all
		// four basic permissions.
		this.readableName = readableName;
		// The EnumSet is stored and returned as is, so a caller changing it changes the role for
		// the whole JVM.
		this.permissions = permissions;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		// Basic roles have no description; callers must handle null.
		return null;
	}

	/**
	 * Returns the permissions assigned to this role.
	 */
	@Override
	public Set<MigrateVersion69EBasicPermission> getPermissions() {
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMutable() {
		// Basic roles are never mutable, unlike roles built through the role base class.
		return false;
	}
}
