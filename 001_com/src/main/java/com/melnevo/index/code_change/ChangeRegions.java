package com.melnevo.index.code_change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.region.SimpleRegion;

/**
 * List of all changed regions of a file. It is sorted by region start.
 */
public class ChangeRegions implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The creation timestamp. */
	private final long creationTimestamp;

	/** The list of regions. */
	private final List<ChangeRegion> regions = new ArrayList<>();

	/** Constructor. */
	public ChangeRegions(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/** Getter. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Getter. */
	public List<ChangeRegion> getRegions() {
		return regions;
	}

	/**
	 * To ensure that the regions are sorted, this needs to be called after
	 * {@link #regions} has been modified.
	 */
	public void sortRegions() {
		// Callers that add to the list returned by getRegions must call this afterwards, because
		// findRegionIndex and getMaximalTimestamp both binary-search the list.
		Collections.sort(regions);
	}

	/**
	 * Replaces a region in the change list. Requires the position of the new
	 * region to be the same as the one in the old one, therefore they must be
	 * the same up to the timestamp.
	 */
	public void replaceRegion(ChangeRegion newRegion) {
		// This fails through the asserts in findRegionIndex unless a region with the same start
		// and end is already present.
		regions.set(findRegionIndex(newRegion), newRegion);
	}

	/** Returns the index of the given region in the list. */
	private int findRegionIndex(SimpleRegion newRegion) throws AssertionError {
		// The binary search compares regions by their region ordering, so the end is checked
		// separately on the next lines.
		int index = Collections.binarySearch(regions, newRegion);
		CCSMAssert.isTrue(index >= 0, "Region must be contained in list!");
		CCSMAssert.isTrue(regions.get(index).getEnd() == newRegion.getEnd(), "Region end values must be same!");
		return index;
	}

	/** Finds a {@link ChangeRegion} by its {@link SimpleRegion}. */
	public ChangeRegion findRegion(SimpleRegion region) {
		return regions.get(findRegionIndex(region));
	}

	/**
	 * Returns the maximal timestamp of all regions that intersect with the
	 * specified part of the file. This returns zero if no such region exists.
	 * The range is inclusive.
	 */
	public long getMaximalTimestamp(int start, int end) {
		/*
		 * Note: This could be implemented with an Interval Tree or Segment Tree
		 * for O(lg(n)) from O(n), which might be faster in practice if there
		 * were a large amount of regions.
		 */

		long result = 0;

		// A hit means some region starts exactly at the query start.
		int index = Collections.binarySearch(regions, new SimpleRegion(start, end));
		if (index < 0) {
			// this is really the negative: binarySearch(i) == -i-1
			index = -index - 2;
			// If every region starts after the query start, the candidate would be -1, so start
			// scanning at 0.
			index = Math.max(0, index);
		}

		/*
		 * If the region we found is above us, this means we have to advance by
		 * one. This is possible, as the list is just sorted by begin. Note that
		 * for this check, it is enough to check that a region does not start
		 * after the end. However, in the above code we also have to check for
		 * the start because otherwise advancing cannot be handled (see below).
		 */
		if (index < regions.size() && regions.get(index).getEnd() < start) {
			index++;
		}

		/*
		 * If the region we found is below us, we have to go up every time the
		 * end of a region is smaller than the start of the next one. The
		 * question arises whether we do not have to check if the intervals we
		 * pass intersect with our query. However, this actually cannot happen,
		 * because in this case we would not have advanced in the if statement
		 * above. Note that this preconditions binarySearch to return us >=0 if
		 * we found any element that we could touch. As we know from the binary
		 * search documentation, for an existing element the found element
		 * returned will be the lowest one in the list.
		 */
		for (; index < regions.size(); index++) {
			// The list is sorted by start, so no later region can begin inside the range.
			if (regions.get(index).getStart() > end) {
				break;
			}

			// The result stays zero for an empty list or when nothing intersects.
			result = Math.max(result, regions.get(index).getLastChangeTimestamp());
		}

		return result;
	}

}
