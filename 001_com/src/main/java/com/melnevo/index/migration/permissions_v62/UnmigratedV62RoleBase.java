package com.melnevo.index.migration.permissions_v62;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This is a role: a role is a set of permissions.
 *
 * @param <T>
 *            the type of permissions required within the role.
 */
public abstract class UnmigratedV62RoleBase<T>
		implements UnmigratedV62IRole<T>, Serializable {

	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** readableName */
	private final String readableName;

	/** The description */
	private final String description;

	/** The permissions */
	private final Set<T> permissions;

	/**
	 * Indicates that this role is mutable or immutable.
	 * <p>
	 * Some roles defined by the application like the {@link UnmigratedV62DefaultProjectRoles#PROJECT_ADMIN project admin role} are required
	 * to make the application work properly and may not be mutated, by any action, screen, user, role assignment or
	 * whatsoever.
	 * </p>
	 */
	private final boolean isMutable;

	/**
	 * Constructor
	 *
	 * @param readableName
	 *            See {@link #readableName}
	 * @param description
	 *            See {@link #description}
	 * @param permissions
	 *            See {@link #permissions}
	 */
	protected UnmigratedV62RoleBase(String readableName, String description, Set<T> permissions) {
		// Mutable by default; only the four-argument constructor can create a fixed role.
		this(readableName, description, true, permissions);
	}

	/**
	 * Constructor
	 *
	 * @param readableName
	 *            See {@link #readableName}
	 * @param description
	 *            See {@link #description}
	 * @param isMutable
	 *            See {@link #isMutable}
	 * @param permissions
	 *            See {@link #permissions}
	 */
	protected UnmigratedV62RoleBase(String readableName, String description, boolean isMutable, Set<T> permissions) {
		super();
		this.readableName = readableName;
		this.description = description;
		// The set is kept as given and getPermissions returns the same instance, so outside
		// changes to it change the role.
		this.permissions = permissions;
		this.isMutable = isMutable;
	}

	/**
	 * Constructor
	 *
	 * @param readableName
	 *            See {@link #readableName}
	 * @param description
	 *            See {@link #description}
	 * @param permissions
	 *            See {@link #permissions}
	 */
	protected UnmigratedV62RoleBase(String readableName, String description, T[] permissions) {
		// A null array is not checked here.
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
		// Role names are shown directly wherever a role is printed.
		return getReadableName();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMutable() {
		return isMutable;
	}
}
