package com.melnevo.index.tracking.algorithm;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.algo.MaxWeightMatching;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Approximate matching using content, finding message and uniform path. This strategy tries
 * to find the best matches using maximum weight matching (on bipartite graphs). The weight of
 * each connection is calculated based on similarity of finding context and content, the
 * connection is created only if the similarity is above predefined threshold.
 */
public class ApproximateMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	/**
	 * Pairs scoring below this are dropped twice: the weight provider returns 0 for them, and
	 * performMatching skips them after matching, because the matching may still pair zero-weight
	 * findings.
	 */
	private static final double MIN_SIMILARITY = 0.61;

	private final MaxWeightMatching.IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> weightProvider = new ApproximateMatchingWeightProvider();

	@Override
	protected PairList<TrackedFindingWithContext, TrackedFindingWithContext> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingContext,
			UnmodifiableSet<TrackedFindingWithContext> newFindingContext) {
		/**
		 * Algorithm:
		 * <ul>
		 *     <li>split old and new findings into clusters by normalized finding message</li>
		 *     <li>for each cluster key present in both old and new findings do the following:
		 *      <ul>
		 *       <li>calculate the best set of matches (using {@link MaxWeightMatching})</li>
		 *       <li>keep only the pairs above the similarity threshold</li>
		 *      </ul>
		 *     </li>
		 * </ul>
		 */

		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();
		ListMap<String, TrackedFindingWithContext> oldCluster = clusterByMessage(oldFindingContext);
		ListMap<String, TrackedFindingWithContext> newCluster = clusterByMessage(newFindingContext);

		// Findings whose normalized message occurs on only one side are never matched by this
		// strategy.
		Set<String> commonKeys = CollectionUtils.intersectionSet(oldCluster.getKeys(), newCluster.getKeys());

		for (String key : commonKeys) {
			PairList<TrackedFindingWithContext, TrackedFindingWithContext> result = matchFindingsBySimilarity(
					oldCluster.getCollection(key),
					newCluster.getCollection(key));
			for (int i = 0; i < result.size(); i++) {
				TrackedFindingWithContext oldFinding = result.getFirst(i);
				TrackedFindingWithContext newFinding = result.getSecond(i);

				// The weight is recomputed here because the matching result carries only pairs,
				// not weights; a zero from the provider means the pair fell below the threshold.
				if (weightProvider.getConnectionWeight(oldFinding, newFinding) < MIN_SIMILARITY) {
					continue;
				}

				trackingResult.add(oldFinding, newFinding);
			}
		}

		return trackingResult;
	}

	private PairList<TrackedFindingWithContext, TrackedFindingWithContext> matchFindingsBySimilarity(
			List<TrackedFindingWithContext> oldFindings, List<TrackedFindingWithContext> newFindings) {
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> result = new PairList<>();

		/**
		 * Estimates the cost of the matching from the sizes of both finding lists and skips matching
		 * if it exceeds 10^10.
		 */
		double n = Math.min(oldFindings.size(), newFindings.size());
		// n is the smaller and m the larger cluster size, giving an n^3 * m cost estimate. For
		// example, 100 old and 1000 new findings cost 10^6 * 1000 = 10^9, which is still matched,
		// while 300 and 1000 cost 2.7 * 10^10 and are skipped.
		double m = Math.max(oldFindings.size(), newFindings.size());
		double expectedCost = n * n * n * m;
		// Doubles are used so the product cannot overflow for large clusters.
		if (expectedCost > 10_000_000_000.0) {
			// Run time was deemed too large to match these findings, so no matches are returned
			return result;
		}

		MaxWeightMatching<TrackedFindingWithContext, TrackedFindingWithContext> matchingCalculator = new MaxWeightMatching<>();
		matchingCalculator.calculateMatching(oldFindings, newFindings, weightProvider, result);
		return result;
	}

	/**
	 * Clusters findings by normalized finding message.
	 */
	private static ListMap<String, TrackedFindingWithContext> clusterByMessage(
			Set<TrackedFindingWithContext> findings) {
		ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();

		for (TrackedFindingWithContext finding : findings) {
			// Findings with equal normalized messages share one list, so duplicates in a cluster
			// stay as separate entries.
			clustered.add(finding.getNormalizedMessage(), finding);
		}

		return clustered;
	}

	/**
	 * Calculates the similarity between two findings. The similarity is calculated as weighted sum of:
	 *  <ul>
	 *      <li>common parts of finding content (divided by larger content size)</li>
	 *      <li>common parts of file context (divided by larger context size)</li>
	 *      <li>distance of both file paths (divided by sum of string lengths)</li>
	 *  </ul>
	 */
	@VisibleForTesting
	static class ApproximateMatchingWeightProvider
			implements MaxWeightMatching.IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> {

		private static final double CONTENT_WEIGHT = 0.95;
		private static final double PATH_WEIGHT = 0.05;

		@Override
		public double getConnectionWeight(TrackedFindingWithContext oldFinding,
				TrackedFindingWithContext newFinding) {
			List<TrackedUnit> oldFindingPreContext = oldFinding.getPreContext();
			List<TrackedUnit> newFindingPreContext = newFinding.getPreContext();
			List<TrackedUnit> oldFindingPostContext = oldFinding.getPostContext();
			List<TrackedUnit> newFindingPostContext = newFinding.getPostContext();

			// Pre- and post-context count equally. If either side has no fragments, its similarity
			// is 0 rather than a division by zero.
			double contextWeight =
					.5 * (unitSimilarity(oldFindingPreContext, newFindingPreContext) +
							unitSimilarity(oldFindingPostContext, newFindingPostContext));
			double contentWeight = unitSimilarity(oldFinding.getContent(), newFinding.getContent());

			int contextSize =
					oldFindingPreContext.size() +
							oldFindingPostContext.size() +
							newFindingPreContext.size() +
							newFindingPostContext.size();
			// Content size is raised to at least the total context size, so content weighs at
			// least as much as context. For example, content lengths 2+2=4 against context sizes
			// 10+10+10+10=40 give contentSize 40.
			int contentSize = (oldFinding.getContentLength() + newFinding.getContentLength());
			contentSize = Math.max(contentSize, contextSize);

			// Distance is diff size divided by the summed string lengths, so identical paths give
			// 1 here.
			double uniformPathDeltaWeight = 1
					- getNormalizedUniformPathDistance(oldFinding.getUniformPath(), newFinding.getUniformPath());

			/**
			 * Calculate content/context weight as weighted sum of content and context similarity.
			 * Content size is used as weight, so the finding content counts at least as much
			 * as its context.
			 */
			double weight = (
					CONTENT_WEIGHT * (contextWeight * contextSize + contentWeight * contentSize) +
							PATH_WEIGHT * uniformPathDeltaWeight)
					/ (contextSize + contentSize);

			if (weight < MIN_SIMILARITY) {
				/**
				 * Connections below the minimum similarity get no weight.
				 */
				return 0;
			}

			return weight;
		}

		private double unitSimilarity(List<TrackedUnit> units1, List<TrackedUnit> units2) {
			CounterSet<String> fragments1 = extractFragments(units1);
			CounterSet<String> fragments2 = extractFragments(units2);

			// The shared count is divided by the larger multiset total. For example, {a:2,b:1}
			// against {a:1,c:3} gives min(2,1)=1 common out of 4, or 0.25.
			int maxSize = Math.max(fragments1.getTotal(), fragments2.getTotal());

			if (maxSize == 0) {
				return 0;
			}

			int commonFragments = 0;

			for (String key : fragments1.getKeys()) {
				// A fragment count missing from fragments2 contributes 0, so only fragments
				// present on both sides add to the score.
				commonFragments += Math.min(fragments1.getValue(key), fragments2.getValue(key));
			}

			return commonFragments / (double) maxSize;
		}


		private CounterSet<String> extractFragments(List<TrackedUnit> units) {
			CounterSet<String> fragments = new CounterSet<>();
			for (TrackedUnit unit : units) {
				for (String fragment : unit.getContentFragments()) {
					fragments.inc(fragment);
				}
			}

			return fragments;
		}

		/**
		 * Calculates the distance between two uniform paths, based on the diff of their path segments.
		 */
		private static double getNormalizedUniformPathDistance(String oldFindingPath, String newFindingPath) {
			Diff.Delta<String> uniformPathDelta =
					Diff.computeDelta(
							UniformPathUtils.splitPath(oldFindingPath),
							UniformPathUtils.splitPath(newFindingPath));
			// This counts segment edits but divides by character lengths, so the result is usually
			// much less than 1.
			return uniformPathDelta.getSize() / (double) (oldFindingPath.length() + newFindingPath.length());
		}
	}

}
