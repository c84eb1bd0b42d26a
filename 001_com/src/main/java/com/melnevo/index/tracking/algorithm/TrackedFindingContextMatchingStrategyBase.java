package com.melnevo.index.tracking.algorithm;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Interface for matching algorithms. Input are two sets of {@link TrackedFindingWithContext} (from the the previous and
 * the new branch); output is a list of tracked finding pairs.
 */
public abstract class TrackedFindingContextMatchingStrategyBase {

	/**
	 * Performs the matching.
	 */
	protected abstract PairList<TrackedFindingWithContext, TrackedFindingWithContext> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindings,
			UnmodifiableSet<TrackedFindingWithContext> newFindings);

}
