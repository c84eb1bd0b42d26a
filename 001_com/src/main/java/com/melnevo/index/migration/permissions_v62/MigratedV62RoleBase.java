package com.melnevo.index.migration.permissions_v62;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base for serialized roles; the field layout and serialVersionUID must match what the class name
 * migrator writes and reads under the mapped class names.
 */
public abstract class MigratedV62RoleBase<T> implements MigratedV62IRole<T>, Serializable {

	/** SVUID. */
	private static final long serialVersionUID = 1L;

	/** User-readable name of this role */
	private final String readableName;

	/** The permissions that are included in this role. */
	private final Set<T> permissions;

	/** Whether the role can be changed or not. */
	private final boolean isMutable;

	/** The description of the role. */
	public final String description;

	/**
	 * Constructor to create a new mutable role.
	 * 
	 * @param readableName
	 *            the user readable name of this role. It should be short and
	 *            self explaining.
	 * @param permissions
	 *            the permissions that belong to this role.
	 * @param description
	 *            the description of the role.
	 */
	protected MigratedV62RoleBase(String readableName, String description, Set<T> permissions) {
		// Roles made without an explicit flag are mutable.
		this(readableName, description, true, permissions);
	}

	/**
	 * Constructor.
	 * 
	 * @param readableName
	 *            the user readable name of this role. It should be short and
	 *            self explaining.
	 * @param permissions
	 *            the permissions that belong to this role.
	 * @param description
	 *            the description of the role.
	 * @param isMutable
	 *            defines whether this role is mutable at runtime.
	 */
	protected MigratedV62RoleBase(String readableName, String description, boolean isMutable,
								  Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// The set is stored by reference; changes through getPermissions alter this role.
		this.permissions = permissions;
		this.isMutable = isMutable;
	}

	/** Constructor to create a new mutable role from a permission array. */
	protected MigratedV62RoleBase(String readableName, String description, T[] permissions) {
		// Duplicate permissions in the array collapse, so the role always holds a set.
		this(readableName, description, CollectionUtils.asHashSet(permissions));
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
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

	/**
	 * @return <i>true</i> in case this role is mutable.
	 */
	@Override
	public boolean isMutable() {
		return isMutable;
	}
}
