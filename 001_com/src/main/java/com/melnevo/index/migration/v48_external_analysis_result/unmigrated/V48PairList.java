package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Storage version 48 shape of a list of pairs, kept as two lists of equal length.
 */
public class V48PairList<S, T> implements Serializable {

	/**
	 * Both lists start empty and always have the same size.
	 */
	private static final long serialVersionUID = 1L;

	/** The first elements of the pairs. */
	private final ArrayList<S> firstElements = new ArrayList<>();

	/** The second elements of the pairs. */
	private final ArrayList<T> secondElements = new ArrayList<>();

	/** Returns whether the list holds no pair. */
	public boolean isEmpty() {
		// Checks only the first list, which is enough because both lists always hold the same
		// number of elements.
		return firstElements.isEmpty();
	}
}
