package org.solmerio.lib.commons.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A set that compares its elements by identity ({@code ==}) instead of {@code equals}.
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

	/** The elements as keys of an identity map. */
	private final IdentityHashMap<E, Boolean> map = new IdentityHashMap<>();

	/** Constructor. */
	public IdentityHashSet() {
		// empty set
	}

	/** Constructor holding the elements of the collection. */
	public IdentityHashSet(Collection<? extends E> elements) {
		// addAll goes through add, so elements repeated by identity are kept once.
		addAll(elements);
	}

	@Override
	public boolean add(E element) {
		// Every stored value is TRUE, so put returns null only when the element was absent.
		return map.put(element, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object element) {
		return map.containsKey(element);
	}

	@Override
	public boolean remove(Object element) {
		// The value is never null for a present key, so non-null means the element was there.
		return map.remove(element) != null;
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Iterator<E> iterator() {
		// Removal through this iterator removes from the map, which is what AbstractSet's removal
		// methods rely on.
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}
}
