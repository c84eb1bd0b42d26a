package com.melnevo.index.comments;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Strategy that creates one cluster, and thus one review comment, per finding. */
public class SingleFindingClusterStrategy implements IFindingClusterStrategy {

	@Override
	public List<FindingCluster> getFindingClusters(UniformPath uniformPath, List<TrackedFinding> findings) {
		// Each finding becomes its own cluster, so every changed finding yields a separate comment
		// and none has related findings.
		return CollectionUtils.map(findings,
				finding -> new FindingCluster(EFindingClusterType.SINGLE_FINDING, finding));
	}
}
