package com.melnevo.index.migration.permissions_v67;

import com.melnevo.index.migration.permissions_v62.MigratedV62RoleBase;

import java.util.Set;

/**
 * A global role, which consists of a number of global permissions. Can also be
 * used to assign global permissions such that none of the "real" global roles
 * need to be used.
 */
public class MigratedV67GlobalRole extends MigratedV62RoleBase<MigratedV67EGlobalPermission> {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param readableName
	 *            the readableName
	 * @param description
	 *            the description
	 * @param permissions
	 *            the permissions
	 * @param isMutable
	 *            whether the role has mutable permissions
	 */
	public MigratedV67GlobalRole(String readableName, String description, boolean isMutable,
			Set<MigratedV67EGlobalPermission> permissions) {
		// The v67 role reuses the v62 base class, so only the permission type differs from the
		// stored layout.
		super(readableName, description, isMutable, permissions);
	}
}
