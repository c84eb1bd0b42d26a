package com.melnevo.index.tracking.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.region.FuzzyRegion;

/** Maps the unit range of a finding through a diff of the element's units. */
class DiffBasedMatchingStrategyTest {

	/** A unit inserted before and one deleted within the finding shift its start and shrink its end. */
	@Test
	void findingRegionFollowsInsertionAndDeletion() {
		Diff.Delta<String> delta = Diff.computeDelta(Arrays.asList("a", "b", "c", "d", "e"),
				Arrays.asList("x", "a", "b", "d", "e"));

		// In the old units, 1 to 3 are "b", "c" and "d". "x" is inserted before them and "c" is
		// deleted, so "b" lands at 2 and "d" at 3, each as an exact one-index region.
		FuzzyRegion region = DiffBasedMatchingStrategy.determineNewStartAndEndRegions(delta, 1, 3);

		assertEquals(2, region.getStartIndexRegion().getStart());
		assertEquals(2, region.getStartIndexRegion().getEnd());
		assertEquals(3, region.getEndIndexRegion().getStart());
		assertEquals(3, region.getEndIndexRegion().getEnd());
	}
}
