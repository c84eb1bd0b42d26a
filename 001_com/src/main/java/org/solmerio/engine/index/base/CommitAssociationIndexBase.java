package org.solmerio.engine.index.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class of indexes that store one object per commit, keyed like the repository log (by
 * timestamp and branch of the commit).
 */
public abstract class CommitAssociationIndexBase<T extends CommitAssociatedObjectBase> extends IndexBase {

	/** Constructor. */
	protected CommitAssociationIndexBase(IStore store) {
		super(store);
	}

	/** Stores the entry under its commit. */
	public void setEntry(T entry) throws StorageException {
		// The key is built from timestamp and branch, so a second entry for the same commit
		// overwrites the first.
		store.put(entry.getCommit().toTimestampBranchKey(), StorageUtils.serialize(entry));
	}

	/** Returns the entry of the commit or {@code null}. */
	public T getEntry(CommitDescriptor commit) throws StorageException {
		return deserialize(store.get(commit.toTimestampBranchKey()));
	}

	/** Returns the entries of the commits, in their order; {@code null} for commits without entry. */
	public List<T> getEntries(List<? extends CommitDescriptor> commits) throws StorageException {
		// All keys are looked up in one batched store call rather than one call per commit.
		List<byte[]> keys = new ArrayList<>(commits.size());
		for (CommitDescriptor commit : commits) {
			keys.add(commit.toTimestampBranchKey());
		}
		List<T> result = new ArrayList<>(commits.size());
		// Missing values become null through deserialize, keeping one result per requested commit.
		for (byte[] value : store.get(keys)) {
			result.add(deserialize(value));
		}
		return result;
	}

	/**
	 * Returns the commits of the added or changed keys of a delta of an index keyed like this one
	 * (e.g. the repository log).
	 */
	public static List<CommitDescriptor> deltaToCommits(KeyDelta delta) {
		List<CommitDescriptor> commits = new ArrayList<>();
		for (StorageKey key : delta.getAddedOrChangedKeys()) {
			// Deleted keys are not included; only added or changed commits are returned.
			commits.add(CommitDescriptor.fromTimestampBranchKey(key.getBytes()));
		}
		return commits;
	}

	/** Deserializes a stored entry; {@code null} stays {@code null}. */
	@SuppressWarnings("unchecked")
	private T deserialize(byte[] value) throws StorageException {
		// A missing key reads as null and is passed on as null.
		if (value == null) {
			return null;
		}
		return (T) StorageUtils.deserialize(value);
	}
}
