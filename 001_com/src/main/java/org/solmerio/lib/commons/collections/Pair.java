package org.solmerio.lib.commons.collections;

/**
 * A pair of two values whose values may be replaced.
 */
public class Pair<S, T> extends ImmutablePair<S, T> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public Pair(S first, T second) {
		// Only the second value can be replaced later; the first stays as constructed.
		super(first, second);
	}

	/** Copy constructor. */
	public Pair(ImmutablePair<? extends S, ? extends T> other) {
		super(other);
	}

	/** Creates a pair of the given values. */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		// Lets the type arguments be inferred from the values.
		return new Pair<>(first, second);
	}


	/** Sets the second value. */
	public void setSecond(T second) {
		this.second = second;
	}
}
