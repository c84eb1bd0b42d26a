package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

/**
 * A global role is a collection of permissions.
 */
public class MigratedV62GlobalRole extends MigratedV62RoleBase<MigratedV62EGlobalPermission> {

	/** SVUID */
	private static final long serialVersionUID = 1L;

	/** See {@link MigratedV62RoleBase#MigratedV62RoleBase(String, String, Set)} */
	public MigratedV62GlobalRole(String readableName, String description, Set<MigratedV62EGlobalPermission> permissions) {
		// Creates a mutable role; the given set is kept as passed.
		super(readableName, description, permissions);
	}

	/** See {@link MigratedV62RoleBase#MigratedV62RoleBase(String, String, Object[])} */
	public MigratedV62GlobalRole(String readableName, String description, MigratedV62EGlobalPermission... permissions) {
		// Creates a mutable role; the array is turned into a new HashSet.
		super(readableName, description, permissions);
	}

	/** See {@link MigratedV62RoleBase#MigratedV62RoleBase(String, String, boolean, Set)} */
	public MigratedV62GlobalRole(String readableName, String description, boolean isMutable,
								 Set<MigratedV62EGlobalPermission> permissions) {
		// The only global role constructor that can make an immutable role, as the instance admin
		// default does.
		super(readableName, description, isMutable, permissions);
	}
}
