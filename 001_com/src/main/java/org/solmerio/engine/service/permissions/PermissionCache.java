package org.solmerio.engine.service.permissions;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches the merged role assignments of users (see {@link UserPermissionsProvider}). The cache
 * is dropped whenever the global data changes.
 */
public class PermissionCache {

	/** The merged role assignments by user name. */
	private final Map<String, SubjectRoleAssignments> assignmentsByUser = new HashMap<>();

	/** Returns the cached assignments of the user or {@code null}. */
	public SubjectRoleAssignments get(String username) {
		// There is no locking or eviction here; UserPermissionsProvider reaches this map only
		// through SynchronizedCacheAccess.
		return assignmentsByUser.get(username);
	}

	/** Caches the assignments of the user. */
	public void put(String username, SubjectRoleAssignments assignments) {
		// This replaces any earlier entry for the same user name.
		assignmentsByUser.put(username, assignments);
	}
}
