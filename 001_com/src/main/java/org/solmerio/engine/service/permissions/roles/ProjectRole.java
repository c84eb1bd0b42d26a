package org.solmerio.engine.service.permissions.roles;

import java.util.Set;

/** A role that grants permissions on projects. */
public class ProjectRole extends RoleBase<EProjectPermission> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ProjectRole(String readableName, String description, boolean isMutable,
			Set<EProjectPermission> permissions) {
		// RoleBase copies the given set, so later changes to it do not reach this role.
		super(readableName, description, isMutable, permissions);
	}

	/** Constructor for a mutable role. */
	public ProjectRole(String readableName, String description, EProjectPermission... permissions) {
		// Varargs form: the role is always mutable, and duplicate permissions collapse into one.
		super(readableName, description, permissions);
	}
}
