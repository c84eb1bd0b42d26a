package com.melnevo.index.tracking.algorithm;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.algo.MaxWeightMatching;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Matching strategy that uses {@link MaxWeightMatching} for pairing findings in same-content clusters.
 */
public abstract class ClusterBasedMatchingStrategyBase extends TrackedFindingContextMatchingStrategyBase {
	/**
	 * A single provider instance is shared by every cluster this strategy matches.
	 */
	private final MaxWeightMatching.IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> weightProvider =
			new ExactMatchingWeightProvider();

	@Override
	protected PairList<TrackedFindingWithContext, TrackedFindingWithContext> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingContexts,
			UnmodifiableSet<TrackedFindingWithContext> newFindingContexts) {

		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();
		ListMap<String, TrackedFindingWithContext> oldCluster = clusterByRepresentation(oldFindingContexts);
		ListMap<String, TrackedFindingWithContext> newCluster = clusterByRepresentation(newFindingContexts);

		// Only clusters whose representation key occurs on both sides are matched, and findings in
		// other clusters stay unmatched here.
		Set<String> commonKeys = CollectionUtils.intersectionSet(oldCluster.getKeys(), newCluster.getKeys());

		for (String key : commonKeys) {
			List<TrackedFindingWithContext> oldFindings = oldCluster.getCollection(key);
			List<TrackedFindingWithContext> newFindings = newCluster.getCollection(key);

			PairList<TrackedFindingWithContext, TrackedFindingWithContext> result = new PairList<>();

			// With one finding on each side, the pair is taken regardless of weight; every weight
			// here is positive anyway.
			if (oldFindings.size() == 1 && newFindings.size() == 1) {
				// there is no point in calculating max-weight matching, if both collections
				// have only one element
				result.add(oldFindings.get(0), newFindings.get(0));
			} else {
				MaxWeightMatching<TrackedFindingWithContext, TrackedFindingWithContext> matching =
						new MaxWeightMatching<>();
				// All findings in a cluster share the same representation, so only line distance
				// and file identity decide the pairing.
				matching.calculateMatching(oldFindings, newFindings, weightProvider, result);
			}

			for (int i = 0; i < result.size(); i++) {
				trackingResult.add(result.getFirst(i), result.getSecond(i));
			}
		}

		return trackingResult;
	}

	/**
	 * Groups all the supplied TrackedFindingContexts in a mapping from the faded-out String representation to
	 * the corresponding TrackedFindingContext objects.
	 */
	protected abstract ListMap<String, TrackedFindingWithContext> clusterByRepresentation(
			Set<TrackedFindingWithContext> findings);

	/**
	 * Weight provider that returns higher weights for connections between findings which occurred on similar
	 * lines and when both occurred in the same file.
	 */
	private class ExactMatchingWeightProvider
			implements MaxWeightMatching.IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> {
		/**
		 * Weight bonus if finding is located in the "same" file.
		 */
		private static final double SAME_FILE_WEIGHT_BONUS = 1;

		@Override
		public double getConnectionWeight(TrackedFindingWithContext oldFinding,
				TrackedFindingWithContext newFinding) {
			// A line offset d gives 1/(d+1): the same line gives 1 and a shift of 3 lines gives
			// 0.25. The plus one avoids division by zero.
			double weight = 1.0 / (Math.abs(oldFinding.getStartLine() - newFinding.getStartLine()) + 1);

			// check if oldFinding is located in file with same path as in newFinding
			TrackedElement peerElementForBranch = newFinding.getPeerElementForBranch(oldFinding.getBranchIndex());
			// The bonus of 1 outweighs any line-distance difference, because line weights stay
			// within (0, 1].
			if (newFinding.getElement() != null && peerElementForBranch != null) {
				String oldUniformPath = peerElementForBranch.getUniformPath();
				// This compares the path of the peer element for the old branch with the old
				// finding's path, not the path of the new finding itself.
				if (oldUniformPath.equals(oldFinding.getUniformPath())) {
					weight += SAME_FILE_WEIGHT_BONUS;
				}
			}

			return weight;
		}
	}
}
