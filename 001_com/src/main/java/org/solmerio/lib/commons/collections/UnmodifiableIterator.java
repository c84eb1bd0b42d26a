package org.solmerio.lib.commons.collections;

import java.util.Iterator;

/**
 * An iterator that does not support removal of elements.
 */
public class UnmodifiableIterator<E> implements Iterator<E> {

	/** The wrapped iterator. */
	private final Iterator<? extends E> inner;

	/** Constructor. */
	public UnmodifiableIterator(Iterator<? extends E> inner) {
		this.inner = inner;
	}

	@Override
	public boolean hasNext() {
		return inner.hasNext();
	}

	@Override
	public E next() {
		return inner.next();
	}

	/** Always throws, as this iterator is unmodifiable. */
	@Override
	public void remove() {
		// Gives a message naming the cause; otherwise only the wrapped iterator's next and hasNext
		// are used.
		throw new UnsupportedOperationException("Iterator is unmodifiable.");
	}
}
