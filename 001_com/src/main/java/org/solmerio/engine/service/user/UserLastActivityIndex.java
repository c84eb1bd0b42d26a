package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the time (in milliseconds) each user was last active, keyed by user name. */
@Index(name = UserLastActivityIndex.INDEX_NAME)
public class UserLastActivityIndex extends LongIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "user-last-activity";

	/** Constructor. */
	public UserLastActivityIndex(IStore store) {
		// Keyed by user name like UserIndex, but declared without EStorageOption.BACKUP, unlike
		// the user and group indexes.
		super(store);
	}
}
