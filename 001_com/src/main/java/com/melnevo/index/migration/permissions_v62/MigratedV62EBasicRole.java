package com.melnevo.index.migration.permissions_v62;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;

/**
 * The basic roles.
 */
public enum MigratedV62EBasicRole implements MigratedV62IRole<EBasicPermission> {

	/** Viewer */
	VIEWER("Viewer",
			EnumSet.of(EBasicPermission.VIEW)),

	/** Editor */
	EDITOR("Editor",
			EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),

	/** Owner */
	OWNER("Owner",
			EnumSet.allOf(EBasicPermission.class));

	/** User-readable name of this role */
	private final String readableName;

	/** The permissions that are held by this type. */
	private final EnumSet<EBasicPermission> permissions;

	/** Constructor. */
	private MigratedV62EBasicRole(String readableName, EnumSet<EBasicPermission> permissions) {
		// The EnumSet passed in is stored and returned directly, so callers share one set per
		// constant.
		this.readableName = readableName;
		this.permissions = permissions;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public Set<EBasicPermission> getPermissions() {
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return readableName;
	}

	/**
	 * Basic roles are enum constants and are never mutable, unlike roles derived from
	 * MigratedV62RoleBase.
	 */
	@Override
	public boolean isMutable() {
		return false;
	}
}
