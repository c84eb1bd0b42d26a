package com.melnevo.index.migration.permissions_v62;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Schema for roles. */
public class UnmigratedV62RoleSchema implements Serializable {

	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** projectRolesByName */
	private final Map<String, UnmigratedV62ProjectRole> projectRolesByName = new HashMap<>();

	/** globalRolesByName */
	private final Map<String, UnmigratedV62GlobalRole> globalRolesByName = new HashMap<>();

	/** Throws a StorageException when the given role is not valid. */
	private static void validateRole(UnmigratedV62IRole<?> role) throws StorageException {
		// Every failure is raised as a StorageException so callers handle a bad role the same way
		// as a storage error.
		if (role == null) {
			throw new StorageException("Invalid role null");
		}
		if (role.getReadableName() == null) {
			throw new StorageException("Role is missing a readable name.");
		}
		if (role.getDescription() == null) {
			throw new StorageException("Role is missing a description.");
		}
		Set<?> permissions = role.getPermissions();
		// A role must grant at least one permission; an empty set is rejected like a null set.
		if (permissions == null || permissions.isEmpty()) {
			throw new StorageException("Role is missing permissions.");
		}
	}

	/** Returns the global roles of this schema, including the fixed instance admin role. */
	public Set<UnmigratedV62GlobalRole> getGlobalRoles() {
		// The fixed role is added on every call and is never held in the map, so it can never be
		// edited or removed through this schema.
		return getRoles(globalRolesByName, UnmigratedV62DefaultGlobalRoles.INSTANCE_ADMIN);
	}

	/**
	 * Adds or replaces a global role in this schema and throws an exception if the given role is invalid or uses the
	 * fixed instance admin role name. All fields must be filled. Use {@link #getGlobalRoles()} to access all roles.
	 *
	 * @param oldRoleName
	 *            The old role name. If this is given, the given role will be renamed.
	 */
	public void setGlobalRole(String oldRoleName, UnmigratedV62GlobalRole globalRole) throws StorageException {
		// Unlike project roles, the reserved global name is a literal here and not taken from a
		// constant.
		setRole(globalRolesByName, oldRoleName, globalRole, "Instance Admin");
	}

	/**
	 * Returns the project roles of this schema, including the fixed
	 * {@link UnmigratedV62DefaultProjectRoles#PROJECT_ADMIN} role.
	 */
	public Set<UnmigratedV62ProjectRole> getProjectRoles() {
		return getRoles(projectRolesByName, UnmigratedV62DefaultProjectRoles.PROJECT_ADMIN);
	}

	/**
	 * Adds or replaces a project role in this schema and throws an exception if the given role is invalid or uses the
	 * fixed project administrator role name. All fields must be filled.
	 *
	 * @param oldRoleName
	 *            The old role name. If this is given, the given role will be renamed.
	 */
	public void setProjectRole(String oldRoleName, UnmigratedV62ProjectRole projectRole) throws StorageException {
		setRole(projectRolesByName, oldRoleName, projectRole, UnmigratedV62DefaultProjectRoles.PROJECT_ADMIN_ROLE_NAME);
	}

	/** @see {@link #getGlobalRoles()}. */
	private static <V extends UnmigratedV62IRole<?>> Set<V> getRoles(Map<String, V> rolesByName, V fixedRole) {
		// Returns a new set built on each call; changing it does not change the schema.
		Collection<V> dynamicRoles = rolesByName.values();
		Set<V> result = new HashSet<>(dynamicRoles.size() + 1);
		result.addAll(dynamicRoles);
		// Set semantics apply: a role equal to the fixed one is counted once, using the roles'
		// default identity equality.
		result.add(fixedRole);

		return result;
	}

	/** @see {@link #setProjectRole(String, UnmigratedV62ProjectRole)}. */
	private static <V extends UnmigratedV62IRole<?>> void setRole(Map<String, V> rolesByName, String oldRoleName, V role,
			String disallowedRoleName)
			throws StorageException {
		validateRole(role);
		String roleName = role.getReadableName();
		// Validation and the name check run before the old entry is removed, so an invalid role or
		// a reserved name leaves the schema unchanged.
		ensureRoleNameAllowed(roleName, disallowedRoleName);
		if (isRoleRename(oldRoleName, role)) {
			ensureRoleExists(rolesByName, oldRoleName);
			rolesByName.remove(oldRoleName);
		}
		// Without a rename, a role whose name already exists simply overwrites that entry.
		rolesByName.put(roleName, role);
	}

	/**
	 * Ensure that the given role name is allowed for creation and is not a fixed role.
	 *
	 * @param fixedRoleName
	 *            The fixed role name to check against.
	 */
	private static void ensureRoleNameAllowed(String roleName, String fixedRoleName) throws StorageException {
		// Comparison is exact and case-sensitive; a differently cased name passes.
		if (fixedRoleName.equals(roleName)) {
			throw new StorageException("Can't change role: " + fixedRoleName);
		}
	}

	/**
	 * @return true iff we want to rename the old role to given one, else false.
	 */
	private static boolean isRoleRename(String oldRoleName, UnmigratedV62IRole<?> role) {
		// A null or empty old name, or one equal to the new name, means add or replace instead of
		// rename.
		return !StringUtils.isEmpty(oldRoleName) && !oldRoleName.equals(role.getReadableName());
	}

	/**
	 * Fails with a storage exception when the given role is not part of the given name/role schema.
	 */
	private static void ensureRoleExists(Map<String, ? extends UnmigratedV62IRole<?>> rolesByName, String roleName)
			throws StorageException {
		// Only a rename calls this, so renaming a missing role fails, while adding an unknown name
		// does not.
		if (!rolesByName.containsKey(roleName)) {
			throw new StorageException("Role doesn't exist: " + roleName);
		}
	}

}
