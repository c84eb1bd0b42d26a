/*
 * Persists, per commit, one serialized RepositoryLogFileEntry for each touched path. Each key is
 * the commit prefix followed by the UTF-8 path, so insertEntries writes all entries in one batched
 * put and getEntriesByCommit reads a commit back with a single prefix scan. Scan results are
 * gathered through a callback and re-sorted by uniform path before they are returned.
 */
package org.solmerio.engine.index.repository;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Stores for each commit the files it touched ({@link RepositoryLogFileEntry}s). */
@Index(name = RepositoryLogFileIndex.INDEX_NAME)
public class RepositoryLogFileIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-log-file";

	/** Constructor. */
	public RepositoryLogFileIndex(IStore store) {
		super(store);
	}

	/** Stores the entries. */
	public void insertEntries(List<RepositoryLogFileEntry> entries) throws StorageException {
		// All pairs are collected first so the store receives one put call; an empty list still
		// leads to one put with no pairs.
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (RepositoryLogFileEntry entry : entries) {
			keysValues.add(makeKey(entry.getCommit(), entry.getUniformPath()), StorageUtils.serialize(entry));
		}
		store.put(keysValues);
	}

	/** Returns the entries of the commit, ordered by uniform path. */
	public List<RepositoryLogFileEntry> getEntriesByCommit(CommitDescriptor commit) throws StorageException {
		// Deserialization errors are held by the callback and rethrown by throwCaughtException
		// after the scan, so one bad value fails the whole call; the sorted copy then fixes the
		// order by path.
		List<RepositoryLogFileEntry> result = Collections.synchronizedList(new ArrayList<>());
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				result.add(StorageUtils.deserialize(value));
			}
		};
		store.scan(makeCommitPrefix(commit), callback);
		callback.throwCaughtException();
		List<RepositoryLogFileEntry> sorted = new ArrayList<>(result);
		sorted.sort(Comparator.comparing(RepositoryLogFileEntry::getUniformPath));
		return sorted;
	}

	/** Returns the entries of all given commits (in the order of the commits). */
	public List<RepositoryLogFileEntry> getEntriesByCommits(List<? extends CommitDescriptor> commits)
			throws StorageException {
		List<RepositoryLogFileEntry> result = new ArrayList<>();
		// Each commit costs its own prefix scan; commit order is kept, and a commit listed twice
		// yields its entries twice.
		for (CommitDescriptor commit : commits) {
			result.addAll(getEntriesByCommit(commit));
		}
		return result;
	}

	/**
	 * The separator ends the commit part, so in makeKey the path bytes follow a fixed prefix that
	 * the scan matches.
	 */
	private static byte[] makeCommitPrefix(CommitDescriptor commit) {
		byte[] commitKey = commit.toBranchTimestampKeyWithSeparator();
		byte[] prefix = new byte[commitKey.length + CommitDescriptor.SEPARATOR.length];
		System.arraycopy(commitKey, 0, prefix, 0, commitKey.length);
		System.arraycopy(CommitDescriptor.SEPARATOR, 0, prefix, commitKey.length, CommitDescriptor.SEPARATOR.length);
		return prefix;
	}

	/**
	 * Example: an n-byte prefix and the path "src/A.java" (10 bytes) give an (n + 10)-byte key.
	 */
	private static byte[] makeKey(CommitDescriptor commit, String uniformPath) {
		byte[] prefix = makeCommitPrefix(commit);
		byte[] path = uniformPath.getBytes(StandardCharsets.UTF_8);
		byte[] key = new byte[prefix.length + path.length];
		System.arraycopy(prefix, 0, key, 0, prefix.length);
		System.arraycopy(path, 0, key, prefix.length, path.length);
		return key;
	}
}
