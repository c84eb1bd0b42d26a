/*
 * Stores TestDetails per partition and uniform path on top of the partitioned index base, which
 * builds the storage keys. Reads come in three shapes: whole partitions by prefix scan, selected
 * paths in one or several partitions, and partition-and-path pairs. Reads over several partitions
 * are merged into one list aligned with the requested paths. Writes stamp each detail with the
 * commit timestamp and store only entries that differ from what is already stored.
 */
package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * An index for {@link TestDetails}
 */
@Index(name = TestDetailsIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED})
public class TestDetailsIndex extends PartitionedIndexBase<TestDetails> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "test-details";

	public TestDetailsIndex(IStore store) {
		super(store);
	}

	// Wraps the single partition in a one-element set, so both overloads share the
	// scan-then-batch-get path.
	public List<TestDetails> getAllTestDetails(String partition) throws StorageException {
		return getAllTestDetails(Collections.singleton(partition));
	}

	/* package */ List<TestDetails> getAllTestDetails(Set<String> partition) throws StorageException {
		// All keys are gathered first, so the values are fetched with a single store call.
		ArrayList<byte[]> keys = getAllKeysInPartitions(partition);
		return StorageUtils.deserializeValues(store.get(keys));
	}

	private ArrayList<byte[]> getAllKeysInPartitions(Set<String> partitions)
			throws StorageException {
		ArrayList<byte[]> keys = new ArrayList<>();
		for (String partition : partitions) {
			// Each partition is scanned with the partition key built from an empty path as the
			// prefix. The callback appends to one shared list, so keys follow the iteration order
			// of the partition set.
			store.scan(makeKey(partition, ""), new KeyCollectingCallback(keys));
		}
		return keys;
	}

	public List<TestDetails> getTestDetails(String partition, List<UniformPath> uniformPaths) throws StorageException {
		return getValuesForUniformPaths(partition, uniformPaths);
	}

	/** Returns a list of test details for the given paths. */
	public List<TestDetails> getTestDetails(List<PartitionAndPath> partitionAndPaths) throws StorageException {
		return getValues(partitionAndPaths);
	}

	public List<TestDetails> getTestDetails(Set<String> partitions, List<UniformPath> uniformPaths) throws StorageException {
		// The result maps each partition to a map from path string to details. Null values are
		// stripped before merging so a partition lacking a path cannot overwrite one that has it.
		// When a path is present in several partitions, the partition iterated last wins. Example:
		// path A is found in p1, and p2 returns null for A; without removeIf, putAll from p2 could
		// reset A to null.
		Map<String, Map<String, TestDetails>> partitionsToPathToTestDetails = getValuesForUniformPaths(new ArrayList<>(partitions), uniformPaths);
		Map<String, TestDetails> mergedTestDetails = new HashMap<>();
		for (Map<String, TestDetails> testDetailsMap : partitionsToPathToTestDetails.values()) {
			testDetailsMap.entrySet().removeIf(entry -> entry.getValue() == null);
			mergedTestDetails.putAll(testDetailsMap);
		}
		// The result has one entry per requested path, in request order, with null where no
		// partition holds that path.
		return CollectionUtils.map(uniformPaths, uniformPath -> mergedTestDetails.get(uniformPath.toString()));
	}

	/**
	 * Updates or stores the given test details in the index. After being
	 * written, each {@link TestDetails} object contains its current timestamp
	 * information.
	 */
	public void setTestDetails(String partition, CommitDescriptor lastChangedCommit,
							   PairList<String, TestDetails> uniformPathsAndTestDetails) throws StorageException {
		// Registers the partition before writing, so partition listings include it even if no
		// value ends up changed.
		addPartition(partition);
		PairList<String, TestDetails> uniformPathsAndTestDetailsToUpdate = new PairList<>();
		// Stored values are matched to the input by index i, so this relies on them coming back in
		// the same order as the requested paths.
		List<TestDetails> previousValues = getValues(partition, uniformPathsAndTestDetails.extractFirstList());
		for (int i = 0; i < uniformPathsAndTestDetails.size(); i++) {
			String uniformPath = uniformPathsAndTestDetails.getFirst(i);
			TestDetails testDetails = uniformPathsAndTestDetails.getSecond(i);
			TestDetails predecessor = previousValues.get(i);
			// Every incoming object is stamped, including the ones skipped below, so callers see
			// the timestamp on all of them.
			testDetails.setLastChangedTimestamp(lastChangedCommit.getTimestamp());
			// A path with no stored value has a null predecessor and is always written, because
			// equals with null is false. An equal predecessor leaves the stored entry untouched.
			if (!testDetails.equals(predecessor)) {
				uniformPathsAndTestDetailsToUpdate.add(uniformPath, testDetails);
			}

		}
		setValues(partition, uniformPathsAndTestDetailsToUpdate);
	}

	/** Remove test details for all given tests in the given partition. */
	public void removeTestDetails(String partition, List<String> deletedTests)
			throws StorageException {
		removeValues(partition, deletedTests);
	}

	/** Remove test details for given {@link PartitionAndPath}s . */
	public void removeTestDetails(Collection<PartitionAndPath> partitionAndDeletedTestPaths) throws StorageException {
		removeValues(partitionAndDeletedTestPaths);
	}

	/* package */ PairList<String, TestDetails> getPathsAndTestDetailValues(String partition) throws StorageException {
		// Fetches keys and values under the partition prefix in one call; each key is split into
		// partition and path, and only the path part is kept.
		PairList<byte[], byte[]> allInPartition = store.getEntriesStartingWith(makePartitionKeyPrefix(partition));
		PairList<String, TestDetails> result = new PairList<>();
		for (Pair<byte[], byte[]> pair : allInPartition) {
			String uniformPath = splitKey(StringUtils.bytesToString(pair.getFirst())).getSecond();
			TestDetails testDetail = (TestDetails) StorageUtils.deserialize(pair.getSecond());
			result.add(uniformPath, testDetail);
		}
		return result;
	}
}
