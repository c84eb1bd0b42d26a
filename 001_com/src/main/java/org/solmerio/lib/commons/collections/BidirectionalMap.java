package org.solmerio.lib.commons.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * A one-to-one mapping between first and second values that can be looked up in both directions.
 */
public class BidirectionalMap<S, T> {

	/** The second values by first value. */
	private final Map<S, T> firstToSecond = new HashMap<>();

	/** The first values by second value. */
	private final Map<T, S> secondToFirst = new HashMap<>();

	/** Maps the values to each other, replacing earlier mappings of either value. */
	public void put(S first, T second) {
		// Both old mappings are cleared before the new one is put, so the maps stay inverse: after
		// put(a, 1) and put(b, 1), a maps to nothing.
		T oldSecond = firstToSecond.remove(first);
		if (oldSecond != null) {
			secondToFirst.remove(oldSecond);
		}
		S oldFirst = secondToFirst.remove(second);
		if (oldFirst != null) {
			firstToSecond.remove(oldFirst);
		}
		// The puts come after the removals, so putting the same pair again keeps it.
		firstToSecond.put(first, second);
		secondToFirst.put(second, first);
	}

	/** Returns the second value mapped to the first value, or null. */
	public T getSecond(S first) {
		return firstToSecond.get(first);
	}

	/** Returns the first value mapped to the second value, or null. */
	public S getFirst(T second) {
		return secondToFirst.get(second);
	}

	/** Returns whether the first value is mapped. */
	public boolean containsFirst(S first) {
		return firstToSecond.containsKey(first);
	}

	/** Returns whether the second value is mapped. */
	public boolean containsSecond(T second) {
		return secondToFirst.containsKey(second);
	}
}
