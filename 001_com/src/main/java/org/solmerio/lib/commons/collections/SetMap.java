package org.solmerio.lib.commons.collections;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A map from keys to sets of values.
 */
public class SetMap<K, V> extends CollectionMap<K, V, Set<V>> {

	/**
	 * A deserialized map has a null supplier, which every use below checks for.
	 */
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

	/**
	 * Constructor holding the union of the given maps. If the first map is a set map, its kind of set (e.g.
	 * identity sets) is used.
	 */
	@SafeVarargs
	public SetMap(CollectionMap<? extends K, ? extends V, ?>... maps) {
		// The helper has to be static, because the this(...) call must come before anything else.
		this(SetMap.<V> supplierOfFirst(maps));
		for (CollectionMap<? extends K, ? extends V, ?> map : maps) {
			addAll(map);
		}
	}

	/** Returns the set supplier of the first map if it is a set map, else one of hash sets. */
	@SuppressWarnings("unchecked")
	private static <V> Supplier<? extends Set<V>> supplierOfFirst(CollectionMap<?, ?, ?>[] maps) {
		// The null check covers a first map that came from deserialization and has lost its
		// supplier.
		if (maps.length > 0 && maps[0] instanceof SetMap && ((SetMap<?, ?>) maps[0]).setSupplier != null) {
			return (Supplier<? extends Set<V>>) ((SetMap<?, ?>) maps[0]).setSupplier;
		}
		return HashSet::new;
	}

	@Override
	protected Set<V> createNewCollection() {
		// After deserialization the supplier is null, so hash sets are used.
		if (setSupplier == null) {
			return new HashSet<>();
		}
		return setSupplier.get();
	}

	/** Returns a new empty set, which callers may fill (e.g. the branch labeler); it is not stored for the key. */
	@Override
	protected Set<V> emptyCollection() {
		return createNewCollection();
	}

	/** Returns the inverted map, from each value to the keys whose sets hold it. */
	public SetMap<V, K> invert() {
		// The result always uses hash sets, whatever kind of set this map uses.
		SetMap<V, K> result = new SetMap<>();
		for (Map.Entry<K, Set<V>> entry : this) {
			for (V value : entry.getValue()) {
				// Example: {a=[1,2], b=[2]} inverts to {1=[a], 2=[a,b]}.
				result.add(value, entry.getKey());
			}
		}
		return result;
	}
}
