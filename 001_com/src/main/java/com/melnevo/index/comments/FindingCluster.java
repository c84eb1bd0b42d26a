/*
 * Pairs a cluster type with a set of tracked findings for later comment generation. Equality and
 * hash code combine the type and the finding set, so two clusters of the same type with the same
 * findings are equal whatever order the findings were given in. getFindings exposes the set
 * through an unmodifiable view.
 */
package com.melnevo.index.comments;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Describes a set of TrackedFindings that store enough information to be able to generate the corresponding
 * IReviewComment later on with a matching ICommentProviderFactory.
 */
public class FindingCluster {
    private final EFindingClusterType findingClusterType;
    /**
     * Because this is a hash set, duplicates passed to a constructor collapse; findings A, A and B
     * give a cluster of size two.
     */
    private final Set<TrackedFinding> findings = new HashSet<>();

    public FindingCluster(EFindingClusterType findingClusterType) {
        this.findingClusterType = findingClusterType;
    }

    public FindingCluster(EFindingClusterType findingClusterType, TrackedFinding... trackedFindings) {
        this(findingClusterType, Arrays.asList(trackedFindings));
    }

    public FindingCluster(EFindingClusterType findingClusterType, Collection<TrackedFinding> trackedFindings) {
        this(findingClusterType);
        // An empty collection or empty varargs is rejected with IllegalArgumentException; only the
        // type-only constructor can leave a cluster without findings.
        Preconditions.checkArgument(trackedFindings.size() > 0, "FindingsCluster must contain at least one TrackedFinding");
        this.findings.addAll(trackedFindings);
    }

    public Set<TrackedFinding> getFindings() {
        return CollectionUtils.asUnmodifiable(this.findings);
    }

    public EFindingClusterType getFindingClusterType() {
        return findingClusterType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FindingCluster that = (FindingCluster) o;
        return findingClusterType == that.findingClusterType &&
                Objects.equals(findings, that.findings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(findingClusterType, findings);
    }

    @Override
    public String toString() {
        return "FindingCluster{" +
                "findingClusterType=" + findingClusterType +
                ", findingIds=" + findings +
                '}';
    }
}
