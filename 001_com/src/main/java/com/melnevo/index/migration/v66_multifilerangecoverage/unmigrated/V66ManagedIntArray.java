package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import java.io.Serializable;

/**
 * Definition of v66 location. See {@link MigrateVersion78ExternalAnalysisMultiFileRangeCoverage}.
 */
public class V66ManagedIntArray implements Serializable {

	/**
	 * Must match the stored UID of the mapped ManagedIntArray class.
	 */
	private static final long serialVersionUID = 1L;

	/** The number of elements in the array. */
	protected int size = 0;

	/** The array that stores the elements. */
	protected int[] array;

	/** Constructor */
	public V66ManagedIntArray() {
		array = new int[8];
	}

	/** Adds a single element to the array. */
	protected void addArrayElement() {
		addArrayElements(1);
	}

	/**
	 * Adds a number of elements to the array and increases the capacity of the array if necessary.
	 *
	 * @param numberOfNewElements
	 * 		the number of elements to add
	 */
	protected void addArrayElements(int numberOfNewElements) {
		// Grows when the new size would reach capacity, so a full array always keeps one spare
		// slot.
		if (size + numberOfNewElements >= array.length) {
			int capacity = 2 * array.length;
			// Keep doubling until capacity exceeds the new size. For example, with length 8, size
			// 7 and 10 new elements, capacity goes from 16 to 32.
			while (capacity <= size + numberOfNewElements) {
				capacity *= 2;
			}
			int[] oldArray = array;
			array = new int[capacity];
			// Only the first size entries are copied, since slots past size hold no data.
			System.arraycopy(oldArray, 0, array, 0, size);
		}
		size += numberOfNewElements;
	}

}
