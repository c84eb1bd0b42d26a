package org.solmerio.lib.commons.cache4j.backend;

/**
 * Stores the entries of a cache and decides which of them to keep.
 */
public interface ICacheBackend<K, V> {

	/** Returns whether a value is stored for the key (null values count). */
	boolean containsKey(K key);

	/** Returns the value stored for the key, or null. */
	V retrieve(K key);

	/** Stores the value for the key, possibly evicting other entries. */
	void store(K key, V value);
}
