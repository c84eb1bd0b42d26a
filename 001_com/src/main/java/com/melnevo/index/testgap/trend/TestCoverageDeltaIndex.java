package com.melnevo.index.testgap.trend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that keeps a timestamped record of every file covered by tests, per
 * branch and partition. This data can later be used to track which files have
 * been tested in a range of commits.
 */
@Index(name = TestCoverageDeltaIndex.INDEX_NAME)
public class TestCoverageDeltaIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	public static final String INDEX_NAME = "test-delta";

	/** Value stored for each entry; only the key carries information. */
	private static final byte[] TESTED_MARKER_VALUE = new byte[0];

	public TestCoverageDeltaIndex(IStore store) {
		super(store);
	}

	/**
	 * Builds a key from the commit timestamp bytes followed by branch, uniform
	 * path and partition joined by the key separator.
	 */
	private static byte[] makeKey(CommitDescriptor commit, PartitionAndPath partitionAndUniformPath) {
		// The timestamp bytes come first, so keys sort by time before branch. That lets range
		// scans select a time window directly, independent of branch.
		byte[] timestampBytes = ByteArrayUtils.longToByteArray(commit.getTimestamp());
		// The fields are joined with "#!#". decodeKey splits on KEY_SEPARATOR_PATTERN and expects
		// branch, path and partition at indices 0, 1 and 2, so this order must not change.
		String suffix = StringUtils
				.concat(Arrays.asList(commit.getBranchName(), partitionAndUniformPath.getUniformPath(),
						partitionAndUniformPath.getPartition()), "#!#");

		return ByteArrayUtils.concat(timestampBytes, StringUtils.stringToBytes(suffix));
	}

	/** Decodes a key created by {@link #makeKey(CommitDescriptor, PartitionAndPath)}. */
	private static Pair<CommitDescriptor, PartitionAndPath> decodeKey(byte[] key) {
		// The first 8 bytes are the long timestamp written by makeKey, and the remaining bytes are
		// the joined string suffix.
		long timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key, 0, 8));
		String suffix = StringUtils.bytesToString(Arrays.copyOfRange(key, 8, key.length));
		String[] parts = PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(suffix);

		// PartitionAndPath takes the partition first, so parts[2] and parts[1] are swapped
		// relative to their order in the key.
		return new Pair<>(new CommitDescriptor(parts[0], timestamp), new PartitionAndPath(parts[2], parts[1]));
	}

	private SetMap<CommitDescriptor, PartitionAndPath> collectEntriesInRange(long beginTimestamp, long endTimestamp,
			Predicate<PartitionAndPath> shouldInclude) throws StorageException {
		SetMap<CommitDescriptor, PartitionAndPath> pathsAndPartitionsByCommit = new SetMap<>();

		byte[] beginKey = ByteArrayUtils.longToByteArray(beginTimestamp);
		byte[] endKey = ByteArrayUtils.longToByteArray(endTimestamp);
		// Access to the result map is synchronized because the callback can be invoked
		// concurrently.
		store.scan(beginKey, endKey, (key, value) -> {
			Pair<CommitDescriptor, PartitionAndPath> decodedKey = decodeKey(key);
			PartitionAndPath partitionAndPath = decodedKey.getSecond();
			synchronized (pathsAndPartitionsByCommit) {
				if (shouldInclude.test(partitionAndPath)) {
					pathsAndPartitionsByCommit.add(decodedKey.getFirst(), partitionAndPath);
				}
			}
		});
		return pathsAndPartitionsByCommit;
	}

	/**
	 * Add covered files report to this index for later queries.
	 */
	public void addCoveredFiles(CommitDescriptor commit, List<PartitionAndPath> partitionAndUniformPaths)
			throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		partitionAndUniformPaths
				.forEach(partitionAndPath -> keysValues.add(makeKey(commit, partitionAndPath), TESTED_MARKER_VALUE));
		store.put(keysValues);
	}

	/**
	 * Remove covered files report from this index for this commit.
	 */
	public void removeEntry(CommitDescriptor commit) throws StorageException {
		byte[] timestampBytes = ByteArrayUtils.longToByteArray(commit.getTimestamp());
		// The separator is appended so a branch name that is a prefix of another, such as "dev"
		// and "dev2", doesn't also match.
		byte[] branchPrefixBytes = StringUtils.stringToBytes(commit.getBranchName() + "#!#");
		store.removeByPrefix(ByteArrayUtils.concat(timestampBytes, branchPrefixBytes));
	}

	/**
	 * Returns a summary of the statistics of the commits where files have been
	 * tested in the given time range for the given partitions. Summaries are
	 * stored by the partition that their metrics belong to.
	 */
	public Map<String, LongSummaryStatistics> getTestSummaryStatistics(long beginTimestamp, long endTimestamp,
			List<String> partitions, Predicate<String> pathFilter) throws StorageException {
		// Duplicate partition names in the list make toMap throw IllegalStateException. Every
		// requested partition gets a statistics object even when nothing matched, and then its
		// count is 0.
		Map<String, LongSummaryStatistics> result = partitions.stream()
				.collect(Collectors.toMap(partitionName -> partitionName, partitionName -> new LongSummaryStatistics()));
		Set<String> uniquePartitions = result.keySet();
		SetMap<CommitDescriptor, PartitionAndPath> pathsAndPartitionsByCommit = collectEntriesInRange(beginTimestamp,
				endTimestamp, partitionAndPath -> pathFilter.test(partitionAndPath.getUniformPath())
						&& uniquePartitions.contains(partitionAndPath.getPartition()));
		// Commits are grouped per partition as a set, so a commit that covered several files in
		// one partition counts once for that partition.
		SetMap<String, CommitDescriptor> commitsByPartition = new SetMap<>();
		pathsAndPartitionsByCommit.forEach(commitAndPartitonAndPathEntry -> {
			commitAndPartitonAndPathEntry.getValue().forEach(partitionAndPath -> commitsByPartition
					.add(partitionAndPath.getPartition(), commitAndPartitonAndPathEntry.getKey()));
		});
		commitsByPartition.forEach(entry -> {
			LongSummaryStatistics summary = result.get(entry.getKey());
			entry.getValue().forEach(commit -> summary.accept(commit.getTimestamp()));
		});
		return result;
	}

	/**
	 * Returns a summary of the statistics of the commits where files have been
	 * tested in the given time range, over all partitions.
	 */
	public LongSummaryStatistics getTestSummaryStatistics(long beginTimestamp, long endTimestamp,
			Predicate<String> pathFilter) throws StorageException {
		SetMap<CommitDescriptor, PartitionAndPath> pathsAndPartitionsByCommit = collectEntriesInRange(beginTimestamp,
				endTimestamp, partitionAndPath -> pathFilter.test(partitionAndPath.getUniformPath()));

		LongSummaryStatistics result = new LongSummaryStatistics();
		// Each commit counts once no matter how many files or partitions it covered, so count is
		// the number of distinct commits and min/max are their timestamps.
		pathsAndPartitionsByCommit.getKeys().forEach(commit -> result.accept(commit.getTimestamp()));
		return result;
	}

	/**
	 * Implementation of {@link IRollbackableIndex#performRollback(Map)}
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// An empty map makes get() throw NoSuchElementException. The earliest rollback timestamp
		// bounds a single scan over all branches, since keys sort by time first.
		long beginTimestamp = timestampByBranch.values().stream().min(Long::compare).get();
		byte[] beginKey = ByteArrayUtils.longToByteArray(beginTimestamp);
		List<byte[]> keysToDelete = new ArrayList<>();
		store.scanKeys(beginKey, null, (key, value) -> {
			CommitDescriptor commit = decodeKey(key).getFirst();
			String branchName = commit.getBranchName();
			if (timestampByBranch.containsKey(branchName)
					&& timestampByBranch.get(branchName) < commit.getTimestamp()) {
				synchronized (keysToDelete) {
					keysToDelete.add(key);
				}
			}
		});
		store.remove(keysToDelete);
	}
}
