package org.solmerio.lib.commons.collections;

import java.util.Set;

/**
 * A read-only view of a set. All mutating methods throw {@link UnsupportedOperationException}.
 */
public class UnmodifiableSet<E> extends UnmodifiableCollection<E> implements Set<E> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnmodifiableSet(Set<E> set) {
		// Equality is inherited and delegated, so this view equals any set with the same elements.
		super(set);
	}
}
