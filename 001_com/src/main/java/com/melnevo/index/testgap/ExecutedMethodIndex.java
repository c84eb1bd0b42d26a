package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An {@link IProjectIndex} that stores which methods were executed.
 *
 */
@Index(name = ExecutedMethodIndex.INDEX_NAME)
public class ExecutedMethodIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "executed-methods";

	/**
	 * A value used for entries of executed methods to signal the existence of an
	 * entry without storing any real information.
	 */
	private static final byte[] EMPTY_VALUE = {};

	/**
	 * Different types of entries in the key-value store.
	 * 
	 * The commit info entries are used to perform a rollback on this index, since
	 * they enable finding all method executions reported for a given commit.
	 * 
	 * To separate the two types of entries, for a commit info entry a 0 byte is
	 * prepended to the existing key, e.g. "\00master__1620978030000__testid" and
	 * for a method info entry a 1 is prepended, e.g.
	 * "\01<myproject>/src/abc.js#!#useFoo".
	 * 
	 * The separation by key ensures that the scan for deleting commits does not
	 * access method entries.
	 */
	private enum EEntryType {
		/** An entry signalling that we already received an upload for a given commit. */
		COMMIT_ENTRY(0),
		/** An entry encoding information about whether a method was executed. */
		METHOD_INFO_ENTRY(1);

		/** Prefix to be prepended to all entries of this type. */
		private final byte[] entryTypePrefix;

		/** Constructor */
		EEntryType(int entryTypePrefix) {
			// A single prefix byte is used: 0 for commit entries and 1 for method entries. All
			// commit keys therefore sort before all method keys, and a scan between two commit
			// keys never reaches method entries.
			this.entryTypePrefix = new byte[] { (byte) entryTypePrefix };
		}

		/** Prefixes the given unprefixed key with the type's prefix */
		private byte[] prefixKey(byte[] unprefixedKey) {
			return ByteArrayUtils.concat(entryTypePrefix, unprefixedKey);
		}

		/**
		 * Removes the entry type prefix from a given prefixed key and returns the
		 * unprefixed key.
		 */
		private byte[] removePrefixFromKey(byte[] prefixedKey) {
			// Strips exactly the prefix length without checking that the key actually starts with
			// this type's prefix.
			return Arrays.copyOfRange(prefixedKey, entryTypePrefix.length, prefixedKey.length);
		}

	}

	/** Constructor */
	public ExecutedMethodIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds the given methods executed by the commit to the index.
	 *
	 * Storage layout: Method entries (=test gap indicators) are stored using the
	 * keys obtained by calling {@link #makeMethodEntryKey(String, MethodInfo)}
	 * while the byte array stored at those entries is empty. To ensure rollbacks
	 * are easy to implement, the entry "<commit>" maps to a set of MethodEntry-Keys
	 * and not to the methods themselves. The key is the entry given by
	 * {@link CommitDescriptor#toBranchTimestampKey()}
	 */
	public void addExecutedMethods(CommitDescriptor commit, List<AssociatedMethodInfo> infos) throws StorageException {
		// One key per info, in list order, so index i of the store results below belongs to
		// infos.get(i).
		ArrayList<byte[]> methodEntryKeys = new ArrayList<>(infos.size());
		for (AssociatedMethodInfo info : infos) {
			byte[] methodEntryKey = makePrefixedMethodEntryKey(info.getUniformPath(), info);
			methodEntryKeys.add(methodEntryKey);
		}

		// Only methods without an existing entry are stored, so the commit entry
		// refers to the newly added method entries only.
		List<byte[]> methodEntryValues = store.get(methodEntryKeys);
		// Byte arrays hash by identity, not by content. If infos contains the same method twice,
		// this set does not merge the two equal keys.
		HashSet<byte[]> newMethodEntryKeys = new HashSet<>();
		for (int i = 0; i < methodEntryKeys.size(); i++) {
			// A null value means no entry exists. Methods already recorded by an earlier commit
			// are not credited to this commit, so rolling back this commit leaves them in place.
			if (methodEntryValues.get(i) == null) {
				newMethodEntryKeys.add(methodEntryKeys.get(i));
			}
		}

		// With nothing new, no commit entry is written either, and a later rollback finds nothing
		// for this commit.
		if (newMethodEntryKeys.isEmpty()) {
			return;
		}

		PairList<byte[], byte[]> addedEntries = new PairList<>();
		newMethodEntryKeys.forEach(newMethodEntryKey -> addedEntries.add(newMethodEntryKey, EMPTY_VALUE));

		// The commit entry stores the serialized set of prefixed method keys and is written in the
		// same batch as the method entries it lists.
		addedEntries.add(makeCommitEntryKey(commit), StorageUtils.serialize(newMethodEntryKeys));

		store.put(addedEntries);
	}

	/**
	 * Returns whether the given method or one of its cross annotation keys was
	 * executed at all.
	 */
	public boolean isMethodExecuted(AssociatedMethodInfo info) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		keys.add(makePrefixedMethodEntryKey(info.getUniformPath(), info));
		// Cross annotation keys are used as finished unprefixed keys. Only the type prefix is
		// added, so they match only if they have the exact form made by makeMethodEntryKey.
		keys.addAll(CollectionUtils.map(info.getCrossAnnotationKeys(), ExecutedMethodIndex::makePrefixedMethodEntryKey));

		// Stored values are empty arrays, not null, so only the existence of any one entry counts.
		return store.get(keys).stream().anyMatch(Objects::nonNull);
	}

	/**
	 * Generates a key for a key-value store entry describing the given commit.
	 * This entry signals that the commit was uploaded and also stores which method
	 * entries were added for this commit. Thus, it is used for performing
	 * rollbacks on the index by finding all relevant method entries for the
	 * processed commit.
	 */
	private static byte[] makeCommitEntryKey(CommitDescriptor commitDescriptor) {
		return EEntryType.COMMIT_ENTRY.prefixKey(commitDescriptor.toBranchTimestampKey());
	}

	/**
	 * Generates the key for a test gap indicator. The format is
	 * <method-path>#!#<method-name>#!#<hash>.
	 */
	public static String makeMethodEntryKey(String uniformPath, MethodInfo info) {
		// Example: "src/a.js", "foo" and hash "h1" give "src/a.js#!#foo#!#h1". If a method's hash
		// changes it gets a new key, and earlier executions no longer count for it.
		String[] parts = { uniformPath, info.getMethodName(), info.getHash() };
		return StringUtils.concat(parts, "#!#");
	}

	/** Generates the method info entry key prefixed with the method prefix type */
	private static byte[] makePrefixedMethodEntryKey(String uniformPath, MethodInfo info) {
		return makePrefixedMethodEntryKey(makeMethodEntryKey(uniformPath, info));
	}

	/** Generates the method info entry key prefixed with the method prefix type */
	private static byte[] makePrefixedMethodEntryKey(String unprefixedKey) {
		return EEntryType.METHOD_INFO_ENTRY.prefixKey(StringUtils.stringToBytes(unprefixedKey));
	}

	/**
	 * Deletes all entries corresponding to method traces uploaded after the specific
	 * <i>timestampByBranch</i> if they map to the given branch.
	 *
	 * @param timestampByBranch
	 *            maps every branch to roll back to a timestamp. Commits of that
	 *            branch with a timestamp up to and including it stay unaffected,
	 *            while commits with a later timestamp are rolled back, including
	 *            the method entries they added.
	 */
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		List<byte[]> keysToDelete = new ArrayList<>();

		// Keys are only collected here and removed in a single call afterwards, so the store is
		// not modified while it is being scanned.
		for (String branch : timestampByBranch.keySet()) {
			keysToDelete.addAll(determineKeysToDelete(timestampByBranch, branch));
		}

		store.remove(keysToDelete);
	}

	/**
	 * Finds all keys of commits and method entries that need to be deleted due to
	 * the rollback.
	 */
	private List<byte[]> determineKeysToDelete(Map<String, Long> timestampByBranch, String branch)
			throws StorageException {
		List<byte[]> keysToDelete = new ArrayList<>();
		List<byte[]> serializedMethodInfoKeysForCommit = new ArrayList<>();

		// Unboxing throws a NullPointerException if a branch maps to a null timestamp.
		long timestamp = timestampByBranch.get(branch);
		// Starting at timestamp + 1 keeps the commit at the limit itself. Example: a limit of 1000
		// starts the scan at 1001.
		byte[] beginCommitKey = makeCommitEntryKey(new CommitDescriptor(branch, timestamp + 1));
		byte[] endCommitKey = makeCommitEntryKey(CommitDescriptor.latestOnBranch(branch));
		store.scan(beginCommitKey, endCommitKey, new IKeyValueCallback() {

			@Override
			public synchronized void callback(byte[] key, byte[] value) {
				CommitDescriptor targetCommit = extractCommitFromPrefixedKey(key);

				// Only commits of a branch being rolled back, with a timestamp strictly above that
				// branch's limit, are deleted.
				if (timestampByBranch.containsKey(targetCommit.getBranchName())
						&& targetCommit.getTimestamp() > timestampByBranch.get(targetCommit.getBranchName())) {
					keysToDelete.add(key);
					// The value is the serialized set of method keys that this commit added.
					serializedMethodInfoKeysForCommit.add(value);
				}
			}

		});

		// The method keys are deserialized only after the scan has finished. Each set holds
		// prefixed method keys as byte arrays, as written by addExecutedMethods.
		for (byte[] methodInfoKeys : serializedMethodInfoKeysForCommit) {
			keysToDelete.addAll(
					(Collection<? extends byte[]>) StorageUtils.deserialize(methodInfoKeys));
		}
		return keysToDelete;
	}

	/** Extracts the CommitDescriptor from the prefixed commit key. */
	private static CommitDescriptor extractCommitFromPrefixedKey(byte[] rawKey) {
		// The leading commit prefix byte must be removed before the branch/timestamp key can be
		// parsed.
		return CommitDescriptor.fromBranchTimestampKey(EEntryType.COMMIT_ENTRY.removePrefixFromKey(rawKey));
	}
}
