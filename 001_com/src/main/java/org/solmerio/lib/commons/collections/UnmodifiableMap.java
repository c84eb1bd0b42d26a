package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A read-only view of a map. All mutating methods throw {@link UnsupportedOperationException}.
 */
public class UnmodifiableMap<K, V> implements Map<K, V>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The wrapped map. */
	private final Map<K, V> map;

	/** Constructor. */
	public UnmodifiableMap(Map<K, V> map) {
		if (map == null) {
			throw new IllegalArgumentException("Underlying map may not be null.");
		}
		this.map = map;
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public UnmodifiableSet<K> keySet() {
		// Wrapped so keys cannot be removed through the key set.
		return new UnmodifiableSet<>(map.keySet());
	}

	@Override
	public UnmodifiableCollection<V> values() {
		// Wrapped so values cannot be removed through the values view.
		return new UnmodifiableCollection<>(map.values());
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		// Going through Collections.unmodifiableMap makes Entry.setValue throw.
		return java.util.Collections.unmodifiableMap(map).entrySet();
	}

	/** Always throws, as this map is unmodifiable. */
	@Override
	public V put(K key, V value) {
		throw new UnsupportedOperationException("Map is unmodifiable.");
	}

	/** Always throws, as this map is unmodifiable. */
	@Override
	public V remove(Object key) {
		throw new UnsupportedOperationException("Map is unmodifiable.");
	}

	/** Always throws, as this map is unmodifiable. */
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		throw new UnsupportedOperationException("Map is unmodifiable.");
	}

	/** Always throws, as this map is unmodifiable. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException("Map is unmodifiable.");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof UnmodifiableMap) {
			// Unwraps another view, so two views of equal maps compare equal.
			return map.equals(((UnmodifiableMap<?, ?>) obj).map);
		}
		return map.equals(obj);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
