package org.solmerio.engine.service.user;

import java.util.Collection;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/** Index of all users, keyed by user name. */
@Index(name = UserIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class UserIndex extends SerializationBasedValueIndexBase<User> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "users";

	/** Channel on which changes of users are announced (the message is the user name). */
	public static final String USER_CHANGED_CHANNEL = "user-changed";

	/** Constructor. */
	public UserIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given users (keyed by user name) without checking the licensed number of users
	 * (e.g. for users restored from a backup) and announces each change via the broker.
	 */
	public void setUsersWithoutUserLimitCheck(Collection<User> users, IMessageBroker messageBroker)
			throws StorageException {
		// All users are stored before any message goes out, so a listener reacting to a message
		// finds the whole batch stored. If storing throws midway, no message is sent at all, even
		// for users already stored.
		for (User user : users) {
			setValue(user.getUsername(), user);
		}
		for (User user : users) {
			// The message carries only the user name; receivers read the user from the index.
			messageBroker.sendMessage(USER_CHANGED_CHANNEL, user.getUsername());
		}
	}
}
