package com.melnevo.index.external.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Migrates branches in branched stores. See {@link #migrateAndWriteStoreEntry(byte[], byte[])}.
 */
public class BranchRenamingBranchedStoreWriter {
	/** How many references to update in a single write batch. */
	private static final int REFERENCE_BATCH_WRITE_SIZE = 1000;

	/** Buffers writes to the output store. See {@link #flushCache()}. */
	private final PairList<byte[], byte[]> keyValueWriteCache = new PairList<>();

	/**
	 * Number of bytes in key-value pairs (not in references!) currently in the cache. See
	 * {@link #flushCache()}.
	 */
	private int currentCacheSize = 0;

	/** Stores references that must be updated. See {@link #finishWrite()}. */
	private final IStore referencesToUpdate;

	/**
	 * Stores a mapping of old references to new references or actual values. All references stored in
	 * {@link #referencesToUpdate} must be updated using this store. See {@link #finishWrite()}.
	 */
	private final IStore oldReferencesToNewReferencesOrActualValues;

	/** Raw branched store to which all writes are delegated. */
	private final IStore rawOutputStore;

	/** The used branch renaming. */
	private final Map<String, String> oldToNewBranchNames;

	/** Limit of how many bytes are cached in {@link #keyValueWriteCache} before being flushed to the store. */
	private final int maxCacheSize;

	/**
	 * Create new branched store writer.
	 *
	 * <p>
	 * It is crucial that all entries of a particular store are written to this writer before calling
	 * {@link #finishWrite()}.
	 *
	 * @param rawOutputStore      The raw output store to write to.
	 * @param oldToNewBranchNames The mapping of old branch names to new branch names.
	 * @param maxCacheSize        the limit of how many bytes key/values can be cached before flushing.
	 * @param tempStoreFactory    a factory for the temporary stores that contain the reference updates
	 */
	public BranchRenamingBranchedStoreWriter(IStore rawOutputStore, Map<String, String> oldToNewBranchNames,
			int maxCacheSize, IFactory<IStore, StorageException> tempStoreFactory) throws StorageException {
		// The mapping must be injective: two old branches renamed to the same new name would merge
		// their commits and head pointers into one branch. Comparing the map size with the number
		// of distinct targets detects this, e.g. 3 entries with 2 distinct values fails.
		Set<String> uniqueValues = new HashSet<>(oldToNewBranchNames.values());
		CCSMAssert.isTrue(oldToNewBranchNames.size() == uniqueValues.size(), () -> {
			Set<String> nonUniqueBranchesMappedTo = CollectionUtils
					.differenceSet(oldToNewBranchNames.values(), uniqueValues);
			return "The old to new branch names mapping must be bijective but the following branches were mapped to multiple times: " + nonUniqueBranchesMappedTo;
		});

		this.rawOutputStore = rawOutputStore;
		this.oldToNewBranchNames = oldToNewBranchNames;
		this.maxCacheSize = maxCacheSize;
		// Two separate temporary stores so that deferred references and the old-to-new reference
		// mapping never share a key space.
		this.referencesToUpdate = tempStoreFactory.create();
		this.oldReferencesToNewReferencesOrActualValues = tempStoreFactory.create();
	}

	/**
	 * Rewrites of a single entry in a branched store export file and persists the new value in the output store.
	 * The input values are expected to be read from the input store via {@link BranchCommitReadingStore} wrapper function.
	 *
	 * <p>
	 * Since reference values MUST be updated only when all values are known, they are only added to
	 * {@link #referencesToUpdate}. It is the caller's responsibility to call {@link #finishWrite()} when all data from
	 * the branched store has been written to this writer.
	 */
	public void migrateAndWriteStoreEntry(byte[] key, byte[] value) throws StorageException {
		// Prefix checks run in this order and the first match wins; any key matching none of the
		// three prefixes is treated as regular repository content.
		if (ByteArrayUtils.isPrefix(BranchCommitReadingStore.COMMIT_KEY_PREFIX, key)) {
			migrateCommitEntry(key, value);
		} else if (ByteArrayUtils.isPrefix(BranchCommitReadingStore.HEAD_COMMIT_KEY_PREFIX, key)) {
			migrateHeadEntry(key, value);
		} else if (ByteArrayUtils.isPrefix(BranchCommitReadingStore.DATA_KEY_PREFIX, key)) {
			migrateDataEntry(key, value);
		} else {
			migrateRegularEntry(key, value);
		}

		// Flush the cache when reaching the designed limit
		if (currentCacheSize >= maxCacheSize) {
			flushCache();
		}
	}

	/** Writes the given raw key/value to the cache and updates the current cache size accordingly. */
	private void storeInCache(byte[] migratedKey, byte[] migratedValue) {
		// Only key and value lengths count; deferred references go to a temporary store and are
		// not part of this size.
		currentCacheSize += migratedValue.length + migratedKey.length;
		keyValueWriteCache.add(migratedKey, migratedValue);
	}

	/** Flushes the cache to the underlying store. */
	private void flushCache() throws StorageException {
		rawOutputStore.put(keyValueWriteCache);
		keyValueWriteCache.clear();
		currentCacheSize = 0;
	}

	/**
	 * Migrates an entry with a "regular" commit-key / value pair. These represent repository content (stored by branch
	 * and commit) and thus will only have their branch names migrated.
	 */
	private void migrateRegularEntry(byte[] key, byte[] value) throws StorageException {
		// A reference cannot be resolved yet because its data entry may appear later in the input,
		// so only its key is rewritten now and the value is stored as is.
		if (!BranchCommitReadingStore.isActualValueOrTombStone(value)) {
			// Value is a reference: defer its update until all values have been migrated
			referencesToUpdate.put(fixRegularKey(key), value);
			return;
		}

		byte[] migratedValue = getMigratedValue(value);
		byte[] fixedKey = fixRegularKey(key);
		// Rewriting branch names may turn an actual value into one that has to be stored by
		// reference, so the result is checked again instead of reusing the first check.
		if (BranchCommitReadingStore.isActualValueOrTombStone(migratedValue)) {
			storeInCache(fixedKey, migratedValue);
		} else {
			// The migrated value is stored under a data key derived from itself, and the regular
			// key then points to that reference key.
			byte[] referenceKey = CommitLayeringBranchingLayer.createReferenceKey(migratedValue);
			storeInCache(BranchCommitReadingStore.dataKey(referenceKey), migratedValue);
			storeInCache(fixedKey, referenceKey);
		}
	}

	/** Parses the key and fixes the branch name of the commit name in the key. */
	private byte[] fixRegularKey(byte[] key) {
		// The split is limited to two parts so that separators inside the trailing part of the key
		// are kept.
		List<byte[]> parts = ByteArrayUtils.split(key, BranchCommitReadingStore.COMMIT_KEY_SEPARATOR, 2);
		CCSMAssert.isTrue(parts.size() == 2, () -> "Split of regular entry key should yield two parts but got " + CollectionUtils
				.map(parts, ByteArrayUtils::hexDump) + " for commit key " + ByteArrayUtils.hexDump(key));
		return ByteArrayUtils.concat(fixCommitName(parts.get(0)), BranchCommitReadingStore.COMMIT_KEY_SEPARATOR,
				parts.get(1));
	}

	/** Rewrites the given key and the commit name being set. */
	private void migrateHeadEntry(byte[] headKey, byte[] headCommitName) {
		String branchName = BranchCommitInfoBasedBranchingLayerBase.extractBranchNameFromHeadKey(headKey);
		byte[] newHeadCommitName = fixCommitName(headCommitName);

		// Heads of branches not in the mapping keep their key, but their commit name is still
		// passed through fixCommitName.
		byte[] newHeadKey = headKey;
		if (oldToNewBranchNames.containsKey(branchName)) {
			newHeadKey = BranchCommitInfoBasedBranchingLayerBase.createHeadKey(oldToNewBranchNames.get(branchName));
		}

		storeInCache(newHeadKey, newHeadCommitName);
	}

	/** Rewrites the branch part of the commit name. */
	private byte[] fixCommitName(byte[] commitName) {
		// A null commit name, such as a missing parent, is passed through unchanged.
		if (commitName == null) {
			return null;
		}

		Pair<String, Long> parsedCommit = BranchCommitInfoBasedBranchingLayerBase.parseCommitName(commitName);
		String branchName = parsedCommit.getFirst();
		if (oldToNewBranchNames.containsKey(branchName)) {
			return BranchCommitInfoBasedBranchingLayerBase
					.createCommitName(oldToNewBranchNames.get(branchName), parsedCommit.getSecond());
		}
		return commitName;
	}

	/** Migrates the branch name part of all commit values of a commit key. */
	private void migrateCommitEntry(byte[] commitKey, byte[] serializedBranchCommitInfo) throws StorageException {
		BranchCommitInfo oldBranchCommitInfo = StorageUtils.deserialize(serializedBranchCommitInfo);
		// The predecessor array is rewritten in place and then handed to the new BranchCommitInfo.
		byte[][] allDeltaPredecessorCommitNames = oldBranchCommitInfo.getAllDeltaPredecessorCommitNames();
		if (allDeltaPredecessorCommitNames != null) {
			for (int i = 0; i < allDeltaPredecessorCommitNames.length; i++) {
				allDeltaPredecessorCommitNames[i] = fixCommitName(allDeltaPredecessorCommitNames[i]);
			}
		}

		BranchCommitInfo fixedBranchCommitInfo = new BranchCommitInfo(fixCommitName(oldBranchCommitInfo.getCommitName()),
				fixCommitName(oldBranchCommitInfo.getParentCommitName()), allDeltaPredecessorCommitNames,
				oldBranchCommitInfo.getDepth(), oldBranchCommitInfo.getStatus());
		// The commit key is rebuilt from the renamed commit name so that key and stored info refer
		// to the same branch.
		byte[] fixedCommitKey = BranchCommitInfoBasedBranchingLayerBase
				.commitKey(fixCommitName(BranchCommitInfoBasedBranchingLayerBase.extractCommitNameFromCommitKey(commitKey)));

		storeInCache(fixedCommitKey, StorageUtils.serialize(fixedBranchCommitInfo));
	}

	/**
	 * Migrates a data entry and records the mapping from its old reference to the new reference or actual value in
	 * {@link #oldReferencesToNewReferencesOrActualValues}.
	 */
	private void migrateDataEntry(byte[] dataKey, byte[] value) throws StorageException {
		byte[] newValue = getMigratedValue(value);
		byte[] oldReferenceKey = BranchCommitReadingStore.extractReferenceHash(dataKey);
		// Old references are resolved later in finishWrite through this mapping, because the
		// content, and thus the reference key of the value, may change after renaming.
		if (BranchCommitReadingStore.isActualValueOrTombStone(newValue)) {
			// are either actual values or tomb-stones, in either case they are written to a temporary store for now
			oldReferencesToNewReferencesOrActualValues.put(oldReferenceKey, newValue);
		} else {
			// stored under a new reference key, so both key and value are updated
			byte[] referenceKey = CommitLayeringBranchingLayer.createReferenceKey(newValue);
			oldReferencesToNewReferencesOrActualValues.put(oldReferenceKey, referenceKey);
			byte[] newReferenceKey = BranchCommitReadingStore.dataKey(referenceKey);
			storeInCache(newReferenceKey, newValue);
		}
	}

	/**
	 * If the given value is a serialized stream, rewrites all serialized {@link CommitDescriptor}s it contains.
	 **/
	private byte[] getMigratedValue(byte[] value) throws StorageException {
		try {
			// Values that are not serialized object streams cannot contain commit descriptors, so
			// they are returned unchanged.
			if (!SerializedEntityParser.isSerializedObjectStream(value)) {
				return value;
			}
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			migrateAllCommitDescriptors(entityPool, oldToNewBranchNames);
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Updates all references that have previously only been added to {@link #referencesToUpdate}. This method must be
	 * called after all commit data has been written to this writer.
	 */
	public void finishWrite() throws StorageException {
		PairList<byte[], byte[]> updatedReferences = new PairList<>();

		// first flush the cache to make sure that the reference update does not overtake
		// normal inserts/updates and falsify the key mapping
		if (!keyValueWriteCache.isEmpty()) {
			// Cached data entries have to reach the output store before references to them are
			// written.
			flushCache();
		}

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] reference) throws StorageException {
				byte[] referenceToWrite = reference;
				// A reference with no recorded mapping is written unchanged.
				byte[] newValue = oldReferencesToNewReferencesOrActualValues.get(referenceToWrite);
				if (newValue != null) {
					referenceToWrite = newValue;
				}

				updatedReferences.add(key, referenceToWrite);
				// References are written in batches of REFERENCE_BATCH_WRITE_SIZE to limit memory
				// use during the scan.
				if (updatedReferences.size() >= REFERENCE_BATCH_WRITE_SIZE) {
					rawOutputStore.put(updatedReferences);
					updatedReferences.clear();
				}
			}
		};

		// The empty prefix scans every deferred reference. Exceptions raised inside the callback
		// are collected and rethrown after the scan.
		referencesToUpdate.scan(new byte[] {}, callback);
		callback.throwCaughtException();

		// Writes the remaining batch of fewer than REFERENCE_BATCH_WRITE_SIZE entries, which may
		// be empty.
		rawOutputStore.put(updatedReferences);

		// sanity checks
		validateStore();
	}

	/** Validate that the migrated store is sane. */
	private void validateStore() throws StorageException {
		Map<String, List<ParentedCommitDescriptor>> parentedCommitsByBranch = HistoryUtils
				.<ParentedCommitDescriptor>extractCommitDescriptorsFromRawBranchedStore(new CommitLayeringBranchingLayer(rawOutputStore))
				.stream().collect(Collectors.groupingBy(CommitDescriptor::getBranchName));

		Map<ParentedCommitDescriptor, ParentedCommitDescriptor> commitsWithBadParent = new HashMap<>();

		for (List<ParentedCommitDescriptor> commits : parentedCommitsByBranch.values()) {
			validateCommitsOnBranch(commits, commitsWithBadParent);
		}

		// Bad parents are only logged as a warning and do not fail the migration.
		if (!commitsWithBadParent.isEmpty()) {
			LogManager.getLogger()
					.warn("Encountered commits with bad parents: " + commitsWithBadParent.keySet());
		}
	}

	/**
	 * Checks whether the given commits form an unbroken linear history. Stores any wrong commits in
	 * {@code commitsWithBadParent}.
	 */
	private static void validateCommitsOnBranch(List<ParentedCommitDescriptor> commits,
			Map<ParentedCommitDescriptor, ParentedCommitDescriptor> commitsWithBadParent) {
		if (commits.isEmpty()) {
			return;
		}

		// Sorted order is taken as the linear history, so each commit is expected to have its
		// predecessor in that order as its first parent.
		List<ParentedCommitDescriptor> orderedCommits = CollectionUtils.sort(commits);

		ParentedCommitDescriptor firstCommit = orderedCommits.get(0);
		CCSMAssert.isTrue(firstCommit.getParentCommits().size() <= 1,
				() -> "Expected one or zero parents for first commit on branch " + firstCommit + " but got: " + firstCommit
						.getParentCommits());
		ParentedCommitDescriptor currentParentCommit = firstCommit;
		for (int i = 1; i < orderedCommits.size(); i++) {
			ParentedCommitDescriptor commit = orderedCommits.get(i);
			CCSMAssert.isTrue(commit.getParentCommits().size() <= 1,
					() -> "Expected at most one parent for commit " + commit + " but got: " + commit.getParentCommits());
			// Only a mismatch is recorded; the commit still becomes the expected parent of the
			// next one.
			if (!Objects.equals(currentParentCommit, commit.getFirstParentCommit())) {
				commitsWithBadParent.put(commit, currentParentCommit);
			}
			currentParentCommit = commit;
		}
	}

	/**
	 * Renames branches in the given {@link SerializedEntityPool}. Searches for all serialized CommitDescriptors in the
	 * pool and changes branch names according to the {@code oldToNewBranchNames} map. This map must be bijective as
	 * branches may be renamed in any order.
	 *
	 * @throws StorageException When the pool could not be parsed.
	 */
	public static void migrateAllCommitDescriptors(SerializedEntityPool entityPool,
			Map<String, String> oldToNewBranchNames) throws StorageException {
		if (entityPool == null) {
			return;
		}
		try {
			List<SerializedObject> commits = getSerializedObjects(entityPool,
					"org.solmerio.engine.index.shared.CommitDescriptor",
					"org.solmerio.engine.index.shared.ParentedCommitDescriptor",
					"org.solmerio.engine.index.shared.RichCommitDescriptor");

			Set<Integer> renamedHandles = new HashSet<>();
			for (SerializedObject commit : commits) {
				// The branch name field holds a handle to a pooled string object. Renaming that
				// shared object renames it for every descriptor referencing it, which is why the
				// mapping must be injective.
				Integer handle = (Integer) commit.getFieldValue("branchName");
				if (!renamedHandles.add(handle)) {
					continue;
				}
				SerializedStringObject branchNameObject = entityPool.getEntity(handle, SerializedStringObject.class);
				String branchName = branchNameObject.getValue();
				if (oldToNewBranchNames.containsKey(branchName)) {
					branchNameObject.setValue(oldToNewBranchNames.get(branchName));
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Find instances of one of the given classes in the pool. */
	private static List<SerializedObject> getSerializedObjects(SerializedEntityPool entityPool, String... classes)
			throws IOException {
		List<SerializedObject> commits = new ArrayList<>();
		for (String aClass : classes) {
			SerializedClass commitClass = entityPool.findClass(aClass);
			commits.addAll(SerializedEntityUtils.findInstancesOf(commitClass, entityPool));
		}
		return commits;
	}

}
