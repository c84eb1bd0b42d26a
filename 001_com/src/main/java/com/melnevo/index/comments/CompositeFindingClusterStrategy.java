/*
 * Runs several clustering strategies in order over the findings of one path, so earlier strategies
 * claim findings before later ones see them. After each strategy returns, every finding that
 * appears in any of its clusters is removed from the working list. The strategy's clusters are
 * then appended to the result in strategy order.
 */
package com.melnevo.index.comments;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Composite strategy that combines multiple FindingClusterStrategy objects.
 * Each of its sub-strategies is called sequentially.
 * Findings already clustered by a previous strategy are not passed to the following strategy.
 */
public class CompositeFindingClusterStrategy implements IFindingClusterStrategy {

    private final IFindingClusterStrategy[] findingClusterStrategies;

    public CompositeFindingClusterStrategy(IFindingClusterStrategy... findingClusterStrategies) {
        this.findingClusterStrategies = findingClusterStrategies;
    }

    @Override
    public List<FindingCluster> getFindingClusters(UniformPath uniformPath,
                                                   List<TrackedFinding> findings) throws StorageException {

        List<FindingCluster> findingClusters = new ArrayList<>();
        // The findings are copied so that the removals below never change the caller's list.
        List<TrackedFinding> findingsToAggregate = new ArrayList<>(findings);

        for (IFindingClusterStrategy findingClusterStrategy : findingClusterStrategies) {
            List<FindingCluster> newFindingClusters = findingClusterStrategy
                    .getFindingClusters(uniformPath, CollectionUtils.asUnmodifiable(findingsToAggregate));
            // For example, with findings A, B and C, if the first strategy returns one cluster {A,
            // B}, only C reaches the second strategy.
            Set<TrackedFinding> clusteredFindingIds = newFindingClusters.stream()
                    .flatMap(findingCluster -> findingCluster.getFindings().stream())
                    .collect(Collectors.toSet());
            findingsToAggregate.removeIf(clusteredFindingIds::contains);
            findingClusters.addAll(newFindingClusters);
        }
        // The result is empty when no strategy forms a cluster or when no strategies were given.
        return findingClusters;
    }
}
