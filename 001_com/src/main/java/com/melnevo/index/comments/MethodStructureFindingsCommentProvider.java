/*
 * Builds the review comment for a method with long-method, deep-nesting or cyclomatic-complexity
 * findings, as plain text or Markdown. The constructor sorts the cluster's matched and related
 * findings into fixed slots in StructureFindingsByType. buildComment then writes an optional
 * "[New]" marker, a problem sentence that links each finding, and a single suggestion. In plain
 * text, generateLink and addFindingsToFootnoteLinks record finding ids in the base class while the
 * sentence is built, so the footnote list can only be appended after the description is finished.
 */
package com.melnevo.index.comments;

import com.google.common.base.Preconditions;
import com.melnevo.commons.links.MelnevoCommitLinkProvider;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Review comment for method structure findings (long method, deep nesting, high cyclomatic complexity). */
public class MethodStructureFindingsCommentProvider extends MultiFindingCommentProviderBase {

	/**
	 * Only one of the three suggestions is ever appended, chosen by appendSuggestion in the order
	 * nesting, then long method, then complexity.
	 */
	private static final String LONG_METHOD_SUGGESTION = "Consider shortening it, e.g. by extracting " +
			"code blocks into separate methods.";

	private static final String DEEP_NESTING_SUGGESTION = "Consider extracting helper methods or " +
			"reducing the nesting by using early breaks or returns.";

	private static final String HIGH_COMPLEXITY_SUGGESTION = "Consider refactoring it to keep it " +
			"comprehensible and improve the testability.";

	private final StructureFindingsByType findingsByType;

	/**
	 * Shared by the append helpers and replaced at the start of every buildComment, so those
	 * helpers only make sense when called from within buildComment.
	 */
	private StringBuilder sb;

	public MethodStructureFindingsCommentProvider(FindingsForReviewComment findingsForReviewComment, CommitDescriptor
			commentedCommit, MelnevoCommitLinkProvider linkProvider) {
		super(findingsForReviewComment, commentedCommit, linkProvider);
		// Findings are sorted into slots once here, so both text variants describe the same set of
		// findings.
		this.findingsByType = new StructureFindingsByType(findingsForReviewComment);
	}

	@Override
	public String getText() {
		return buildComment(false);
	}

	@Override
	public String getMarkdownText() {
		return buildComment(true);
	}

	private String buildComment(boolean isMarkdown) {
		// A fresh builder per call keeps getText and getMarkdownText from appending to each
		// other's output.
		sb = new StringBuilder();
		if (isNewFinding()) {
			if (isMarkdown) {
				sb.append("**[New]** ");
			} else {
				sb.append("[New] ");
			}
		}

		appendProblemDescription(isMarkdown);
		appendSuggestion();

		// Markdown puts the links inline, while plain text needs the numbered footnote list built
		// from the ids that generateLink collected above.
		if (!isMarkdown) {
			sb.append("\n").append(generateFootnoteLinks());
		}
		return sb.toString();
	}

	private void appendProblemDescription(boolean isMarkdown) {
		// only a high cyclomatic complexity finding exists
		if (findingsByType.containsOnlyHighCyclomaticComplexity()) {
			sb.append(String.format("There are %s through this method. ",
					generateLink("many paths", findingsByType.cycloFinding.getId(), isMarkdown)));
			return;
		}

		sb.append("This method is ");

		// A long-method finding leads the sentence; nesting leads only when there is no
		// long-method finding, and is then not repeated by the next block.
		if (findingsByType.containsLongMethod()) {
			sb.append(generateLink(getFindingText(findingsByType.longMethodFinding),
					findingsByType.longMethodFinding.getId(), isMarkdown));
		} else {
			sb.append(buildNestingText(isMarkdown));
		}

		// Example: a red long method plus one yellow nesting finding and no complexity finding
		// gives "This method is quite long [a] and slightly nested [b] which can make it hard to
		// understand and maintain. ".
		if (findingsByType.containsLongMethod() && findingsByType.containsDeepNesting()) {
			sb.append(String.format(" and %s", buildNestingText(isMarkdown)));
			if (!findingsByType.containsHighCyclomaticComplexity()) {
				sb.append(" which can make it hard to understand and maintain");
			}
		}

		if (findingsByType.containsHighCyclomaticComplexity()) {
			sb.append(String.format(" making it hard to test due to the %s in the control flow",
					generateLink("many paths", findingsByType.cycloFinding.getId(), isMarkdown)));
		}

		sb.append(". ");
	}

