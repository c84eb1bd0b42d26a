package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A map from keys to lists of values.
 */
public class ListMap<K, V> extends CollectionMap<K, V, List<V>> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ListMap() {
		// empty map
	}

	/** Copy constructor. */
	public ListMap(CollectionMap<? extends K, ? extends V, ?> other) {
		// Values are added key by key, so this map gets its own lists.
		addAll(other);
	}

	/** Returns a list map holding the given values for the key. */
	public static <K, V> ListMap<K, V> of(K key, Collection<? extends V> values) {
		ListMap<K, V> result = new ListMap<>();
		result.addAll(key, values);
		return result;
	}

	@Override
	protected List<V> createNewCollection() {
		// Each key gets its own modifiable list.
		return new ArrayList<>();
	}

	@Override
	protected List<V> emptyCollection() {
		// Returns one shared immutable list, so callers cannot add to what they get for a missing
		// key.
		return Collections.emptyList();
	}
}
