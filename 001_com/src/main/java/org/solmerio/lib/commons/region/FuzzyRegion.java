package org.solmerio.lib.commons.region;

/**
 * A region whose start and end are only known to lie within ranges, e.g. when a region is mapped through
 * a diff and its borders may have moved.
 */
public class FuzzyRegion {

	/** The possible start positions. */
	private final Region startIndexRegion;

	/** The possible end positions. */
	private final Region endIndexRegion;

	/** Constructor. */
	public FuzzyRegion(int minStart, int maxStart, int minEnd, int maxEnd) {
		// Bounds are stored as given; neither range is checked to be ordered.
		this.startIndexRegion = new Region(minStart, maxStart);
		this.endIndexRegion = new Region(minEnd, maxEnd);
	}

	/** Returns the range of possible start positions. */
	public Region getStartIndexRegion() {
		return startIndexRegion;
	}

	/** Returns the range of possible end positions. */
	public Region getEndIndexRegion() {
		return endIndexRegion;
	}

	@Override
	public String toString() {
		// Prints both ranges, e.g. starts 2..4 and ends 7..9 as "[[2-4]-[7-9]]".
		return "[" + startIndexRegion + "-" + endIndexRegion + "]";
	}
}
