package com.melnevo.index.comments;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Base class for multi-finding review comment providers that generates indexed numbers for footnote links and then
 * adds the links to the footnotes.
 */
public abstract class MultiFindingCommentProviderBase extends SingleFindingCommentProvider {

	protected final FindingsForReviewComment findingsForReviewComment;
	/**
	 * Position in this list is the footnote number, starting at 0, so entries must be added in the
	 * order they appear in the text.
	 */
	private final List<String> findingIdsForLinks = new ArrayList<>();

	protected MultiFindingCommentProviderBase(FindingsForReviewComment findingsForReviewComment,
											  CommitDescriptor commentedCommit, MelnevoCommitLinkProvider
													  linkProvider) {
		super(findingsForReviewComment.getMainFinding(commentedCommit), commentedCommit, linkProvider);
		this.findingsForReviewComment = findingsForReviewComment;
	}

	/**
	 * Generates a link for the provided text and the Melnevo URL leading to the finding Details View for the given
	 * finding.
	 */
	protected String generateLink(String linkText, String findingId, boolean isMarkdown) {
		// Markdown links inline; plain text records the finding and returns e.g. "quite long [0]"
		// for the first link.
		if (isMarkdown) {
			return String.format("[%s](%s)", linkText, linkProvider.createFindingsDetailLink(findingId));
		} else {
			findingIdsForLinks.add(findingId);
			return String.format("%s [%s]", linkText, findingIdsForLinks.size() - 1);
		}
	}

	/** Adds the given findings to the footnote links and returns their respective footnote number for linking. */
	protected List<Integer> addFindingsToFootnoteLinks(List<TrackedFinding> findings) {
		List<Integer> footnoteIds = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			findingIdsForLinks.add(finding.getId());
			// Footnote numbers continue after those already assigned by generateLink.
			footnoteIds.add(findingIdsForLinks.size() - 1);
		}
		return footnoteIds;
	}

	/** Generates a list of footnote links. */
	protected String generateFootnoteLinks() {
		StringBuilder sb = new StringBuilder();

		int index = 0;
		for (String findingId : findingIdsForLinks) {
			// Each footnote starts on its own line with the platform line separator, e.g. "[0]
			// <link>".
			sb.append(String.format("%n[%d] %s", index++, linkProvider.createFindingsDetailLink(findingId)));
		}
		return sb.toString();
	}
}
