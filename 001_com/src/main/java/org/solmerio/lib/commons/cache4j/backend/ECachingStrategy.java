package org.solmerio.lib.commons.cache4j.backend;

import java.util.HashMap;
import java.util.Map;

/**
 * The strategies of a cache backend for keeping entries.
 */
public enum ECachingStrategy {

	/** Keeps all entries; the size is ignored. */
	UNLIMITED {
		@Override
		public <K, V> ICacheBackend<K, V> getBackend(int size) {
			// The size is not used. The HashMap is unsynchronized and accepts null keys and
			// values; BasicCache serializes access to it.
			return new MapBackend<>(new HashMap<>());
		}
	};

	/** Creates a backend with this strategy and the given size limit. */
	public abstract <K, V> ICacheBackend<K, V> getBackend(int size);

	/** A backend storing its entries in a map. */
	private static final class MapBackend<K, V> implements ICacheBackend<K, V> {

		/** The entries. */
		private final Map<K, V> entries;

		private MapBackend(Map<K, V> entries) {
			this.entries = entries;
		}

		@Override
		public boolean containsKey(K key) {
			return entries.containsKey(key);
		}

		@Override
		public V retrieve(K key) {
			return entries.get(key);
		}

		@Override
		public void store(K key, V value) {
			entries.put(key, value);
		}
	}
}
