package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map with two keys: a first key leads to a map from second keys to values.
 */
public class TwoDimHashMap<K1, K2, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The maps of second keys to values by first key. */
	private final Map<K1, Map<K2, V>> data = new HashMap<>();

	/** Constructor. */
	public TwoDimHashMap() {
		// empty map
	}

	/** Constructor with the entries of the given map. */
	public TwoDimHashMap(Map<K1, ? extends Map<K2, V>> map) {
		// Each inner map is copied, so later changes to the argument's inner maps do not show
		// here.
		map.forEach((firstKey, secondMap) -> data.put(firstKey, new HashMap<>(secondMap)));
	}

	/** Stores the value for both keys and returns the value stored before (or null). */
	public V putValue(K1 firstKey, K2 secondKey, V value) {
		// The inner map is created on the first value for a first key.
		return data.computeIfAbsent(firstKey, key -> new HashMap<>()).put(secondKey, value);
	}

	/** Returns the value of both keys, or null. */
	public V getValue(K1 firstKey, K2 secondKey) {
		Map<K2, V> secondMap = data.get(firstKey);
		if (secondMap == null) {
			// null means both "no entry" and "stored null"; containsKey tells the two apart.
			return null;
		}
		return secondMap.get(secondKey);
	}

	/** Returns whether there is a value for both keys. */
	public boolean containsKey(K1 firstKey, K2 secondKey) {
		Map<K2, V> secondMap = data.get(firstKey);
		return secondMap != null && secondMap.containsKey(secondKey);
	}

	/** Removes the value of both keys and returns it (or null). */
	public V remove(K1 firstKey, K2 secondKey) {
		Map<K2, V> secondMap = data.get(firstKey);
		if (secondMap == null) {
			return null;
		}
		V value = secondMap.remove(secondKey);
		// Dropping an inner map once it is empty means removed first keys no longer appear in
		// getFirstKeys.
		if (secondMap.isEmpty()) {
			data.remove(firstKey);
		}
		return value;
	}

	/** Returns the first keys. */
	public UnmodifiableSet<K1> getFirstKeys() {
		return new UnmodifiableSet<>(data.keySet());
	}

	/** Returns the second keys stored for the first key (empty if there are none). */
	public UnmodifiableSet<K2> getSecondKeys(K1 firstKey) {
		Map<K2, V> secondMap = data.get(firstKey);
		if (secondMap == null) {
			// Gives an empty set where getSecondMap gives null, so callers need not check for
			// null.
			return CollectionUtils.emptySet();
		}
		return new UnmodifiableSet<>(secondMap.keySet());
	}

	/** Returns the map from second keys to values of the first key, or null if there is none. */
	public UnmodifiableMap<K2, V> getSecondMap(K1 firstKey) {
		Map<K2, V> secondMap = data.get(firstKey);
		if (secondMap == null) {
			return null;
		}
		// A view, so it shows later puts and removes for this first key.
		return new UnmodifiableMap<>(secondMap);
	}

	/** Returns the number of values. */
	public int getSize() {
		// Sums over all first keys, so the cost grows with their number.
		int size = 0;
		for (Map<K2, V> secondMap : data.values()) {
			size += secondMap.size();
		}
		return size;
	}

	/** Returns the entries of the first keys. */
	public Set<Map.Entry<K1, Map<K2, V>>> entrySet() {
		// Not wrapped: changes through these entries or the inner maps write through to this map.
		return data.entrySet();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TwoDimHashMap && data.equals(((TwoDimHashMap<?, ?, ?>) other).data);
	}

	@Override
	public int hashCode() {
		return data.hashCode();
	}

	@Override
	public String toString() {
		return data.toString();
	}
}
