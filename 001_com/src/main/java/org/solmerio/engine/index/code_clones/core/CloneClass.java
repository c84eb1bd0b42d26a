package org.solmerio.engine.index.code_clones.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** A set of clones of the same (normalized) code. */
public class CloneClass {

	/** The number of normalized units of the cloned code. */
	private final int normalizedLength;

	/** The clones, ordered by file and position. */
	private final List<Clone> clones;

	/** Constructor. */
	public CloneClass(int normalizedLength, List<Clone> clones) {
		this.normalizedLength = normalizedLength;
		// Copied and sorted, so the key does not depend on the order the clones came in. The same
		// class found from different files thus gets the same key.
		List<Clone> sorted = new ArrayList<>(clones);
		sorted.sort(Comparator.comparing(Clone::getUniformPath).thenComparingInt(Clone::getStartUnitIndex));
		this.clones = Collections.unmodifiableList(sorted);
	}

	/** @see #normalizedLength */
	public int getNormalizedLength() {
		return normalizedLength;
	}

	/** @see #clones */
	public List<Clone> getClones() {
		return clones;
	}

	/** Returns a key that identifies the class by its clones. */
	public String getKey() {
		// For example "a.java:0+20|b.java:5+20".
		return clones.stream().map(Clone::getKey).collect(Collectors.joining("|"));
	}

	@Override
	public String toString() {
		return "Clone class of length " + normalizedLength + ": " + clones;
	}
}
