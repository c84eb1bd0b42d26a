package org.solmerio.lib.commons.region;

import java.io.Serializable;
import java.util.Comparator;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A region given by an inclusive start and end position. Regions are ordered by their start.
 */
public class SimpleRegion implements Comparable<SimpleRegion>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Orders regions by start, then by end. */
	public static final Comparator<SimpleRegion> START_AND_END_COMPARATOR = Comparator
			.comparingInt(SimpleRegion::getStart).thenComparingInt(SimpleRegion::getEnd);

	/** The start position (inclusive). */
	@JsonProperty("start")
	private final int start;

	/** The end position (inclusive). */
	@JsonProperty("end")
	private final int end;

	/** Constructor. */
	public SimpleRegion(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the start position (inclusive). */
	public int getStart() {
		return start;
	}

	/** Returns the end position (inclusive). */
	public int getEnd() {
		return end;
	}

	/** Returns whether the position lies within the region. */
	public boolean containsPosition(int position) {
		return start <= position && position <= end;
	}

	/** Returns whether the regions share at least one position. */
	public boolean overlaps(SimpleRegion other) {
		// Ends are inclusive: [1-3] and [3-5] overlap at 3; [1-3] and [4-5] do not.
		return start <= other.end && other.start <= end;
	}

	/** Returns whether the region has no positions (its end lies before its start). */
	public boolean isEmpty() {
		// A region with end equal to start, e.g. [5-5], holds one position; [5-4] holds none.
		return end < start;
	}

	/** Compares by start only. */
	@Override
	public int compareTo(SimpleRegion other) {
		// Regions with the same start but different ends compare as 0; START_AND_END_COMPARATOR
		// orders by both.
		return Integer.compare(start, other.start);
	}

	@Override
	public boolean equals(Object other) {
		// Exact class check: a Region and a LineBasedRegion with equal bounds are not equal.
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		SimpleRegion otherRegion = (SimpleRegion) other;
		return start == otherRegion.start && end == otherRegion.end;
	}

	@Override
	public int hashCode() {
		// E.g. [2-5] hashes to 31*2+5 = 67.
		return 31 * start + end;
	}

	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
