/*
 * Records which external-upload partitions exist per branch. Each entry is a long keyed by a type
 * prefix, the partition and the branch, and holds the commit timestamp of the first upload. Every
 * partition is written under an "all:" key, and also under a "coverage:" key when the upload
 * carries coverage. The listing methods read back one prefix and collapse branches into a sorted
 * list without duplicates. Rollback uses the stored first-upload timestamps to drop entries that
 * first appeared after a branch's rollback point.
 */
package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores all partitions of external analysis uploads, together with
 * the timestamp of the first upload per partition and branch.
 */
@Index(name = ExternalAnalysisPartitionIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ExternalAnalysisPartitionIndex extends LongIndex implements IProjectIndex, IRollbackableIndex {

	/**
	 * Keys have the form prefix + partition + separator + branch. For partition "unit" on branch
	 * "main" with coverage, this gives "all:unit#!#main" and "coverage:unit#!#main".
	 */
	private static final String KEY_SEPARATOR = "#!#";
	private static final String COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX = "coverage:";
	private static final String ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX = "all:";
	public static final String INDEX_NAME = "external-analysis-partitions";

	public ExternalAnalysisPartitionIndex(IStore store) {
		super(store);
	}

	/**
	 * Gets all partitions including partition that only contain integration tests,
	 * performance tests, ...
	 */
	public List<String> getAllPartitions() throws StorageException {
		return getCoveragePartitions(ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX);
	}

	/** Gets all partitions that contain coverage */
	public List<String> getCoveragePartitions() throws StorageException {
		return getCoveragePartitions(COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX);
	}

	private List<String> getCoveragePartitions(String keyPrefix) throws StorageException {
		Set<String> partitions = new HashSet<>();
		List<String> keys = getKeysStartingWith(keyPrefix);
		for (String key : keys) {
			// Strips the prefix and keeps the part before the separator, so "all:unit#!#main" and
			// "all:unit#!#dev" add "unit" to the set only once.
			partitions.add(StringUtils.stripPrefix(key, keyPrefix).split(KEY_SEPARATOR)[0]);
		}
		return CollectionUtils.sort(partitions);
	}

	/**
	 * Stores a partition in the index. The timestamp is used for rollbacks. It will
	 * <em>not</em> update the timestamp for existing partitions.
	 */
	public void addPartition(String partition, CommitDescriptor commit, boolean hasCoverage) throws StorageException {
		// Every partition is registered under the all-types prefix, and under the coverage prefix
		// only when hasCoverage is true. Coverage partitions written here are therefore a subset
		// of all partitions.
		storePartition(ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX, partition, commit);
		if (hasCoverage) {
			storePartition(COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX, partition, commit);
		}
	}

	private void storePartition(String keyPrefix, String partition, CommitDescriptor commit) throws StorageException {
		setValueIfUnset(makeKey(keyPrefix, partition, commit.getBranchName()), commit.getTimestamp());
	}

	private void setValueIfUnset(String key, long timestamp) throws StorageException {
		Long value = getValue(key);
		if (value == null) {
			setValue(key, timestamp);
		} else {
			// An existing entry keeps its earlier timestamp, so a later upload changes nothing,
			// while a timestamp lower than the stored one fails the assertion.
			CCSMAssert.isTrue(timestamp >= value,
					"Got a lower timestamp than already stored. " + "Stored timestamp: " + value + " new value: "
							+ timestamp);
		}
	}

	private static String makeKey(String keyPrefix, String partition, String branch) {
		return keyPrefix + partition + KEY_SEPARATOR + branch;
	}

	/** Validates the name of a partition. */
	public static void validatePartitionName(String name) throws StorageException {
		if (name.isEmpty()) {
			throw new StorageException("Partition name may not be empty.");
		}
		if (name.contains("##")) {
			throw new StorageException("Partition name may not contain '##'.");
		}
	}

	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		List<String> keysToCheckForDeletion = new ArrayList<>();
		for (String key : getAllKeys()) {
			// Both prefixes are stripped before splitting, so index 1 is the branch name whichever
			// prefix the key carries.
			String branch = removePrefix(key).split(KEY_SEPARATOR)[1];
			Long rollbackTimestamp = timestampByBranch.get(branch);
			if (rollbackTimestamp != null) {
				keysToCheckForDeletion.add(key);
			}
		}

		// Values for all candidate keys are fetched in one call, and the loop below pairs them
		// with the keys by position.
		List<Long> values = getValues(keysToCheckForDeletion);

		List<String> keysToDelete = new ArrayList<>();
		for (int i = 0; i < keysToCheckForDeletion.size(); i++) {
			Long timestamp = values.get(i);
			String branch = removePrefix(keysToCheckForDeletion.get(i)).split(KEY_SEPARATOR)[1];
			// Unboxing cannot hit null here, because only keys whose branch has a rollback
			// timestamp were collected. Example: a rollback to 1000 on "main" deletes an entry
			// stored at 1500 but keeps ones at 1000 or 800.
			if (timestampByBranch.get(branch) < timestamp) {
				keysToDelete.add(keysToCheckForDeletion.get(i));
			}
		}

		removeValues(keysToDelete);
	}

	private static String removePrefix(String key) {
		String keyWithoutPrefix = StringUtils.stripPrefix(key, ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX);
		return StringUtils.stripPrefix(keyWithoutPrefix, COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX);
	}
}
