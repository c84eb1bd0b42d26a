package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Stores timestamps for when a method was last tested.
 *
 * The timestamp entry for a method M in a file of partition P is stored with the key P#!#M
 *
 * To get all timestamps the timestamp keys can be prefixed by the available partitions
 */
@Index(name = MethodLastTestedIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodLastTestedIndex extends LongIndex implements IProjectIndex {

	/**
	 * Constant used to signal "the timestamp was latest at record time, but we don't want to track this timestamp".
	 */
	/* package */ static final long LATEST = -42;

	/** Name of this index. */
	public static final String INDEX_NAME = "tga-last-tested";

	/** key to store the list of partitions */
	private static final String PARTITION_KEY = "__PARTITIONS__";

	/**
	 * Caches the set of partitions stored in this index. Always contains a superset of the partitions in the index.
	 * Should be empty in the stores not used by a writer.
	 */
	private final Set<String> cachedPartitions = Collections.synchronizedSet(new HashSet<>());

	// Creates the index over the given store.
	public MethodLastTestedIndex(IStore store) {
		super(store);
	}

	// The partition list lives in the same store under a reserved key that must not appear as a
	// method entry.
	protected boolean isHiddenKey(String key) {
		return key.equals(PARTITION_KEY);
	}

	/**
	 * Returns the list of partitions for which data is stored in this index.
	 */
	public List<String> getPartitions()
			throws StorageException {
		// A missing partition list reads as empty, so lookups on a fresh index return nothing
		// rather than failing.
		return CollectionUtils
				.emptyIfNull(StorageUtils.deserializeStringList(store.getWithString(PARTITION_KEY)));
	}

	/**
	 * Ensures that the provided partitions are present in the index. Should be only called by the write store holder.
	 */
	private void addPartitions(Collection<String> partitions)
			throws StorageException {
		// Fast path: partitions already seen need no lock and no write; the cache only grows, so
		// it can be a superset.
		if (cachedPartitions.containsAll(partitions)) {
			return;
		}
		// Locking the read-modify-write prevents concurrent writers from dropping each other's
		// partitions.
		Lock lock = store.obtainLock("partitions");
		lock.lock();
		try {
			HashSet<String> mergedPartitions = new HashSet<>(getPartitions());
			// Writes only when something new was added; stored sorted so the list is stable.
			if (mergedPartitions.addAll(partitions)) {
				store.putWithString(
						PARTITION_KEY,
						StorageUtils.serialize(
								new ArrayList<>(CollectionUtils.sort(mergedPartitions))));
			}
			// Caches everything now stored, including partitions added by others.
			cachedPartitions.addAll(mergedPartitions);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes all entries for the given file paths from the index.
	 */
	public void removeByUniformPath(List<String> uniformPaths)
			throws StorageException {
		// No paths means no prefixes, so the store scan is skipped.
		if (uniformPaths.isEmpty()) {
			return;
		}
		HashSet<String> deletedUniformPaths = new HashSet<>(uniformPaths);
		// Keys start with a partition, so a prefix is needed for each path in each partition.
		List<String> partitions = getPartitions();
		List<String> keyPrefixes = new ArrayList<>();
		for (String uniformPath : deletedUniformPaths) {
			for (String partition : partitions) {
				// we add the trailing separator here because we don't want entries which have the same path followed by a
				// region as this is a deletion for the whole file
				keyPrefixes.add(partition + "#!#" + uniformPath + "#!#");
			}
		}
		// Deletes every region of each file in one batch.
		List<String> keysToDelete = getEntriesStartingWith(keyPrefixes).extractFirstList();
		store.removeWithStrings(keysToDelete);
	}

	/**
	 * Returns the associated test info for a given method key
	 *
	 * @param latestTimestampByPartition
	 *            for each repository and partition, contains this partition's timestamp of the currently processed
	 *            transaction. If a timestamp with value {@link #LATEST} is detected, it is replaced by the latest
	 *            timestamp for this partition in this list. CAN NOT BE NULL.
	 */
	public List<AssociatedMethodTimestamp> getTimestampsForMethodKey(String key,
			Map<String, Long> latestTimestampByPartition) throws StorageException {
		// A null key yields an empty list instead of a lookup.
		if (key == null) {
			return CollectionUtils.emptyList();
		}
		return getTimestampsForMethodKeys(Collections.singletonList(key), latestTimestampByPartition);
	}

	/**
	 * Gets a list of the partition, path and line range of each method of which we have timestamp and the timestamp
	 * itself for the given list of methods.
	 *
	 * @param latestTimestampByPartition
	 *            for each repository and partition, contains this partition's timestamp of the currently processed
	 *            transaction. If a timestamp with value {@link #LATEST} is detected, it is replaced by the latest
	 *            timestamp for this partition in this list. CAN NOT BE NULL.
	 */
	public List<AssociatedMethodTimestamp> getTimestampsForMethodKeys(List<String> keys,
			Map<String, Long> latestTimestampByPartition) throws StorageException {
		List<String> associatedKeys = new ArrayList<>();
		for (String key : keys) {
			// The key is tried under every known partition; absent entries come back null and are
			// dropped later.
			for (String partition : getPartitions()) {
				associatedKeys.add(partition + "#!#" + key);
			}
		}
		List<Long> values = getValues(associatedKeys);
		return getAssociatedTimestamps(PairList.zip(associatedKeys, values), latestTimestampByPartition);
	}

	/**
	 * Extracts {@link AssociatedMethodTimestamp}s from a list of unformatted keys and associated timestamp values.
	 */
	private static List<AssociatedMethodTimestamp> getAssociatedTimestamps(
			PairList<String, Long> pathsAndTimestamps, Map<String, Long> latestTimestampByPartition)
			throws StorageException {
		List<AssociatedMethodTimestamp> associatedTestInfos = new ArrayList<>();
		for (int i = 0; i < pathsAndTimestamps.size(); i++) {
			// we limit the size here to avoid errors when any part of the method signature contains
			// the separator originally used
			String key = pathsAndTimestamps.getFirst(i);
			// Limit 4 keeps any separator inside the region part from splitting further; the key
			// is partition, path, start, end.
			String[] keyComponents = PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(key, 4);
			String partition = keyComponents[0];
			Long lastTestTimestamp = pathsAndTimestamps.getSecond(i);
			// Null means no timestamp stored for this key, so it is skipped.
			if (lastTestTimestamp != null) {
				// The placeholder is resolved to the current transaction's timestamp for this
				// key's partition.
				if (lastTestTimestamp == LATEST) {
					lastTestTimestamp = latestTimestampByPartition.get(partition);
				}
				// Reached when the map has no entry for a partition whose value was stored as the
				// placeholder.
				if (lastTestTimestamp == null) {
					throw new StorageException(
							"No latest timestamp provided for partition " + partition + ", which was requested!");
				}
				// Throws NumberFormatException if the offset parts of the key are not integers.
				AssociatedMethodTimestamp associatedTestInfo = new AssociatedMethodTimestamp(partition,
						keyComponents[1], Integer.valueOf(keyComponents[2]),
						Integer.valueOf(keyComponents[3]), lastTestTimestamp);
				associatedTestInfos.add(associatedTestInfo);
			}
		}
		return associatedTestInfos;
	}

	/**
	 * Sets the last tested timestamps of all provided method keys to the timestamps paired with them.
	 */
	public void setLastTestedTimestamps(PairList<AccessKey, Long> keysAndTimestamps, long currentTimestamp)
			throws StorageException {
		// Partitions are registered before values are written so that later reads, which enumerate
		// partitions, find them.
		addPartitions(CollectionUtils.mapDistinct(keysAndTimestamps.extractFirstList(), accessKey -> accessKey.partition));
		setValues(keysAndTimestamps.map(AccessKey::makeKey, timestamp -> replaceCurrentTimestamp(timestamp, currentTimestamp)));
	}

	/** Replaces current timestamp with the {@link #LATEST} placeholder, which is set as the latest tested timestamp. */
	private static long replaceCurrentTimestamp(Long timestamp, long currentTimestamp) {
		// Values equal to the current timestamp are stored as the placeholder and resolved against
		// the latest timestamp when read. For example, with current 1000, a value of 1000 is
		// stored as -42 and 900 stays 900.
		if (timestamp == currentTimestamp) {
			return LATEST;
		}
		return timestamp;
	}

	/** Returns the timestamp for testing purposes. */
	/* package */ Long getRawLastTestedTimestampForTesting(String partition, String uniformPath, OffsetBasedRegion region) throws StorageException {
		return getValue(makeKeyFromPartitionPathAndRegion(partition, uniformPath, region));
	}

	/** Creates the index key for the given partition, path and region. */
	private static String makeKeyFromPartitionPathAndRegion(String partition, String uniformPath, OffsetBasedRegion region) {
		// Same layout as the method info key, prefixed with the partition and separator.
		return partition + "#!#" + MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region);
	}

	/**
	 * see {@link #getTestInfosForPartitionsAndExactPaths(List, List, Map)}
	 */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndExactPath(List<String> partitions,
			String uniformPath, Map<String, Long> latestTimestampByPartition) throws StorageException {
		// Trailing separator limits matches to this exact path, not paths that merely start with
		// it.
		List<String> keys = partitions.stream()
				.map(partition -> partition + "#!#" + uniformPath + "#!#")
				.collect(Collectors.toList());

		return getAssociatedTimestamps(getEntriesStartingWith(keys), latestTimestampByPartition);
	}

	/**
	 * Returns all last test timestamps for all {@code partitions} and given exact paths. See {@link #setLastTestedTimestamps(PairList, long)}
	 * for data insertion details.
	 */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndExactPaths(List<String> partitions,
			List<String> uniformPaths, Map<String, Long> latestTimestampByPartition) throws StorageException {
		List<String> keys = partitions.stream()
				.flatMap(partition -> uniformPaths.stream().map(path -> partition + "#!#" + path + "#!#"))
				.collect(Collectors.toList());

		return getAssociatedTimestamps(getEntriesStartingWith(keys), latestTimestampByPartition);
	}

	/**
	 * see {@link #getTestInfosForPartitionsAndPathPrefixes(List, List, Map)}
	 */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndPathPrefix(List<String> partitions,
			String uniformPath, Map<String, Long> latestTimestampByPartition) throws StorageException {
		return getTestInfosForPartitionsAndPathPrefixes(partitions, Collections.singletonList(uniformPath),
				latestTimestampByPartition);
	}

	/**
	 * Returns all last test timestamps for all {@code partitions} and all paths starting with one of the given paths.
	 */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndPathPrefixes(List<String> partitions,
			List<String> uniformPaths, Map<String, Long> latestTimestampByPartition) throws StorageException {
		List<String> keys = new ArrayList<>();
		// prefixes must not end with the separator to get methods
		// that were previously at this path and maybe are moved
		// somewhere else
		for (String uniformPath : uniformPaths) {
			for (String partition : partitions) {
				// No trailing separator, so this also matches longer paths sharing the prefix.
				keys.add(partition + "#!#" + uniformPath);
			}
		}
		return getAssociatedTimestamps(getEntriesStartingWith(keys), latestTimestampByPartition);
	}

	/**
	 * Returns tested timestamps for partitions and uniform paths and regions for which the method tracker has provided
	 * the ending offsets.
	 */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndPathsAndRegions(List<String> partitions,
			PairList<String, OffsetBasedRegion> uniformPathsAndRegions, Map<String, Long> latestTimestampByPartition)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			uniformPathsAndRegions.forEach((uniformPath, region) -> {
				keys.add(makeKeyFromPartitionPathAndRegion(partition, uniformPath, region));
			});
		}
		// Exact key lookups; the key list and the value list line up by position.
		return getAssociatedTimestamps(PairList.zip(keys, getValues(keys)), latestTimestampByPartition);
	}

	/** Purported key for a timestamp to be written or read to or from this index. */
	public static class AccessKey {
		private final String partition;
		private final String uniformPath;
		private final OffsetBasedRegion region;

		/** A simple key construct consisting of the respective fields. */
		public AccessKey(String partition, String uniformPath, OffsetBasedRegion region) {
			this.partition = partition;
			this.uniformPath = uniformPath;
			this.region = region;
		}

		private String makeKey() {
			return makeKeyFromPartitionPathAndRegion(partition, uniformPath, region);
		}

		@Override
		public int hashCode() {
			return Objects.hash(partition, uniformPath, region);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AccessKey) {
				AccessKey other = (AccessKey) obj;
				return Objects.equals(partition, other.partition)
						&& Objects.equals(uniformPath, other.uniformPath)
						&& Objects.equals(region, other.region);
			}
			return false;
		}

	}
}
