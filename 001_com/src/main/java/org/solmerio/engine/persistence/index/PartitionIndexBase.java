package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Base class for indexes whose keys consist of a partition (e.g. the name of an upload) and an
 * element path, joined by {@link #KEY_SEPARATOR}. The names of the partitions are kept under
 * {@link #PARTITION_LIST_KEY}.
 */
public abstract class PartitionIndexBase extends IndexBase {

	/** Separates the partition from the rest of a key. */
	public static final String KEY_SEPARATOR = "#!#";

	/** Pattern matching {@link #KEY_SEPARATOR}. */
	public static final Pattern KEY_SEPARATOR_PATTERN = Pattern.compile(Pattern.quote(KEY_SEPARATOR));

	/** Key of the list of partitions. It contains no {@link #KEY_SEPARATOR}. */
	public static final String PARTITION_LIST_KEY = "#-#partition-list#-#";

	/** Constructor. */
	protected PartitionIndexBase(IStore store) {
		super(store);
	}

	/** Returns the names of all partitions added so far. */
	public List<String> getPartitions() throws StorageException {
		// A null result is turned into an empty list that callers may modify.
		List<String> partitions = StorageUtils.deserializeStringList(store.getWithString(PARTITION_LIST_KEY));
		if (partitions == null) {
			return new ArrayList<>();
		}
		return partitions;
	}

	/** Adds the partition to the partition list if missing. */
	public void addPartition(String partition) throws StorageException {
		// Set.of throws NullPointerException for a null partition.
		addPartitions(Set.of(partition));
	}

	/** Adds the partitions to the partition list if missing. */
	public void addPartitions(Collection<String> partitions) throws StorageException {
		List<String> known = getPartitions();
		// The list is written only when at least one partition is new.
		if (known.containsAll(partitions)) {
			return;
		}
		// Known partitions keep their order, new ones are appended, and duplicates are dropped.
		Set<String> all = new LinkedHashSet<>(known);
		all.addAll(partitions);
		store.putWithString(PARTITION_LIST_KEY, StorageUtils.serialize(new ArrayList<>(all)));
	}

	/** Creates the key for the path in the partition. */
	public static String makeKey(String partition, String path) {
		// Partitions must not contain KEY_SEPARATOR, because splitKey splits at its first
		// occurrence.
		return partition + KEY_SEPARATOR + path;
	}

	/** Returns the prefix of all keys of the partition. */
	public static String makePartitionKeyPrefix(String partition) {
		// The separator is part of the prefix, so the prefix of "a" does not match keys of
		// partition "ab".
		return partition + KEY_SEPARATOR;
	}

	/** Whether the key is made of a partition and a path. */
	public static boolean isPartitionKey(String key) {
		// PARTITION_LIST_KEY contains no separator, so it never counts as a partition key.
		return key.contains(KEY_SEPARATOR);
	}

	/**
	 * Splits a key into partition and path (at the first separator).
	 *
	 * @throws IllegalArgumentException if the key contains no separator
	 */
	public static Pair<String, String> splitKey(String key) {
		// The limit of 2 lets the path contain the separator; "p#!#a#!#b" gives ("p", "a#!#b").
		String[] parts = KEY_SEPARATOR_PATTERN.split(key, 2);
		// Without a separator the split yields one part.
		if (parts.length != 2) {
			throw new IllegalArgumentException("Not a partitioned key: " + key);
		}
		return new Pair<>(parts[0], parts[1]);
	}

	/** Returns those keys that consist of a partition and a path. */
	public static List<String> filterKeys(Collection<String> keys) {
		List<String> result = new ArrayList<>();
		for (String key : keys) {
			if (isPartitionKey(key)) {
				result.add(key);
			}
		}
		return result;
	}

	/** Splits the partitioned keys into paths by partition; other keys are ignored. */
	public static ListMap<String, String> splitKeys(Collection<String> keys) {
		ListMap<String, String> result = new ListMap<>();
		// Keys without a separator are dropped first, so splitKey cannot throw here.
		for (String key : filterKeys(keys)) {
			Pair<String, String> partitionAndPath = splitKey(key);
			result.add(partitionAndPath.getFirst(), partitionAndPath.getSecond());
		}
		return result;
	}

	/** Splits the partitioned keys into uniform paths by partition; other keys are ignored. */
	public static ListMap<String, UniformPath> splitKeysAsUniformPaths(Collection<String> keys) {
		ListMap<String, UniformPath> result = new ListMap<>();
		for (String key : filterKeys(keys)) {
			Pair<String, String> partitionAndPath = splitKey(key);
			result.add(partitionAndPath.getFirst(), UniformPathCompatibilityUtil.convert(partitionAndPath.getSecond()));
		}
		return result;
	}

	/** Returns partition and path of the partitioned keys; other keys are ignored. */
	public static List<PartitionAndPath> getPartitionAndPaths(Collection<String> keys) {
		List<PartitionAndPath> result = new ArrayList<>();
		for (String key : filterKeys(keys)) {
			result.add(new PartitionAndPath(splitKey(key)));
		}
		return result;
	}
}
