/*
 * Groups findings for the base matching strategy by keying each one on its exact representation
 * string, so findings whose strings are identical land in one list.
 */
package com.melnevo.index.tracking.algorithm;

import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;

/** Clusters findings by exact representation. */
public class ExactMatchingStrategy extends ClusterBasedMatchingStrategyBase {
	@Override
	protected ListMap<String, TrackedFindingWithContext> clusterByRepresentation(
			Set<TrackedFindingWithContext> allFindingsWithContext) {
		ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();
		for (TrackedFindingWithContext finding : allFindingsWithContext) {
			clustered.add(finding.getExactRepresentation(false), finding);
		}
		return clustered;
	}
}
