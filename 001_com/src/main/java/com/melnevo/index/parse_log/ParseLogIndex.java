package com.melnevo.index.parse_log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for storing warnings collected during the parsing of source code.
 * 
 */
@Index(name = ParseLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ParseLogIndex extends IndexBase implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "parse-log";

	/**
	 * The separator used between the elements of the key in the parse log
	 * index. We expect this to not occur inside any key element.
	 */
	private static final String KEY_SEPARATOR = ";#;";

	/** The key under which we store the number of entries. */
	private static final String SIZE_KEY = "size";

	/** The key under which we store the number of entries as byte array. */
	private static final byte[] SIZE_KEY_BYTES = StringUtils.stringToBytes(SIZE_KEY);

	/** For the methods that insert entries, a lock with this key is used. */
	private static final String INSERT_LOCK = "insert";

	/** Constructor. */
	public ParseLogIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the number of entries in the index (stored to avoid a full
	 * scan).
	 */
	public int getNumberOfEntries() throws StorageException {
		// A missing size record means nothing has been persisted yet, so the count is 0.
		byte[] value = store.getWithString(SIZE_KEY);
		if (value == null) {
			return 0;
		}
		return ByteArrayUtils.byteArrayToInt(value);
	}

	/**
	 * Persists the warnings.
	 * 
	 * This class uses a lock with the key {@link ParseLogIndex#INSERT_LOCK} to
	 * prevent updating the size messed up during parallel writing.
	 */
	public void persistLogEntries(List<ParseLogEntry> entries) throws StorageException {
		// Returning early avoids taking the lock and rewriting the size record when there is
		// nothing to add.
		if (entries.isEmpty()) {
			return;
		}

		PairList<String, byte[]> keysValues = new PairList<>();
		for (ParseLogEntry entry : entries) {
			// Entries with the same path, commit and line get the same key, so only one of them is
			// stored.
			keysValues.add(makeKey(entry), StorageUtils.serialize(entry));
		}

		// Serialization happens before the lock is taken, so the lock only covers reading existing
		// keys, computing the size and writing.
		Lock lock = this.store.obtainLock(INSERT_LOCK);
		lock.lock();
		try {
			// Keys that are already stored get overwritten rather than added, so they must not
			// raise the count. For example, a size of 10 plus 3 keys of which 1 exists gives 12.
			List<String> distinctKeys = keysValues.extractFirstList().stream().distinct().collect(Collectors.toList());
			long existing = this.store.getWithStrings(distinctKeys).stream().filter(Objects::nonNull)
					.count();
			int numberOfEntries = (int) (getNumberOfEntries() + distinctKeys.size() - existing);
			// The size record is written in the same batch as the entries, so the two stay
			// consistent under the lock.
			keysValues.add(SIZE_KEY, ByteArrayUtils.intToByteArray(numberOfEntries));
			this.store.putWithStrings(keysValues);
		} finally {
			lock.unlock();
		}
	}

	/** Creates the key for a given entry. */
	private static String makeKey(ParseLogEntry entry) {
		// The separator must not occur in the uniform path or the commit string, or different
		// entries could produce the same key.
		return entry.getUniformPath() + KEY_SEPARATOR
				+ entry.getCommit().toServiceCallFormat()
				+ KEY_SEPARATOR + entry.getLineNumber();
	}

	/** Returns the parse log entries for a given commit and uniform path. */
	public List<ParseLogEntry> getParseLogEntries(String uniformPath, CommitDescriptor commit) throws StorageException {
		// The trailing separator stops a commit whose string is a prefix of another commit's
		// string from matching that other commit's entries.
		return getAllWithKeyPrefix(uniformPath + KEY_SEPARATOR + commit.toServiceCallFormat() + KEY_SEPARATOR);
	}

	/**
	 * Returns all entries contained in the index. This is potentially very
	 * expensive.
	 */
	public List<ParseLogEntry> getAllParseLogEntries() throws StorageException {
		// An empty prefix also scans the size record, which the callback filters out.
		return getAllWithKeyPrefix("");
	}

	/** Reads all entries for a given key prefix. */
	private List<ParseLogEntry> getAllWithKeyPrefix(String prefix) throws StorageException {
		List<ParseLogEntry> result = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// The size record holds raw int bytes, not a serialized entry, so it must not be
				// deserialized.
				if (!Arrays.equals(SIZE_KEY_BYTES, key)) {
					result.add(StorageUtils.deserialize(value));
				}
			}
		};

		store.scan(prefix, callback);

		// Exceptions raised inside the callback are collected during the scan and rethrown only
		// after it finishes.
		callback.throwCaughtException();
		return result;
	}
}
