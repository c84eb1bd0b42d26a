package com.melnevo.index.migration.permissions_v62;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;

/** Basic roles with fixed sets of basic permissions. */
public enum UnmigratedV62EBasicRole implements UnmigratedV62IRole<EBasicPermission> {

	/**
	 * Each constant's permission set is built once and shared by every caller of getPermissions.
	 */
	VIEWER("Viewer", EnumSet.of(EBasicPermission.VIEW)),

	EDITOR("Editor", EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),

	/**
	 * allOf means any permission later added to EBasicPermission is granted to owners
	 * automatically.
	 */
	OWNER("Owner",
			EnumSet.allOf(EBasicPermission.class));

	/** readableName */
	private final String readableName;

	/** The permissions */
	private final EnumSet<EBasicPermission> permissions;

	/** Constructor */
	private UnmigratedV62EBasicRole(String readableName, EnumSet<EBasicPermission> permissions) {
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
	public String getDescription() {
		// Always null, so passing one of these roles to the role schema's validation is rejected
		// for a missing description.
		return null;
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

	/** {@inheritDoc} */
	@Override
	public boolean isMutable() {
		// these roles are needed in the application logic and may not be changed
		return false;
	}
}
