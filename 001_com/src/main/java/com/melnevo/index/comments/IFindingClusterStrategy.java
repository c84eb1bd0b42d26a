package com.melnevo.index.comments;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Used to define an aggregation strategy for Findings being created within a subscribed commit.
 * Currently defines how individual TrackedFindings are being merged into FindingClusters,
 * eventually to be processed by a ICommentProviderFactory to create a corresponding IReviewComment
 */
public interface IFindingClusterStrategy {

    /**
     * Groups the given TrackedFinding objects into FindingClusters and returns them in a List.
     * The exact grouping and strategy logic depend on the particular FindingClusterStrategy being implemented.
     *
     * @param uniformPath      Where all trackedFindings are located.
     * @param trackedFindings  List of all Findings within the same location that could be clustered.
     * @return                 A List of FindingsClusters describing the clusters created from the particular trackedFindings given.
     */
    List<FindingCluster> getFindingClusters(UniformPath uniformPath,
                                            List<TrackedFinding> trackedFindings) throws StorageException;

    /**
     * With aggregation off, every finding gets its own comment.
     */
    static IFindingClusterStrategy create(boolean isAggregationEnabled,
                                          ReviewCommentTriggerParameters reviewCommentTriggerParameters) {
        if (!isAggregationEnabled) {
            return new SingleFindingClusterStrategy();
        }
        // Order matters: method structure clusters claim findings first, then same-type clusters,
        // and single-finding clusters pick up everything left.
        return new CompositeFindingClusterStrategy(
                new MethodStructureFindingsClusterStrategy(reviewCommentTriggerParameters.methodInfoIndex),
                new IdenticalFindingTypeClusterStrategy(),
                new SingleFindingClusterStrategy()
        );
    }
}
