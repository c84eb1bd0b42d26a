package org.solmerio.engine.service.permissions.roles;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/** Base class of roles that are stored and may be changed by administrators. */
public abstract class RoleBase<T> implements IRole<T>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the role shown to users. */
	private final String readableName;

	/** The description of the role. */
	private final String description;

	/** Whether the role may be changed. */
	private final boolean isMutable;

	/** The permissions the role grants. */
	private final Set<T> permissions;

	/** Constructor. */
	protected RoleBase(String readableName, String description, boolean isMutable, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		this.isMutable = isMutable;
		// Copied so the caller's set and the role's set stay independent.
		this.permissions = new HashSet<>(permissions);
	}

	/** Constructor for a mutable role. */
	@SafeVarargs
	protected RoleBase(String readableName, String description, T... permissions) {
		// Duplicates in the array collapse in the set; an empty array yields a role without
		// permissions.
		this(readableName, description, true, new HashSet<>(Arrays.asList(permissions)));
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Set<T> getPermissions() {
		// Returns the role's own set, not a copy, so changes made through it also change equals
		// and hashCode.
		return permissions;
	}

	@Override
	public boolean isMutable() {
		return isMutable;
	}

	@Override
	public boolean equals(Object other) {
		// Exact class match, so a GlobalRole and a ProjectRole never compare equal, even with the
		// same name.
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		RoleBase<?> otherRole = (RoleBase<?>) other;
		// Description and mutability are ignored; only the name and the permission set count.
		return readableName.equals(otherRole.readableName) && permissions.equals(otherRole.permissions);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal roles hash alike.
		return Objects.hash(readableName, permissions);
	}

	@Override
	public String toString() {
		return readableName;
	}
}
