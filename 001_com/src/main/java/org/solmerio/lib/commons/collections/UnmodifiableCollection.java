package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * A read-only view of a collection. All mutating methods throw {@link UnsupportedOperationException}.
 */
public class UnmodifiableCollection<E> implements Collection<E>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The wrapped collection. */
	protected final Collection<E> collection;

	/** Constructor. */
	public UnmodifiableCollection(Collection<E> collection) {
		// Fails at construction rather than on the first call to a delegating method.
		if (collection == null) {
			throw new IllegalArgumentException("Underlying collection may not be null.");
		}
		this.collection = collection;
	}

	@Override
	public int size() {
		return collection.size();
	}

	@Override
	public boolean isEmpty() {
		return collection.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return collection.contains(o);
	}

	@Override
	public UnmodifiableIterator<E> iterator() {
		// Wrapped so removal through the iterator is blocked as well.
		return new UnmodifiableIterator<>(collection.iterator());
	}

	@Override
	public Object[] toArray() {
		return collection.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return collection.toArray(a);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return collection.containsAll(c);
	}

	/** Always throws, as this collection is unmodifiable. */
	@Override
	public boolean add(E e) {
		throw new UnsupportedOperationException("Collection is unmodifiable.");
	}

	/** Always throws, as this collection is unmodifiable. */
	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException("Collection is unmodifiable.");
	}

	/** Always throws, as this collection is unmodifiable. */
	@Override
	public boolean addAll(Collection<? extends E> c) {
		throw new UnsupportedOperationException("Collection is unmodifiable.");
	}

	/** Always throws, as this collection is unmodifiable. */
	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("Collection is unmodifiable.");
	}

	/** Always throws, as this collection is unmodifiable. */
	@Override
	public boolean removeIf(Predicate<? super E> filter) {
		// Overridden so it throws even when no element matches, which the default removeIf would
		// not.
		throw new UnsupportedOperationException("Collection is unmodifiable.");
	}

	/** Always throws, as this collection is unmodifiable. */
	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("Collection is unmodifiable.");
	}

	/** Always throws, as this collection is unmodifiable. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException("Collection is unmodifiable.");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Unwraps another view, so two views of equal collections compare equal.
		if (obj instanceof UnmodifiableCollection) {
			return collection.equals(((UnmodifiableCollection<?>) obj).collection);
		}
		// Otherwise delegates, so a view equals any collection that its wrapped collection equals.
		return collection.equals(obj);
	}

	@Override
	public int hashCode() {
		// Delegates, which matches equals.
		return collection.hashCode();
	}

	@Override
	public String toString() {
		return collection.toString();
	}
}
