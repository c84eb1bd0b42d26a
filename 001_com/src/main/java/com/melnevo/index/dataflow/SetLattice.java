package com.melnevo.index.dataflow;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Lattice of arbitrary objects that performs its least upper bound operation by
 * calculating a superset of both values.
 */
public class SetLattice<E> implements ILattice<Set<E>> {

	@Override
	public Set<E> leastUpperBound(Set<E> value1, Set<E> value2) {
		// When one set contains the other, that same instance is returned with no copy made. Only
		// in the remaining case is a new union built.
		if (value1.containsAll(value2)) {
			return value1;
		}
		if (value2.containsAll(value1)) {
			return value2;
		}

		Set<E> upperBound = new HashSet<>(value1);
		upperBound.addAll(value2);
		return upperBound;
	}

	@Override
	public Set<E> getBottom() {
		// Bottom is an immutable empty set, so callers must not add to it. The lattice operation
		// above never mutates its arguments.
		return Collections.emptySet();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<Set<E>> getValueType() {
		// Use an arbitrary instance of the bottom because we have no idea the class
		// name of the internal value type at runtime
		// => Having this as an interface method would be an unchecked cast no matter
		// what we implement here
		return (Class<Set<E>>) getBottom().getClass();
	}
}
