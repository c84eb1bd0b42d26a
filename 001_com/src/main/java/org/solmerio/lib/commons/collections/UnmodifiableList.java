package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.UnaryOperator;

/**
 * A read-only view of a list. All mutating methods throw {@link UnsupportedOperationException}.
 */
public class UnmodifiableList<E> extends UnmodifiableCollection<E> implements List<E> {

	private static final long serialVersionUID = 1L;

	/** The wrapped list. */
	private final List<E> list;

	/** Constructor. */
	public UnmodifiableList(List<E> list) {
		super(list);
		// Kept as a List, because the field in the superclass only offers Collection methods.
		this.list = list;
	}

	@Override
	public E get(int index) {
		return list.get(index);
	}

	@Override
	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	@Override
	public ListIterator<E> listIterator() {
		return listIterator(0);
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		// Going through Collections.unmodifiableList makes set, add and remove on the list
		// iterator throw.
		return java.util.Collections.unmodifiableList(list).listIterator(index);
	}

	@Override
	public UnmodifiableList<E> subList(int fromIndex, int toIndex) {
		// The sublist is a view of the backing list and is read-only too.
		return new UnmodifiableList<>(list.subList(fromIndex, toIndex));
	}

	/** Always throws, as this list is unmodifiable. */
	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException("List is unmodifiable.");
	}

	/** Always throws, as this list is unmodifiable. */
	@Override
	public E set(int index, E element) {
		throw new UnsupportedOperationException("List is unmodifiable.");
	}

	/** Always throws, as this list is unmodifiable. */
	@Override
	public void add(int index, E element) {
		throw new UnsupportedOperationException("List is unmodifiable.");
	}

	/** Always throws, as this list is unmodifiable. */
	@Override
	public E remove(int index) {
		throw new UnsupportedOperationException("List is unmodifiable.");
	}

	/** Always throws, as this list is unmodifiable. */
	@Override
	public void replaceAll(UnaryOperator<E> operator) {
		// Overridden so it throws even on an empty list, where the default would do nothing.
		throw new UnsupportedOperationException("List is unmodifiable.");
	}

	/** Always throws, as this list is unmodifiable. */
	@Override
	public void sort(Comparator<? super E> c) {
		// Overridden so it throws even on an empty list, where the default would do nothing.
		throw new UnsupportedOperationException("List is unmodifiable.");
	}
}
