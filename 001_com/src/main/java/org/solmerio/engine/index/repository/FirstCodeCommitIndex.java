package org.solmerio.engine.index.repository;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Maps each branch to the timestamp of its first commit with code (e.g. the first code upload). */
@Index(name = FirstCodeCommitIndex.INDEX_NAME)
public class FirstCodeCommitIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "first-code-commit";

	/** The key of the mapping. */
	private static final String MAPPING_KEY = "branch-to-first-code-commit";

	/** Constructor. */
	public FirstCodeCommitIndex(IStore store) {
		super(store);
	}

	/** Returns the timestamps of the first code commits by branch. */
	public Map<String, Long> getBranchToFirstCodeCommitMapping() throws StorageException {
		// The whole mapping lives under one key; null means nothing was stored yet, which yields
		// an empty map.
		HashMap<String, Long> mapping = StorageUtils.deserialize(store.getWithString(MAPPING_KEY));
		if (mapping == null) {
			return new HashMap<>();
		}
		return mapping;
	}

	/** Records a code commit; it becomes the first code commit of its branch if it is earlier than the known one. */
	public void insertCodeCommit(CommitDescriptor commit) throws StorageException {
		// Copied into a HashMap, the type that is serialized and read back by
		// getBranchToFirstCodeCommitMapping.
		HashMap<String, Long> mapping = new HashMap<>(getBranchToFirstCodeCommitMapping());
		Long known = mapping.get(commit.getBranchName());
		// Equal timestamps keep the known entry, so recording the same commit twice writes
		// nothing. E.g. known 100: new 100 or 150 is ignored, new 90 replaces it.
		if (known != null && known <= commit.getTimestamp()) {
			return;
		}
		mapping.put(commit.getBranchName(), commit.getTimestamp());
		store.putWithString(MAPPING_KEY, StorageUtils.serialize(mapping));
	}
}
