package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** The repository log: one {@link RepositoryLogEntry} per commit, kept in the order of the commit timestamps. */
@Index(name = RepositoryLogIndex.INDEX_NAME)
public class RepositoryLogIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-log";

	/** Constructor. */
	public RepositoryLogIndex(IStore store) {
		super(store);
	}

	/** Stores (or replaces) the entry of its commit. */
	public void setEntry(RepositoryLogEntry entry) throws StorageException {
		store.put(entry.getCommit().toTimestampBranchKey(), StorageUtils.serialize(entry));
	}

	/** Returns the entry of the commit or <code>null</code>. */
	public RepositoryLogEntry getEntry(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(commit.toTimestampBranchKey()));
	}

	/** Returns the entries of the commits in their order (<code>null</code> for commits without entry). */
	public List<RepositoryLogEntry> getEntries(List<? extends CommitDescriptor> commits) throws StorageException {
		List<byte[]> keys = new ArrayList<>(commits.size());
		for (CommitDescriptor commit : commits) {
			keys.add(commit.toTimestampBranchKey());
		}
		List<RepositoryLogEntry> result = new ArrayList<>(commits.size());
		for (byte[] value : store.get(keys)) {
			result.add(StorageUtils.deserialize(value));
		}
		return result;
	}

	/** Returns the entries of all commits between the timestamps (both inclusive), ordered by timestamp. */
	public List<RepositoryLogEntry> getEntries(long startTimestamp, long endTimestamp) throws StorageException {
		List<RepositoryLogEntry> result = Collections.synchronizedList(new ArrayList<>());
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				result.add(StorageUtils.deserialize(value));
			}
		};
		store.scan(timestampKey(startTimestamp), endKeyExclusive(endTimestamp), callback);
		callback.throwCaughtException();
		List<RepositoryLogEntry> sorted = new ArrayList<>(result);
		sorted.sort(Comparator.comparing(RepositoryLogEntry::getCommit));
		return sorted;
	}

	/** Returns the smallest key of the commits at the timestamp. */
	private static byte[] timestampKey(long timestamp) {
		return new CommitDescriptor("", timestamp).toTimestampBranchKey();
	}

	/** Returns a key greater than the keys of all commits at or before the timestamp. */
	private static byte[] endKeyExclusive(long timestamp) {
		if (timestamp == Long.MAX_VALUE) {
			byte[] key = new byte[Long.BYTES + 1];
			Arrays.fill(key, (byte) 0xFF);
			return key;
		}
		return timestampKey(timestamp + 1);
	}
}
