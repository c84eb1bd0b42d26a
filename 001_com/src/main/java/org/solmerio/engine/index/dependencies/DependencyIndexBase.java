package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of indexes that map a key (e.g. a file or method) to the keys it depends on. An inverse index of the same
 * type maps each key to the keys that depend on it; the static methods keep both in sync.
 */
public abstract class DependencyIndexBase extends SerializationBasedValueIndexBase<ArrayList<String>>
		implements IProjectIndex {

	/** Constructor. */
	protected DependencyIndexBase(IStore store) {
		super(store);
	}

	/** Removes the given keys from the inverse entries of the keys they depend on (according to the index). */
	public static void removeInverseDependencies(DependencyIndexBase index, DependencyIndexBase inverseIndex,
			List<String> keys) throws StorageException {
		// Groups the keys by dependency, so each inverse entry is read and written only once.
		Map<String, Set<String>> keysToRemoveByDependency = new HashMap<>();
		// Reads the forward index, so this must run before the keys' forward values are
		// overwritten or removed. Otherwise the old dependencies are unknown and their inverse
		// entries keep stale keys.
		List<ArrayList<String>> dependencies = index.getValues(keys);
		for (int i = 0; i < keys.size(); ++i) {
			// Keys without a stored value contributed nothing to the inverse index.
			if (dependencies.get(i) == null) {
				continue;
			}
			for (String dependency : dependencies.get(i)) {
				keysToRemoveByDependency.computeIfAbsent(dependency, key -> new HashSet<>()).add(keys.get(i));
			}
		}
		List<String> inverseKeys = new ArrayList<>(keysToRemoveByDependency.keySet());
		List<ArrayList<String>> inverseValues = inverseIndex.getValues(inverseKeys);
		PairList<String, ArrayList<String>> newInverseValues = new PairList<>();
		for (int i = 0; i < inverseKeys.size(); ++i) {
			// Inverse entries that do not exist are skipped, not created.
			if (inverseValues.get(i) == null) {
				continue;
			}
			ArrayList<String> remaining = new ArrayList<>(inverseValues.get(i));
			remaining.removeAll(keysToRemoveByDependency.get(inverseKeys.get(i)));
			// An entry that becomes empty is stored as an empty list, not removed.
			newInverseValues.add(inverseKeys.get(i), remaining);
		}
		inverseIndex.setValues(newInverseValues);
	}

	/**
	 * Adds the keys of the updated values to the inverse entries of the keys they depend on. Only dependencies that
	 * are existing keys get inverse entries.
	 */
	public static void updateInverseDependencies(DependencyIndexBase inverseIndex,
			PairList<String, ArrayList<String>> updatedValues, List<String> existingKeys) throws StorageException {
		// A dependency that is not an existing key (e.g. a deleted file) gets no inverse entry.
		Set<String> existing = new HashSet<>(existingKeys);
		Map<String, Set<String>> keysToAddByDependency = new HashMap<>();
		for (int i = 0; i < updatedValues.size(); ++i) {
			for (String dependency : updatedValues.getSecond(i)) {
				if (existing.contains(dependency)) {
					keysToAddByDependency.computeIfAbsent(dependency, key -> new HashSet<>())
							.add(updatedValues.getFirst(i));
				}
			}
		}
		List<String> inverseKeys = new ArrayList<>(keysToAddByDependency.keySet());
		List<ArrayList<String>> inverseValues = inverseIndex.getValues(inverseKeys);
		PairList<String, ArrayList<String>> newInverseValues = new PairList<>();
		for (int i = 0; i < inverseKeys.size(); ++i) {
			ArrayList<String> keys = new ArrayList<>();
			if (inverseValues.get(i) != null) {
				keys.addAll(inverseValues.get(i));
			}
			for (String key : keysToAddByDependency.get(inverseKeys.get(i))) {
				// Skips keys that are already stored, so repeated updates leave no duplicates.
				if (!keys.contains(key)) {
					keys.add(key);
				}
			}
			newInverseValues.add(inverseKeys.get(i), keys);
		}
		inverseIndex.setValues(newInverseValues);
	}
}
