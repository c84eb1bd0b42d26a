package com.melnevo.index.comments;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Represents a single finding in a change request review. */
public class SingleFindingCommentProvider implements IReviewComment {

	protected final TrackedFinding finding;
	protected final MelnevoCommitLinkProvider linkProvider;
	/**
	 * Used only to decide whether the finding is shown as new.
	 */
	private final CommitDescriptor commentedCommit;

	public SingleFindingCommentProvider(TrackedFinding finding, CommitDescriptor commentedCommit,
										MelnevoCommitLinkProvider linkProvider) {
		this.finding = finding;
		this.commentedCommit = commentedCommit;
		this.linkProvider = linkProvider;
	}

	@Override
	public ETrafficLightColor getAssessment() {
		return finding.getAssessment();
	}

	@Override
	public ElementLocation getLocation() {
		return finding.getLocation();
	}

	@Override
	public String getText() {
		StringBuilder sb = new StringBuilder();
		if (isNewFinding()) {
			sb.append("[New] ");
		}
		// Plain text puts the detail link on its own line after the message.
		return sb.append(finding.getMessage())
				.append("\n")
				.append(linkProvider.createFindingsDetailLink(finding.getId()))
				.toString();
	}

	@Override
	public String getMarkdownText() {
		StringBuilder sb = new StringBuilder();
		if (isNewFinding()) {
			sb.append("**[New]** ");
		}
		// Markdown embeds the detail link as a "(view in Melnevo)" link right after the message.
		return sb.append(finding.getMessage())
				.append(" [(view in Melnevo)](")
				.append(linkProvider.createFindingsDetailLink(finding.getId()))
				.append(")")
				.toString();
	}

	/** Returns {@code true} if the {@link #finding} was new in the {@link #commentedCommit}. */
	protected boolean isNewFinding() {
		// A finding counts as new only if it was added in the commented commit itself.
		return FindingUtils.findingWasAddedInCommit(finding, commentedCommit);
	}
}
