package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

/**
 * A role is a grouping of permissions.
 */
public interface MigratedV62IRole<T> {

	/**
	 * @return a unique, user readable name for the role.
	 */
	String getReadableName();

	/** Returns the permissions that are included in this role. */
	Set<T> getPermissions();

	/** Returns whether the role is mutable. */
	boolean isMutable();
}
