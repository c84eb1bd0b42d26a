package com.melnevo.index.migration.permissions_v69;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for serializable roles.
 *
 * @param <T>
 *            basic type (global permission or basic permission) of the role
 */
public class MigrateVersion69RoleBase<T> implements MigrateVersion69IRole<T>, Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** The human readable name */
	private final String readableName;

	/** The description */
	private final String description;

	/** The permissions assigned to this role */
	private final Set<T> permissions;

	/** True if the permissions are mutable, false otherwise. */
	private final boolean isMutable;

	/**
	 * Constructs the role
	 *
	 * @param readableName
	 *            the human readable name
	 * @param description
	 *            the description
	 * @param permissions
	 *            the permissions
	 */
	protected MigrateVersion69RoleBase(String readableName, String description, Set<T> permissions) {
		// Roles built without an explicit flag are mutable.
		this(readableName, description, true, permissions);
	}

	/**
	 * Constructs the role with a set of permissions that is either mutable or
	 * not.
	 * 
	 * @param readableName
	 *            the human readable name
	 * @param description
	 *            the description
	 * @param isMutable
	 *            whether the permission set is mutable
	 * @param permissions
	 *            the permissions
	 */
	protected MigrateVersion69RoleBase(String readableName, String description, boolean isMutable,
			Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// The set is stored without copying, so callers and getPermissions share it and changes to
		// it are visible everywhere.
		this.permissions = permissions;
		this.isMutable = isMutable;
	}

	/**
	 * Constructs the role
	 *
	 * @param readableName
	 *            the human readable name
	 * @param description
	 *            the description
	 * @param permissions
	 *            the permissions
	 */
	protected MigrateVersion69RoleBase(String readableName, String description, T[] permissions) {
		// The array is copied into a new HashSet, so later changes to the array do not affect the
		// role.
		this(readableName, description, CollectionUtils.asHashSet(permissions));
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public Set<T> getPermissions() {
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getReadableName();
	}

	@Override
	public boolean isMutable() {
		return isMutable;
	}
}
