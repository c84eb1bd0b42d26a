package com.melnevo.index.migration.permissions_v69;

import java.util.Set;

/**
 * Interface common to all roles.
 * 
 * @param <T>
 *            basic type (global permission or basic permission) of the role
 */
public interface MigrateVersion69IRole<T> {

	/**
	 * Returns the human readable name.
	 */
	String getReadableName();

	/**
	 * Optional description.
	 */
	String getDescription();

	/**
	 * Returns the permissions assigned to this role.
	 */
	Set<T> getPermissions();

	/**
	 * Returns whether the role has mutable permissions.
	 */
	boolean isMutable();
}
