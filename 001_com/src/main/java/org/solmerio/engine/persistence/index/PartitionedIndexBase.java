package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Index storing serialized values per partition and path.
 */
public abstract class PartitionedIndexBase<T extends Serializable> extends PartitionIndexBase {

	/** Constructor. */
	protected PartitionedIndexBase(IStore store) {
		super(store);
	}

	/** Returns the value for the path in the partition or null. */
	public T getValue(String partition, String path) throws StorageException {
		// Only the single key is read; the partition list is not consulted.
		return StorageUtils.deserialize(store.getWithString(makeKey(partition, path)));
	}

	/** Returns the values for the paths in the partition, in their order; missing values are null. */
	public List<T> getValues(String partition, List<String> paths) throws StorageException {
		List<String> keys = new ArrayList<>(paths.size());
		for (String path : paths) {
			keys.add(makeKey(partition, path));
		}
		// One batch read; the results line up with paths by position.
		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}

	/**
	 * Returns the values for all combinations of partition and path, by partition and path: every partition maps
	 * every path, in the order of the paths; missing values are null.
	 */
	public Map<String, Map<String, T>> getValues(List<String> partitions, List<String> paths) throws StorageException {
		// Partitions are keyed in a HashMap and so have no order, while paths keep the order of
		// the paths list.
		Map<String, Map<String, T>> result = new HashMap<>();
		for (String partition : partitions) {
			// One store read per partition.
			List<T> values = getValues(partition, paths);
			Map<String, T> valuesByPath = new LinkedHashMap<>();
			for (int i = 0; i < paths.size(); i++) {
				// A path listed twice collapses into one map entry.
				valuesByPath.put(paths.get(i), values.get(i));
			}
			result.put(partition, valuesByPath);
		}
		return result;
	}

	/** Returns the existing values for the path in the given partitions. */
	public List<T> getValues(List<String> partitions, String path) throws StorageException {
		List<String> keys = new ArrayList<>(partitions.size());
		for (String partition : partitions) {
			keys.add(makeKey(partition, path));
		}
		List<T> result = new ArrayList<>();
		// Missing values are dropped, so the result cannot be matched to the partitions by
		// position.
		for (T value : StorageUtils.<T> deserializeValues(store.getWithStrings(keys))) {
			if (value != null) {
				result.add(value);
			}
		}
		return result;
	}

	/** Returns the values for the given partitions and paths in their order; missing values are null. */
	public List<T> getValues(Collection<PartitionAndPath> partitionsAndPaths) throws StorageException {
		List<String> keys = new ArrayList<>(partitionsAndPaths.size());
		for (PartitionAndPath partitionAndPath : partitionsAndPaths) {
			keys.add(partitionAndPath.toKey());
		}
		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}

	/** Returns the existing values for the uniform path in the given partitions. */
	public List<T> getValues(List<String> partitions, UniformPath uniformPath) throws StorageException {
		// The string form of the uniform path serves as the path part of the key.
		return getValues(partitions, uniformPath.toString());
	}

	/** Returns the values for the uniform paths in the partition, in their order; missing values are null. */
	public List<T> getValuesForUniformPaths(String partition, List<UniformPath> uniformPaths) throws StorageException {
		return getValues(partition, UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths));
	}

	/** Like {@link #getValues(List, List)} for uniform paths. */
	public Map<String, Map<String, T>> getValuesForUniformPaths(List<String> partitions, List<UniformPath> uniformPaths)
			throws StorageException {
		return getValues(partitions, UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths));
	}

	/** Stores the value for the path in the partition. */
	public void setValue(String partition, String path, T value) throws StorageException {
		// The partition is registered before the value is written, so a failing write still leaves
		// the partition listed.
		addPartition(partition);
		store.putWithString(makeKey(partition, path), StorageUtils.serialize(value));
	}

	/** Stores the values for the paths in the partition. */
	public void setValues(String partition, PairList<String, T> pathsAndValues) throws StorageException {
		// The partition is registered even when pathsAndValues is empty.
		addPartition(partition);
		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < pathsAndValues.size(); i++) {
			keysValues.add(makeKey(partition, pathsAndValues.getFirst(i)),
					StorageUtils.serialize(pathsAndValues.getSecond(i)));
		}
		// All values are written in one batch call.
		store.putWithStrings(keysValues);
	}

	/** Stores values given by partition and path. */
	public void setValues(Map<String, Map<String, T>> valuesByPartitionAndPath) throws StorageException {
		// Partitions with empty path maps are registered too.
		addPartitions(valuesByPartitionAndPath.keySet());
		PairList<String, byte[]> keysValues = new PairList<>();
		for (Map.Entry<String, Map<String, T>> partitionEntry : valuesByPartitionAndPath.entrySet()) {
			for (Map.Entry<String, T> pathEntry : partitionEntry.getValue().entrySet()) {
				keysValues.add(makeKey(partitionEntry.getKey(), pathEntry.getKey()),
						StorageUtils.serialize(pathEntry.getValue()));
			}
		}
		store.putWithStrings(keysValues);
	}

	/** Removes the values for the paths in the partition. */
	public void removeValues(String partition, Collection<String> paths) throws StorageException {
		List<String> keys = new ArrayList<>(paths.size());
		for (String path : paths) {
			keys.add(makeKey(partition, path));
		}
		// Removing values never removes a partition from the partition list.
		store.removeWithStrings(keys);
	}

	/** Removes the values for the given partitions and paths. */
	public void removeValues(Collection<PartitionAndPath> partitionsAndPaths) throws StorageException {
		List<String> keys = new ArrayList<>(partitionsAndPaths.size());
		for (PartitionAndPath partitionAndPath : partitionsAndPaths) {
			keys.add(partitionAndPath.toKey());
		}
		store.removeWithStrings(keys);
	}

	/** Converts a key back to partition and path. */
	protected static PartitionAndPath convertKeyToPartitionAndPath(String key) {
		// Throws IllegalArgumentException for a key without KEY_SEPARATOR.
		Pair<String, String> parts = splitKey(key);
		return new PartitionAndPath(parts.getFirst(), parts.getSecond());
	}
}
