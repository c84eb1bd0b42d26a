/*
 * Bundles what a merge-request annotation needs: two finding deltas, the source and target
 * commits, the merge base and the request. Voting reads only the unflagged delta's added findings,
 * optionally narrowed to red ones. The markdown badge takes its counts from the same unflagged
 * delta and links to the request's details page through the given link provider.
 */
package com.melnevo.index.merge_request;

import com.melnevo.commons.links.MelnevoProjectLinkProvider;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class MergeRequestAnnotationInput {

	public final FindingDelta findings;
	/**
	 * Source of the voting list, badge counts and alt text; the public findings delta is not read
	 * by any method here.
	 */
	private final FindingDelta unflaggedFindings;
	/**
	 * When true, voting keeps only added findings assessed RED, so yellow ones cannot affect the
	 * vote.
	 */
	private final boolean ignoreYellowFindings;
	public final CommitDescriptor sourceCommit;
	public final CommitDescriptor targetCommit;
	public final MergeBaseInfo mergeBase;
	public final MergeRequest mergeRequest;

	public MergeRequestAnnotationInput(FindingDelta findings, FindingDelta unflaggedFindings,
			boolean ignoreYellowFindings, CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
			MergeBaseInfo mergeBase, MergeRequest mergeRequest) {
		this.findings = findings;
		this.unflaggedFindings = unflaggedFindings;
		this.ignoreYellowFindings = ignoreYellowFindings;
		this.sourceCommit = sourceCommit;
		this.targetCommit = targetCommit;
		this.mergeBase = mergeBase;
		this.mergeRequest = mergeRequest;
	}

	public List<TrackedFinding> getAddedFindingsForVoting() {
		if (ignoreYellowFindings) {
			return CollectionUtils.filter(unflaggedFindings.getAddedFindings(),
					finding -> finding.getAssessment() == ETrafficLightColor.RED);
		} else {
			return unflaggedFindings.getAddedFindings();
		}
	}
	
	/** Renders the findings badge as markdown. */
	public String buildMergeRequestFindingsBadgeAsMarkdown(MelnevoProjectLinkProvider linkProvider) {
		// Nests the badge image inside a link, as "[label ![alt](badgeUrl)](detailsLink)"; the
		// counts go in the order added, in changed code, removed, matching the alt text.
		return "[Melnevo findings: ![" + getAltText(unflaggedFindings) + "]("
				+ linkProvider.createStaticFindingsBadgeUrl(unflaggedFindings.getNumberOfAddedFindings(),
				unflaggedFindings.getNumberOfFindingsInChangedCode(), unflaggedFindings.getNumberOfRemovedFindings())
				+ ")](" + createMergeRequestDetailsLink(linkProvider) + ")";
	}
	
	public String createMergeRequestDetailsLink(MelnevoProjectLinkProvider linkProvider) {
		return linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
	}

	/**
	 * For example, 3 added, 1 in changed code and 2 removed gives "3 added, 1 in changed code, 2
	 * removed".
	 */
	private static String getAltText(FindingDelta unflaggedFindings) {
		return String.format("%d added, %d in changed code, %d removed", unflaggedFindings.getNumberOfAddedFindings(),
				unflaggedFindings.getNumberOfFindingsInChangedCode(),
				unflaggedFindings.getNumberOfRemovedFindings());
	}
}
