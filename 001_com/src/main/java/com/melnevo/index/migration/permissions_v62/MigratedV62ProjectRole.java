package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

/**
 * A project role is a collection of permissions.
 */
public class MigratedV62ProjectRole extends MigratedV62RoleBase<MigratedV62EProjectPermission> {

	/** SVUID. */
	private static final long serialVersionUID = 1L;

	/** See {@link MigratedV62RoleBase#MigratedV62RoleBase(String, String, Set)} */
	public MigratedV62ProjectRole(String readableName, String description, Set<MigratedV62EProjectPermission> permissions) {
		// Creates a mutable role; the given set is kept as passed.
		super(readableName, description, permissions);
	}

	/** See {@link MigratedV62RoleBase#MigratedV62RoleBase(String, String, boolean, Set)} */
	public MigratedV62ProjectRole(String readableName, String description, boolean isMutable,
								  Set<MigratedV62EProjectPermission> permissions) {
		// The only project role constructor that can make an immutable role, as the project admin
		// default does.
		super(readableName, description, isMutable, permissions);
	}

	/** See {@link MigratedV62RoleBase#MigratedV62RoleBase(String, String, Object[])} */
	public MigratedV62ProjectRole(String readableName, String description, MigratedV62EProjectPermission... permissions) {
		// Creates a mutable role from varargs; duplicates in the array collapse in the HashSet.
		super(readableName, description, permissions);
	}
}
