package org.solmerio.lib.commons.collections;

/**
 * Gives access to upcoming elements of a sequence without consuming them.
 *
 * @param <E>
 *            the type of the elements
 * @param <X>
 *            the exception reading ahead may throw
 */
public interface ILookahead<E, X extends Exception> {

	/** Returns the element the given number of positions ahead (0 is the current element), or null beyond the end. */
	E lookahead(int lookahead) throws X;
}
