package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair of two values that cannot be changed after creation. Equality and hash code are defined by both
 * values.
 */
public class ImmutablePair<S, T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The first value. */
	protected S first;

	/** The second value. */
	protected T second;

	/** Constructor. */
	public ImmutablePair(S first, T second) {
		this.first = first;
		this.second = second;
	}

	/** Copy constructor. */
	public ImmutablePair(ImmutablePair<? extends S, ? extends T> other) {
		this(other.first, other.second);
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object other) {
		// Equality holds across ImmutablePair and Pair, because the check is instanceof and not an
		// exact class match.
		if (this == other) {
			return true;
		}
		if (!(other instanceof ImmutablePair)) {
			return false;
		}
		ImmutablePair<?, ?> otherPair = (ImmutablePair<?, ?>) other;
		// Objects.equals treats two nulls as equal, so (null,null) equals (null,null).
		return Objects.equals(first, otherPair.first) && Objects.equals(second, otherPair.second);
	}

	@Override
	public int hashCode() {
		// Null values count as 0, e.g. (null,null) hashes to 0. Uses the same values as equals.
		return Objects.hashCode(first) * 31 + Objects.hashCode(second);
	}

	@Override
	public String toString() {
		return "(" + first + "," + second + ")";
	}
}
