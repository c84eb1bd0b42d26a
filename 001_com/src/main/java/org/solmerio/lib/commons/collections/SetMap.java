package org.solmerio.lib.commons.collections;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A map from keys to sets of values.
 */
public class SetMap<K, V> extends CollectionMap<K, V, Set<V>> {

	private static final long serialVersionUID = 1L;

	/** Creates the sets of the map; not serialized, hash sets are used after deserialization. */
	private final transient Supplier<? extends Set<V>> setSupplier;

	/** Constructor using hash sets. */
	public SetMap() {
		this(HashSet::new);
	}

	/** Constructor with the kind of set to use (e.g. an identity set). */
	public SetMap(Supplier<? extends Set<V>> setSupplier) {
		this.setSupplier = setSupplier;
	}

	/** Constructor holding the union of the given maps. */
	@SafeVarargs
	public SetMap(CollectionMap<? extends K, ? extends V, ?>... maps) {
		this();
		for (CollectionMap<? extends K, ? extends V, ?> map : maps) {
			addAll(map);
		}
	}

	@Override
	protected Set<V> createNewCollection() {
		if (setSupplier == null) {
			return new HashSet<>();
		}
		return setSupplier.get();
	}

	@Override
	protected Set<V> emptyCollection() {
		return Collections.emptySet();
	}

	/** Returns the inverted map, from each value to the keys whose sets hold it. */
	public SetMap<V, K> invert() {
		SetMap<V, K> result = new SetMap<>();
		for (Map.Entry<K, Set<V>> entry : this) {
			for (V value : entry.getValue()) {
				result.add(value, entry.getKey());
			}
		}
		return result;
	}
}
