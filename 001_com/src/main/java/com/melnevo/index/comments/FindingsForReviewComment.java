package com.melnevo.index.comments;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Data class describing all Findings inside a specific file that should be referenced in a single review comment.
 * <p>
 * They are grouped together by which FindingClusterStrategy was used to generate them.
 * Findings in each generated FindingCluster may or may not have been added by the analysed commit.
 * Accessors solely to findings added by the analysed commit are provided.
 */
public class FindingsForReviewComment {
    private final EFindingClusterType findingClusterType;
    /**
     * The cluster's own findings; only these are considered when choosing the main finding.
     */
    private final List<TrackedFinding> findings;
    /**
     * Additional findings shown in the comment but never chosen as main finding.
     */
    private final List<TrackedFinding> relatedFindings;

    public FindingsForReviewComment(EFindingClusterType findingClusterType, List<TrackedFinding> findings,
                                    List<TrackedFinding> relatedFindings) {
        this.findingClusterType = findingClusterType;
        this.findings = findings;
        this.relatedFindings = relatedFindings;
    }

    public UnmodifiableList<TrackedFinding> getFindings() {
        return CollectionUtils.asUnmodifiable(this.findings);
    }

    public EFindingClusterType getFindingClusterType() {
        return findingClusterType;
    }

    public UnmodifiableList<TrackedFinding> getRelatedFindings() {
        return CollectionUtils.asUnmodifiable(this.relatedFindings);
    }

    public UnmodifiableList<TrackedFinding> getAllFindings() {
        // Concatenates both lists; a finding present in both would appear twice.
        return CollectionUtils.asUnmodifiable(
                CollectionUtils.unionList(this.findings, this.relatedFindings));
    }

    public List<TrackedFinding> getFindingsAddedInCommit(CommitDescriptor commit) {
        return findings.stream()
                .filter(finding -> FindingUtils.findingWasAddedInCommit(finding, commit)).collect(Collectors.toList());
    }

    /**
     * Prefers findings born in the given commit, so the comment anchors on new code; otherwise
     * falls back to all cluster findings.
     */
    public TrackedFinding getMainFinding(CommitDescriptor commit) {
        List<TrackedFinding> newFindings = getFindingsAddedInCommit(commit);
        if (!newFindings.isEmpty()) {
            return chooseFindingWithLowestStartLine(newFindings);
        }
        return chooseFindingWithLowestStartLine(findings);
    }

    private static TrackedFinding chooseFindingWithLowestStartLine(List<TrackedFinding> findings) {
        // Ties keep whichever Collections.min meets first; an empty list throws
        // NoSuchElementException.
        return Collections.min(findings, Comparator.comparing(FindingUtils::getStartLine));
    }
}
