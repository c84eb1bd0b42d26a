package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A map from keys to collections of values. Collections are created on demand when values are added.
 * Iteration yields the entries of keys and their collections; its iterator removes a key with its collection.
 */
public abstract class CollectionMap<K, V, C extends Collection<V>> implements Iterable<Map.Entry<K, C>>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The underlying map. */
	private final Map<K, C> map = createUnderlyingMap();

	/** Creates the map from keys to collections; a hash map unless overridden (e.g. for identity keys). */
	protected Map<K, C> createUnderlyingMap() {
		return new HashMap<>();
	}

	/** Creates a new, empty collection for a key. */
	protected abstract C createNewCollection();

	/** Returns an empty collection for keys that have none. */
	protected abstract C emptyCollection();

	/** Adds a value to the collection of the key. */
	public boolean add(K key, V value) {
		// The key's collection is created even if that collection rejects the value.
		return getOrCreateCollection(key).add(value);
	}

	/** Adds all values to the collection of the key (creating it even if no values are given). */
	public boolean addAll(K key, Collection<? extends V> values) {
		// Even with no values the key is created with an empty collection, so containsCollection
		// becomes true.
		return getOrCreateCollection(key).addAll(values);
	}

	/** Adds all values of the other map. */
	public void addAll(CollectionMap<? extends K, ? extends V, ?> other) {
		addAllFrom(other);
	}

	/** Adds all values of the other map, with its key type captured. */
	private <K2 extends K> void addAllFrom(CollectionMap<K2, ? extends V, ?> other) {
		// The helper binds the wildcard key type to K2, so each key can be passed back to
		// other.getCollection.
		for (K2 key : other.getKeys()) {
			addAll(key, other.getCollection(key));
		}
	}

	/** Returns the collection of the key, creating it if needed. */
	protected C getOrCreateCollection(K key) {
		// The new collection is stored in the map, so later adds reach the same collection.
		return map.computeIfAbsent(key, k -> createNewCollection());
	}

	/** Returns the collection of the key, or null if there is none. */
	public C getCollection(K key) {
		return map.get(key);
	}

	/** Returns the collection of the key, or an empty collection if there is none. */
	public C getCollectionOrEmpty(K key) {
		C collection = map.get(key);
		if (collection == null) {
			// The empty collection is not put into the map, so nothing added to it is kept under
			// the key.
			return emptyCollection();
		}
		return collection;
	}

	/** Returns the collection of the key, or the given default if there is none. */
	public C getCollectionOrElse(K key, C defaultCollection) {
		C collection = map.get(key);
		if (collection == null) {
			return defaultCollection;
		}
		return collection;
	}

	/** Returns whether the key has a collection. */
	public boolean containsCollection(K key) {
		return map.containsKey(key);
	}

	/** Returns whether the collection of the key holds the value. */
	public boolean contains(K key, V value) {
		C collection = map.get(key);
		return collection != null && collection.contains(value);
	}

	/** Removes the value from the collection of the key. Returns whether it was present. */
	public boolean remove(K key, V value) {
		C collection = map.get(key);
		// Removing the last value leaves the key in place with an empty collection.
		return collection != null && collection.remove(value);
	}

	/** Removes the collection of the key. Returns whether there was one. */
	public boolean removeCollection(K key) {
		return map.remove(key) != null;
	}

	/** Returns the keys. */
	public UnmodifiableSet<K> getKeys() {
		return new UnmodifiableSet<>(map.keySet());
	}

	/** Returns all values of all collections as one list. */
	public List<V> getValues() {
		// A value held under several keys appears once per key; the order follows the map's
		// iteration.
		List<V> result = new ArrayList<>();
		for (C collection : map.values()) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns the number of keys. */
	public int size() {
		// Counts keys, including keys with empty collections, not values.
		return map.size();
	}

	/** Returns whether there are no keys. */
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** Removes all keys and values. */
	public void clear() {
		map.clear();
	}


	@Override
	public Iterator<Map.Entry<K, C>> iterator() {
		// Removing through this iterator drops a key together with its whole collection.
		return map.entrySet().iterator();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Exact classes are compared, so maps of different subclasses are never equal, even with
		// the same contents.
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		return map.equals(((CollectionMap<?, ?, ?>) other).map);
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
