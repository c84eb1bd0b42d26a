package org.solmerio.engine.service.permissions;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ForbiddenException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;

/**
 * The permissions of the user a service runs for, in the context of a project (which may be
 * {@code null} for global services). Role names are resolved to permissions through the
 * permission index.
 */
public class ServicePermissions {

	/** The merged role assignments of the user. */
	private final SubjectRoleAssignments userRoles;

	/** The id of the project of the service or {@code null}. */
	private final String projectId;

	/** Resolves project aliases. */
	private final ProjectIndex projectIndex;

	/** Resolves role names. */
	private final PermissionIndex permissionIndex;

	/** Constructor. */
	public ServicePermissions(SubjectRoleAssignments userRoles, String projectId, ProjectIndex projectIndex,
			PermissionIndex permissionIndex) {
		this.userRoles = userRoles;
		this.projectId = projectId;
		this.projectIndex = projectIndex;
		this.permissionIndex = permissionIndex;
	}

	/** Returns whether the user may view the project with the given id or alias. */
	public boolean mayReadProject(String projectIdOrAlias) throws StorageException {
		// An unknown id or alias means "not readable" rather than an error.
		String resolvedProjectId = projectIndex.resolveAlias(projectIdOrAlias);
		if (resolvedProjectId == null) {
			return false;
		}
		return hasProjectPermission(resolvedProjectId, EProjectPermission.VIEW);
	}

	/** Returns whether the user has the permission on the project of the service. */
	public boolean userHasProjectPermission(EProjectPermission permission) throws StorageException {
		// Without a project in context, this is always false, even for instance admins.
		return projectId != null && hasProjectPermission(projectId, permission);
	}

	/** Returns whether the user has the permission on the project. */
	private boolean hasProjectPermission(String project, EProjectPermission permission) throws StorageException {
		// Roles on all projects are checked first, then roles on this project; any single granting
		// role suffices.
		for (String roleName : userRoles.getGlobalProjectRoles()) {
			if (projectRoleGrants(roleName, permission)) {
				return true;
			}
		}
		for (String roleName : userRoles.getProjectRoles(project)) {
			if (projectRoleGrants(roleName, permission)) {
				return true;
			}
		}
		// Instance admins get every project permission even without any project role.
		return hasGlobalRole(DefaultGlobalRoles.INSTANCE_ADMIN_ROLE_NAME);
	}

	/** Returns whether the project role with the name grants the permission. */
	private boolean projectRoleGrants(String roleName, EProjectPermission permission) throws StorageException {
		// Unknown role names resolve to null and grant nothing.
		ProjectRole role = permissionIndex.getProjectRole(roleName);
		return role != null && role.getPermissions().contains(permission);
	}

	/** Returns whether the user has the global role with the given name. */
	private boolean hasGlobalRole(String roleName) {
		// Membership is checked by name only, not resolved through the index, so an instance admin
		// passes regardless of the stored role's permissions.
		return userRoles.getGlobalRoles().contains(roleName);
	}

	/** Returns whether the user has the global permission. */
	private boolean hasGlobalPermission(EGlobalPermission permission) throws StorageException {
		// There is no instance-admin shortcut here; the default INSTANCE_ADMIN passes because it
		// is built with all global permissions.
		for (String roleName : userRoles.getGlobalRoles()) {
			GlobalRole role = permissionIndex.getGlobalRole(roleName);
			if (role != null && role.getPermissions().contains(permission)) {
				return true;
			}
		}
		return false;
	}

	/** Throws if the user lacks the global permission. */
	public void checkGlobalPermission(EGlobalPermission permission) throws ForbiddenException, StorageException {
		if (!hasGlobalPermission(permission)) {
			throw new ForbiddenException("Missing global permission: " + permission.readableName);
		}
	}

	/** Throws if the user lacks the permission on the object of the scope. */
	public void checkBasicPermission(EBasicPermissionScope scope, String instanceId, EBasicPermission permission)
			throws ForbiddenException, StorageException {
		// Instance admins pass every basic check before any role is looked up.
		if (hasGlobalRole(DefaultGlobalRoles.INSTANCE_ADMIN_ROLE_NAME)) {
			return;
		}
		// Roles on every object of the scope are checked before roles on this one object.
		for (String roleName : userRoles.getGlobalBasicRoles(scope)) {
			if (basicRoleGrants(roleName, permission)) {
				return;
			}
		}
		for (String roleName : userRoles.getBasicRoles(scope, instanceId)) {
			if (basicRoleGrants(roleName, permission)) {
				return;
			}
		}
		// This is reached only when no role on the scope or the object grants the permission.
		throw new ForbiddenException(
				"Missing permission " + permission.readableName + " on " + scope.readableName + " " + instanceId);
	}

	/** Returns whether the basic role with the name grants the permission. */
	private static boolean basicRoleGrants(String roleName, EBasicPermission permission) {
		// Basic roles are the fixed EBasicRole constants, not entries of the permission index;
		// unknown names grant nothing.
		EBasicRole role = EBasicRole.fromReadableName(roleName);
		return role != null && role.getPermissions().contains(permission);
	}
}
