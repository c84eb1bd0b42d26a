/*
 * Groups findings for the base matching strategy by their normalized message, keeping only
 * findings with a positive analysis timestamp.
 */
package com.melnevo.index.tracking.algorithm;

import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Clusters findings with a positive analysis timestamp by their normalized
 * message.
 */
public class ExternalFindingsMatchingStrategy extends ClusterBasedMatchingStrategyBase {
	@Override
	protected ListMap<String, TrackedFindingWithContext> clusterByRepresentation(
			Set<TrackedFindingWithContext> allFindingsWithContext) {
		ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();
		for (TrackedFindingWithContext finding : allFindingsWithContext) {
			// A timestamp of zero or below skips the finding, so it appears in no cluster; for
			// example, 0 is skipped while 1 is kept.
			if (finding.getFinding().getAnalysisTimestamp() <= 0) {
				continue;
			}
			clustered.add(finding.getNormalizedMessage(), finding);
		}

		return clustered;
	}
}
