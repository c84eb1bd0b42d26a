package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.UserGroup;

/** Utility methods for user groups. */
public class UserGroupUtils {

	/** Returns the group with the given name, creating and storing an empty one if it does not exist. */
	public static UserGroup getOrCreateUserGroup(SchemaAwareStorageSystem globalStorageSystem, String groupName)
			throws StorageException {
		UserGroupIndex groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class, null);
		UserGroup group = groupIndex.getValue(groupName);
		if (group == null) {
			group = new UserGroup(groupName);
			// The empty group is stored right away, so a later call returns the stored group
			// instead of creating another.
			groupIndex.setGroup(group);
		}
		return group;
	}
}
