package org.solmerio.engine.service.permissions.roles;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** The fixed roles on single objects such as users, groups or analysis profiles. */
public enum EBasicRole implements IRole<EBasicPermission> {

	/** May view the object. */
	VIEWER("Viewer", EnumSet.of(EBasicPermission.VIEW)),

	/** May view and edit the object. */
	EDITOR("Editor", EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),

	/** Has all permissions on the object. */
	OWNER("Owner", EnumSet.allOf(EBasicPermission.class));

	/** The name shown to users. */
	private final String readableName;

	/** The permissions of the role. */
	private final Set<EBasicPermission> permissions;

	private EBasicRole(String readableName, Set<EBasicPermission> permissions) {
		this.readableName = readableName;
		// The set is wrapped so that callers of getPermissions cannot alter a role's permissions,
		// which every user shares.
		this.permissions = Collections.unmodifiableSet(permissions);
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	@Override
	public String getDescription() {
		// Basic roles carry no description.
		return null;
	}

	@Override
	public Set<EBasicPermission> getPermissions() {
		return permissions;
	}

	@Override
	public boolean isMutable() {
		// These roles are fixed; only global and project roles can be stored with changed
		// permissions.
		return false;
	}

	/** Returns the role with the given readable name or {@code null}. */
	public static EBasicRole fromReadableName(String readableName) {
		for (EBasicRole role : values()) {
			// Stored assignments hold this readable name, so renaming "Viewer", "Editor" or
			// "Owner" orphans existing assignments; the match is case-sensitive.
			if (role.readableName.equals(readableName)) {
				return role;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// String concatenation therefore yields "Owner" rather than "OWNER".
		return readableName;
	}
}
