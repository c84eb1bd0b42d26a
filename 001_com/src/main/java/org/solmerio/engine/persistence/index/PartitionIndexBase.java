package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class for indexes whose keys consist of a partition (e.g. the name of an upload) and an
 * element path, joined by {@link #KEY_SEPARATOR}.
 */
public abstract class PartitionIndexBase extends IndexBase {

	/** Separates the partition from the rest of a key. */
	public static final String KEY_SEPARATOR = "#!#";

	/** Pattern matching {@link #KEY_SEPARATOR}. */
	public static final Pattern KEY_SEPARATOR_PATTERN = Pattern.compile(Pattern.quote(KEY_SEPARATOR));

	/** Constructor. */
	protected PartitionIndexBase(IStore store) {
		super(store);
	}

	/** Creates the key for the path in the partition. */
	public static String makeKey(String partition, String path) {
		return partition + KEY_SEPARATOR + path;
	}

	/** Whether the key is made of a partition and a path. */
	public static boolean isPartitionKey(String key) {
		return key.contains(KEY_SEPARATOR);
	}

	/**
	 * Splits a key into partition and path (at the first separator).
	 *
	 * @throws IllegalArgumentException if the key contains no separator
	 */
	public static Pair<String, String> splitKey(String key) {
		String[] parts = KEY_SEPARATOR_PATTERN.split(key, 2);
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
		for (String key : filterKeys(keys)) {
			Pair<String, String> partitionAndPath = splitKey(key);
			result.add(partitionAndPath.getFirst(), partitionAndPath.getSecond());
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
