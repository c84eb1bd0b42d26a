package com.melnevo.index.comments;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * FindingClusterStrategy that aggregates all Findings being targeted for commenting that belong to the same file.
 * Generates one FindingsCluster per targeted finding type containing all relevant TrackedFindings if a minimally
 * required number of target Findings is fulfilled.
 * This is done to provide aggregated comments including all concrete findings within a file for common problems.
 */
public class IdenticalFindingTypeClusterStrategy implements IFindingClusterStrategy {

    @VisibleForTesting
    static final int MINIMUM_CLUSTER_SIZE = 4;
    @VisibleForTesting
    static final Set<String> TARGET_TYPE_IDS_SET = IdenticalFindingTypeCommentProvider.TYPE_IDS_TO_INTRODUCTION_MESSAGE_MAP
            .keySet();

    @Override
    public List<FindingCluster> getFindingClusters(UniformPath uniformPath,
                                                   List<TrackedFinding> findings) {
        // Findings of other types are dropped here and remain available to later strategies in a
        // composite.
        Map<String, List<TrackedFinding>> findingsByTypeId = findings.stream()
                .filter(finding -> TARGET_TYPE_IDS_SET.contains(finding.getTypeId()))
                .collect(Collectors.groupingBy(IndexFinding::getTypeId));

        return findingsByTypeId.values().stream()
                .filter(clusteredFindings -> clusteredFindings.size() >= MINIMUM_CLUSTER_SIZE)
                .map(clusteredFindings -> new FindingCluster(EFindingClusterType.IDENTICAL_FINDING_TYPE,
                        clusteredFindings))
                .collect(Collectors.toList());
    }
}
