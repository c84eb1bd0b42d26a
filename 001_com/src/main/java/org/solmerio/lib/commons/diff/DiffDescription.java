package org.solmerio.lib.commons.diff;

import java.util.Collections;
import java.util.List;

/**
 * Describes the changed regions of two compared texts as flat lists of character offsets: each pair of
 * entries is the start (inclusive) and end (exclusive) of a changed region.
 */
public class DiffDescription {

	/** The changed regions of the left text. */
	private final List<Integer> leftChangeRegions;

	/** The changed regions of the right text. */
	private final List<Integer> rightChangeRegions;

	/** Constructor. */
	public DiffDescription(List<Integer> leftChangeRegions, List<Integer> rightChangeRegions) {
		// The wrappers stop callers from changing the lists through this object, but they are
		// views, so later changes to the passed lists still show through.
		this.leftChangeRegions = Collections.unmodifiableList(leftChangeRegions);
		this.rightChangeRegions = Collections.unmodifiableList(rightChangeRegions);
	}

	/** Returns the changed regions of the left text as start/end offset pairs. */
	public List<Integer> getLeftChangeRegions() {
		return leftChangeRegions;
	}

	/** Returns the changed regions of the right text as start/end offset pairs. */
	public List<Integer> getRightChangeRegions() {
		return rightChangeRegions;
	}
}
