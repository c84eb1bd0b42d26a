package org.solmerio.engine.service.permissions.roles;

import java.util.Set;

/** A role that grants permissions on the whole server. */
public class GlobalRole extends RoleBase<EGlobalPermission> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GlobalRole(String readableName, String description, boolean isMutable, Set<EGlobalPermission> permissions) {
		// RoleBase copies the given set, so later changes to it do not reach this role.
		super(readableName, description, isMutable, permissions);
	}

	/** Constructor for a mutable role. */
	public GlobalRole(String readableName, String description, EGlobalPermission... permissions) {
		// Varargs form: the role is always mutable, and duplicate permissions collapse into one.
		super(readableName, description, permissions);
	}
}
