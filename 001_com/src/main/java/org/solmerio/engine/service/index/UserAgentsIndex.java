package org.solmerio.engine.service.index;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Index counting how often each user agent (browser or client) called the services. */
@Index(name = UserAgentsIndex.INDEX_NAME)
public class UserAgentsIndex extends SerializationBasedValueIndexBase<Integer> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "user-agents";

	/** Constructor. */
	public UserAgentsIndex(IStore store) {
		super(store);
	}

	/** Returns the number of calls by each user agent. */
	public PairList<String, Integer> getUserAgentFrequency() throws StorageException {
		// Returns every entry at once, one pair of user agent and count each. This class itself
		// has no method that increases a count.
		return getAllEntries();
	}
}
