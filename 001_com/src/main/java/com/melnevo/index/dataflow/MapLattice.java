package com.melnevo.index.dataflow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Lattice of maps.
 */
public class MapLattice<K, V> implements ILattice<Map<K, HashSet<V>>> {

	@Override
	public Map<K, HashSet<V>> leastUpperBound(Map<K, HashSet<V>> value1, Map<K, HashSet<V>> value2) {

		Set<K> keyset1 = value1.keySet();
		Set<K> keyset2 = value2.keySet();

		// shortcuts to avoid unnecessary computation
		if (keyset1.containsAll(keyset2)) {
			// value1 already covers value2 only if each shared key's set contains the other map's
			// set. In that case value1 itself is returned, with no copy made.
			boolean isSuperset = value1.entrySet().stream()
					.filter(entry -> value2.containsKey(entry.getKey())
							&& !entry.getValue().containsAll(value2.get(entry.getKey())))
					.collect(Collectors.counting()) == 0;
			if (isSuperset) {
				return value1;
			}
		} else if (keyset2.containsAll(keyset1)) {
			// This is the mirror check for value2 covering value1. Equal maps are caught by the
			// first branch, which returns value1.
			boolean isSuperset = value2.entrySet().stream()
					.filter(entry -> value1.containsKey(entry.getKey())
							&& !entry.getValue().containsAll(value1.get(entry.getKey())))
					.collect(Collectors.counting()) == 0;

			if (isSuperset) {
				return value2;
			}
		}

		// The general case builds a fresh map whose sets are copies, so neither input is aliased.
		// For example, {a:{1}} and {a:{2}, b:{3}} give {a:{1,2}, b:{3}}.
		return createUpperBound(value1, value2);
	}

	private Map<K, HashSet<V>> createUpperBound(Map<K, HashSet<V>> value1, Map<K, HashSet<V>> value2) {
		Map<K, HashSet<V>> upperBound = new HashMap<>();
		// Copy all nodes that are only in value1
		HashSet<K> onlyInValue1Keyset = new HashSet<>(value1.keySet());
		onlyInValue1Keyset.removeAll(value2.keySet());
		for (K key : onlyInValue1Keyset) {
			upperBound.put(key, new HashSet<>(value1.get(key)));
		}

		// ..and all that are only in value2
		HashSet<K> onlyInValue2Keyset = new HashSet<>(value2.keySet());
		onlyInValue2Keyset.removeAll(value1.keySet());
		for (K key : onlyInValue2Keyset) {
			upperBound.put(key, new HashSet<>(value2.get(key)));
		}

		// then join all in both maps
		HashSet<K> intersectionKeyset = new HashSet<>(value1.keySet());
		intersectionKeyset.retainAll(value2.keySet());
		for (K key : intersectionKeyset) {
			HashSet<V> unionValueSet = new HashSet<>(value1.get(key));
			unionValueSet.addAll(value2.get(key));
			upperBound.put(key, unionValueSet);
		}
		return upperBound;
	}

	@Override
	public Map<K, HashSet<V>> getBottom() {
		// A new empty map is returned on each call, so callers may mutate it without affecting
		// other states.
		return new HashMap<>();
	}

	@Override
	public Class<Map<K, HashSet<V>>> getValueType() {
		// Use an arbitrary instance of the bottom because we have no idea the class
		// name of the internal value type at runtime
		// => Having this as an interface method would be an unchecked cast no matter
		// what we implement here
		return (Class<Map<K, HashSet<V>>>) getBottom().getClass();
	}
}
