package org.solmerio.engine.service.authentication;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Index of the session tokens of logged-in users: maps each token to the name of its user. */
@Index(name = SessionIndex.INDEX_NAME)
public class SessionIndex extends SerializationBasedValueIndexBase<String> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "sessions";

	/** Constructor. */
	public SessionIndex(IStore store) {
		super(store);
	}

	/** Removes all tokens of the given users, which ends their sessions. */
	public void removeTokensForUsers(Set<String> userNames) throws StorageException {
		// All tokens are gathered first and then removed in one call after the scan, so the index
		// is not changed during iteration. An empty user set removes nothing.
		List<String> tokensToRemove = new ArrayList<>();
		for (Pair<String, String> tokenAndUser : getAllEntries()) {
			// The second part of each entry is the user name and the first is the token.
			if (userNames.contains(tokenAndUser.getSecond())) {
				tokensToRemove.add(tokenAndUser.getFirst());
			}
		}
		removeValues(tokensToRemove);
	}
}