	private String buildNestingText(boolean isMarkdown) {
		// Markdown links only the first two nesting findings. Plain text lists up to three
		// footnote numbers through List.toString, e.g. "deeply nested in multiple places [1, 2,
		// 3]".
		if (findingsByType.containsMultipleDeepNesting()) {
			if (isMarkdown) {
				return String.format("%s in %s", generateLink("deeply nested", findingsByType.nestingFinding.getId(),
								true), generateLink("multiple places", findingsByType.secondNestingFinding.getId(),
								true));
			} else {
				List<Integer> footnoteIds = addFindingsToFootnoteLinks(findingsByType.getNestingFindings());
				return String.format("deeply nested in multiple places %s", footnoteIds.toString());
			}
		}
		return generateLink(getFindingText(findingsByType.nestingFinding), findingsByType.nestingFinding.getId(),
				isMarkdown);
	}

	/**
	 * A YELLOW assessment gives the milder wording, and every other assessment gives the stronger
	 * one. The precondition rejects all other finding types before the empty fallback could be
	 * reached.
	 */
	private static String getFindingText(TrackedFinding finding) {
		Preconditions.checkArgument(FindingUtils.isLongMethodFinding(finding) || FindingUtils.isDeepNestingFinding
				(finding), "Expected long method or deep nesting finding.");
		if (FindingUtils.isLongMethodFinding(finding)) {
			if (finding.getAssessment() == ETrafficLightColor.YELLOW) {
				return "a bit lengthy";
			} else {
				return "quite long";
			}
		} else if (FindingUtils.isDeepNestingFinding(finding)) {
			if (finding.getAssessment() == ETrafficLightColor.YELLOW) {
				return "slightly nested";
			} else {
				return "deeply nested";
			}
		}

		return "";
	}

	private void appendSuggestion() {
		// Nesting wins over a long method, which wins over complexity, so a method with all three
		// still gets the nesting advice.
		if (findingsByType.containsDeepNesting()) {
			sb.append(DEEP_NESTING_SUGGESTION);
		} else if (findingsByType.containsLongMethod()) {
			sb.append(LONG_METHOD_SUGGESTION);
		} else if (findingsByType.containsHighCyclomaticComplexity()) {
			sb.append(HIGH_COMPLEXITY_SUGGESTION);
		}
	}

	/** Container to insert the corresponding findings and retrieve them more easily later. */
	private static class StructureFindingsByType {

		/**
		 * Up to three nesting findings are kept, in encounter order. Extra nesting findings and
		 * any second long-method or complexity finding are ignored.
		 */
		private TrackedFinding nestingFinding;
		private TrackedFinding secondNestingFinding;
		private TrackedFinding thirdNestingFinding;
		private TrackedFinding longMethodFinding;
		private TrackedFinding cycloFinding;

		/**
		 * Matched findings are distributed before related ones, so a finding from the change
		 * request fills the first slot of its kind and drives the assessment wording.
		 */
		StructureFindingsByType(FindingsForReviewComment findingsForReviewComment) {
			distributeFindings(findingsForReviewComment.getFindings());
			distributeFindings(findingsForReviewComment.getRelatedFindings());
		}

		private void distributeFindings(List<TrackedFinding> findings) {
			for (TrackedFinding finding : findings) {
				if (FindingUtils.isDeepNestingFinding(finding) && nestingFinding == null) {
					nestingFinding = finding;
				} else if (FindingUtils.isDeepNestingFinding(finding) && secondNestingFinding == null) {
					secondNestingFinding = finding;
				} else if (FindingUtils.isDeepNestingFinding(finding) && thirdNestingFinding == null) {
					thirdNestingFinding = finding;
				} else if (FindingUtils.isLongMethodFinding(finding) && longMethodFinding == null) {
					longMethodFinding = finding;
				} else if (FindingUtils.isCyclomaticComplexityFinding(finding) && cycloFinding == null) {
					cycloFinding = finding;
				}
			}
		}

		boolean containsDeepNesting() {
			return nestingFinding != null;
		}

		boolean containsLongMethod() {
			return longMethodFinding != null;
		}

		boolean containsHighCyclomaticComplexity() {
			return cycloFinding != null;
		}

		boolean containsMultipleDeepNesting() {
			return secondNestingFinding != null;
		}

		boolean containsOnlyHighCyclomaticComplexity() {
			return containsHighCyclomaticComplexity() && !containsDeepNesting() && !containsLongMethod();
		}

		/**
		 * Assumes nestingFinding is set; the only caller uses it after
		 * containsMultipleDeepNesting, which implies that. The list order fixes the order of the
		 * footnote numbers.
		 */
		List<TrackedFinding> getNestingFindings() {
			List<TrackedFinding> findings = new ArrayList<>();
			findings.add(nestingFinding);
			if (secondNestingFinding != null) {
				findings.add(secondNestingFinding);
			}
			if (thirdNestingFinding != null) {
				findings.add(thirdNestingFinding);
			}
			return findings;
		}
	}
}
