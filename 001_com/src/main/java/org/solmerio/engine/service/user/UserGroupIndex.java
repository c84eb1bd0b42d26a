package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.UserGroup;

/** Index of all user groups, keyed by group name. */
@Index(name = UserGroupIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class UserGroupIndex extends SerializationBasedValueIndexBase<UserGroup> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "user-groups";

	/** Constructor. */
	public UserGroupIndex(IStore store) {
		super(store);
	}

	/** Stores the group under its name. */
	public void setGroup(UserGroup group) throws StorageException {
		// Keyed by the group's name, so storing a group whose name already exists replaces the
		// stored group.
		setValue(group.getName(), group);
	}
}
