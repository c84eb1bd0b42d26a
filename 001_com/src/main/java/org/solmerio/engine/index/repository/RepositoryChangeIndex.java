package org.solmerio.engine.index.repository;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Stores the changed files ({@link RepositoryChangeEntry}s) of the commits of a repository. */
@Index(name = RepositoryChangeIndex.INDEX_NAME)
public class RepositoryChangeIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-changes";

	/** Constructor. */
	public RepositoryChangeIndex(IStore store) {
		super(store);
	}

	/** Stores the change entries. */
	public void addChangedFiles(List<RepositoryChangeEntry> changes) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (RepositoryChangeEntry change : changes) {
			// The key is commit then path, so all entries of one commit share a prefix; the same
			// path in the same commit overwrites the earlier entry.
			keysValues.add(makeKey(change.getCommit(), change.getUniformPath()), StorageUtils.serialize(change));
		}
		store.put(keysValues);
	}

	/** Returns the change entries of the commit, ordered by uniform path. */
	public List<RepositoryChangeEntry> getChangedFiles(CommitDescriptor commit) throws StorageException {
		// Synchronized so the scan callback may add from whichever thread the store calls it on.
		List<RepositoryChangeEntry> result = Collections.synchronizedList(new ArrayList<>());
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				result.add(StorageUtils.deserialize(value));
			}
		};
		// An empty path gives the commit key plus separator, a prefix matched by every path of
		// that commit.
		store.scan(makeKey(commit, ""), callback);
		// The callback catches exceptions during the scan; they surface here, after the scan,
		// rather than being lost.
		callback.throwCaughtException();
		List<RepositoryChangeEntry> sorted = new ArrayList<>(result);
		// Sorted here so the result order does not depend on the order in which the scan delivers
		// entries.
		sorted.sort(Comparator.comparing(RepositoryChangeEntry::getUniformPath));
		return sorted;
	}

	/** Creates the key of a change (the commit followed by the path). */
	private static byte[] makeKey(CommitDescriptor commit, String uniformPath) {
		byte[] commitKey = commit.toBranchTimestampKeyWithSeparator();
		// UTF-8 keeps the key independent of the platform charset, so reads and writes agree.
		byte[] path = uniformPath.getBytes(StandardCharsets.UTF_8);
		byte[] key = new byte[commitKey.length + CommitDescriptor.SEPARATOR.length + path.length];
		System.arraycopy(commitKey, 0, key, 0, commitKey.length);
		System.arraycopy(CommitDescriptor.SEPARATOR, 0, key, commitKey.length, CommitDescriptor.SEPARATOR.length);
		System.arraycopy(path, 0, key, commitKey.length + CommitDescriptor.SEPARATOR.length, path.length);
		return key;
	}
}
