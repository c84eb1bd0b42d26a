package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable list of primitive ints, avoiding the boxing of a {@code List<Integer>}.
 */
public class IntList implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The elements; only the first {@link #size} are used. */
	private int[] elements = new int[8];

	/** The number of elements. */
	private int size = 0;

	/** Appends the value. */
	public void add(int value) {
		// Doubling keeps appends amortized constant: capacity goes 8, 16, 32, ...
		if (size == elements.length) {
			elements = Arrays.copyOf(elements, elements.length * 2);
		}
		elements[size] = value;
		size++;
	}

	/** Returns the value at the index. */
	public int get(int index) {
		// The check is against size and not the array length, because slots past size are unused
		// capacity.
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index " + index + " for size " + size);
		}
		return elements[index];
	}

	/** Returns the number of values. */
	public int getSize() {
		return size;
	}

	/** Returns the values as a new array. */
	public int[] toArray() {
		return Arrays.copyOf(elements, size);
	}

	@Override
	public boolean equals(Object other) {
		// Unused capacity is ignored: lists with capacity 16 and 8 holding [1, 2] are equal.
		return other instanceof IntList && Arrays.equals(toArray(), ((IntList) other).toArray());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toArray());
	}

	@Override
	public String toString() {
		return Arrays.toString(toArray());
	}
}
