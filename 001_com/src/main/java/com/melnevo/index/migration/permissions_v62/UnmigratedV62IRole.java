package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

/**
 * This is a role: a role is a set of permissions.
 *
 * @param <T>
 *            The type of permissions required within the role.
 */
public interface UnmigratedV62IRole<T> {

	/** @return the human readable name of the role */
	public String getReadableName();

	/** @return A textual description of the role. */
	public String getDescription();

	/**
	 * @return the permissions of the role.
	 */
	public Set<T> getPermissions();

	/**
	 * Whether this role may be edited or not.
	 * 
	 * @return false if this role may never be edited as it is an implementation detail.
	 */
	public boolean isMutable();
}
