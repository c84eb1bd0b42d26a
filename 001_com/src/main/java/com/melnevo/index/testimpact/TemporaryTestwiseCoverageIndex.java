package com.melnevo.index.testimpact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index which temporarily stores testwise coverage information <b>for
 * individual partitions</b>, keyed by commit, partition and test.
 */
@Index(name = TemporaryTestwiseCoverageIndex.INDEX_NAME)
public class TemporaryTestwiseCoverageIndex extends
		PartitionedIndexBase<MultiFileRangeCoverageInfo> implements IProjectIndex, IRollbackableIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "temp-testwise-coverage";

	/** Constructor */
	public TemporaryTestwiseCoverageIndex(IStore store) {
		super(store);
	}

	/** Sets the given coverage information for the given commit and partition. */
	public void setCoverageInfos(CommitDescriptor commitDescriptor, String partition,
								 PairList<String, MultiFileRangeCoverageInfo> uniformPathsAndCoverageInfos) throws StorageException {
		// The stored key is commit string plus partition, and each test path adds a third part.
		// performRollback relies on the commit-string prefix, and convertKeyToPartitionAndTest
		// relies on the three parts.
		setValues(makeKey(commitDescriptor.toString(), partition), uniformPathsAndCoverageInfos);
	}

	/** Retrieves a map of coverage information infos for the given partition and test. */
	public Map<PartitionAndTest, MultiFileRangeCoverageInfo> getCoverageInfos(List<String> keys)
			throws StorageException {
		Map<PartitionAndTest, MultiFileRangeCoverageInfo> infos = new HashMap<>();
		// The returned values line up with the keys by position, so index i refers to the same
		// entry in both lists.
		List<byte[]> serializedData = store.getWithStrings(keys);
		for (int i = 0; i < keys.size(); ++i) {
			String rawKey = keys.get(i);
			// skip the key holding the partition list
			if (rawKey.equals("#-#partition-list#-#")) {
				continue;
			}
			MultiFileRangeCoverageInfo info = (MultiFileRangeCoverageInfo) StorageUtils
					.deserialize(serializedData.get(i));
			// Keys without a stored value are dropped, so the map may hold fewer entries than
			// there are keys.
			if (info != null) {
				// Keys from different commits with the same partition and test collide here, and
				// the one later in the list wins.
				infos.put(convertKeyToPartitionAndTest(rawKey), info);
			}
		}
		return infos;
	}

	/** Removes raw database keys. */
	public void removeRawKeys(List<String> keys) throws StorageException {
		store.removeWithStrings(keys);
	}

	/**
	 * Performs rollback of the index.
	 *
	 * 'timestampByBranch' maps branch names to the timestamp the branch was
	 * rolled back to. Entries of commits on these branches that are newer than
	 * that timestamp are removed.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// Partitions of this index have the form commit plus partition. Branches missing from the
		// map are kept, and a commit exactly at the rollback timestamp is kept because the
		// comparison is strict.
		List<CommitDescriptor> commitsToRemove = getPartitions().stream().map(
						TemporaryTestwiseCoverageIndex::convertPartitionToCommit)
				.filter(commit -> timestampByBranch.containsKey(commit.getBranchName()))
				.filter(commit -> commit.getTimestamp() > timestampByBranch.get(commit.getBranchName()))
				.collect(Collectors.toList());
		for (CommitDescriptor commitDescriptor : commitsToRemove) {
			// Removing by the commit-string prefix deletes every partition and test stored for
			// that commit.
			store.removeByPrefix(StringUtils.stringToBytes(commitDescriptor.toString()));
		}
	}

	/** Construct a new commit from a partition key. */
	private static CommitDescriptor convertPartitionToCommit(String key) {
		// A limit of 2 keeps any further separators inside the second part, so only the text
		// before the first separator is parsed as the commit.
		String[] parts = KEY_SEPARATOR_PATTERN.split(key, 2);

		CCSMAssert.isTrue(parts.length == 2, "Invalid key given " + key);
		return CommitDescriptor.fromStringRepresentation(parts[0]);
	}

	/** Extracts partition and test from a raw key of the form commit, partition, test. */
	private static PartitionAndTest convertKeyToPartitionAndTest(String key) {
		// A limit of 3 keeps separators that occur inside the test name within parts[2].
		String[] parts = KEY_SEPARATOR_PATTERN.split(key, 3);
		CCSMAssert.isTrue(parts.length == 3, "Invalid key given " + key);
		return new PartitionAndTest(parts[1], parts[2]);
	}

}
