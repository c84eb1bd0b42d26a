/*
 * Groups the structure findings of one path (nesting depth, method length, complexity) by the
 * method whose region overlaps them, giving one cluster per method. Other findings, and structure
 * findings overlapping no method, are left unclustered, so a later strategy can still take them.
 */
package com.melnevo.index.comments;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * FindingClusterStrategy that groups structure findings by method.
 */
public class MethodStructureFindingsClusterStrategy implements IFindingClusterStrategy {

    private final MethodInfoIndex methodInfoIndex;

    public MethodStructureFindingsClusterStrategy(MethodInfoIndex methodInfoIndex) {
        this.methodInfoIndex = methodInfoIndex;
    }

    @Override
    public List<FindingCluster> getFindingClusters(UniformPath uniformPath,
                                                   List<TrackedFinding> findings) throws StorageException {

        List<TrackedFinding> structureFindings = findings.stream().filter(FindingUtils::isStructureFinding)
                .collect(Collectors.toList());

        if (structureFindings.size() == 0) {
            // Returning early skips the index lookup, which can throw StorageException.
            return Collections.emptyList();
        }

        List<AssociatedMethodInfo> associatedMethodInfos =
                methodInfoIndex.getAssociatedMethodInfosForExactPath(uniformPath.toString());

        ListMultimap<AssociatedMethodInfo, TrackedFinding> findingsByMethodInfo = ArrayListMultimap.create();
        for (TrackedFinding finding : structureFindings) {
            OffsetBasedRegion findingRegion = FindingUtils.getFindingRegion(finding);
            // Only the first overlapping method in the index's order receives the finding, so each
            // finding lands in at most one cluster even when method regions overlap.
            for (AssociatedMethodInfo methodInfo : associatedMethodInfos) {
                if (methodInfo.getAssociatedRegion().overlaps(findingRegion)) {
                    findingsByMethodInfo.put(methodInfo, finding);
                    break;
                }
            }
        }

        List<FindingCluster> clusters = new ArrayList<>();
        // Every group holds at least one finding, so the FindingCluster check against empty
        // collections holds. Findings in methods m1, m1 and m2 give clusters of two and one.
        for (Collection<TrackedFinding> findingsInMethod : findingsByMethodInfo.asMap().values()) {
            clusters.add(new FindingCluster(EFindingClusterType.METHOD_STRUCTURE_FINDINGS, findingsInMethod));
        }
        return clusters;
    }
}
