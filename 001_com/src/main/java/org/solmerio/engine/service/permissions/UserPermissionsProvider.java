package org.solmerio.engine.service.permissions;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Determines the roles of a user: those assigned to the user and those assigned to each group the
 * user belongs to (by the user's group ids or the group's members). Results are cached.
 */
public class UserPermissionsProvider {

	/** The groups. */
	private final UserGroupIndex groupIndex;

	/** The role assignments. */
	private final PermissionIndex permissionIndex;

	/** The cache of merged assignments. */
	private final SynchronizedCacheAccess<PermissionCache> permissionCacheAccess;

	/** Constructor. */
	public UserPermissionsProvider(UserGroupIndex groupIndex, PermissionIndex permissionIndex,
			SynchronizedCacheAccess<PermissionCache> permissionCacheAccess) {
		this.groupIndex = groupIndex;
		this.permissionIndex = permissionIndex;
		this.permissionCacheAccess = permissionCacheAccess;
	}

	/** Returns the merged role assignments of the user and the user's groups. */
	public SubjectRoleAssignments getUserPermissions(User user) throws StorageException {
		// A hit skips the group scan entirely, so role or membership changes are seen only once
		// the cache is dropped.
		SubjectRoleAssignments cached = permissionCacheAccess.access(cache -> cache.get(user.getUsername()));
		if (cached != null) {
			return cached;
		}
		// A fresh object is used so that merging never modifies the assignments returned by the
		// index.
		SubjectRoleAssignments merged = new SubjectRoleAssignments(ESubjectType.USER, user.getUsername());
		merged.addAll(permissionIndex.getRoleAssignments(ESubjectType.USER, user.getUsername()));
		// Every group is scanned on each miss; a group counts if the user lists its id or the
		// group lists the user.
		for (Pair<String, UserGroup> entry : groupIndex.getAllEntries()) {
			UserGroup group = entry.getSecond();
			if (user.getGroupIds().contains(entry.getFirst()) || group.getUserNames().contains(user.getUsername())) {
				// Group assignments are stored under the group index key, not under the UserGroup
				// object.
				merged.addAll(permissionIndex.getRoleAssignments(ESubjectType.GROUP, entry.getFirst()));
			}
		}
		// Two concurrent misses both compute and put, and the later put replaces the earlier.
		permissionCacheAccess.access(cache -> {
			cache.put(user.getUsername(), merged);
			return merged;
		});
		// The caller gets the same object the cache holds, so modifying it would change the cached
		// permissions.
		return merged;
	}
}
