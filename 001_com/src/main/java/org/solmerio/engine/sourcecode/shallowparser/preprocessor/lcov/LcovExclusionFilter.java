package org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;

import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IToken;

/**
 * Evaluates the exclusion markers of the lcov coverage tool in comments: LCOV_EXCL_LINE excludes
 * its line, LCOV_EXCL_START and LCOV_EXCL_STOP exclude the lines from the start to the stop
 * marker. The markers LCOV_EXCL_BR_LINE, LCOV_EXCL_BR_START and LCOV_EXCL_BR_STOP do the same for
 * branches only.
 */
public class LcovExclusionFilter {

	/** Excludes the line. */
	private static final String EXCL_LINE = "LCOV_EXCL_LINE";

	/** Starts excluded lines. */
	private static final String EXCL_START = "LCOV_EXCL_START";

	/** Ends excluded lines. */
	private static final String EXCL_STOP = "LCOV_EXCL_STOP";

	/** Excludes the branches of the line. */
	private static final String EXCL_BR_LINE = "LCOV_EXCL_BR_LINE";

	/** Starts excluded branches. */
	private static final String EXCL_BR_START = "LCOV_EXCL_BR_START";

	/** Ends excluded branches. */
	private static final String EXCL_BR_STOP = "LCOV_EXCL_BR_STOP";

	/** Returns the lines (1-based) excluded by line markers. */
	public static Set<Integer> computeExcludedLines(List<IToken> tokens) {
		return computeExcludedLines(tokens, EXCL_LINE, EXCL_START, EXCL_STOP);
	}

	/**
	 * Returns the branches that are not excluded, i.e. whose start line is neither excluded by a
	 * line marker nor by a branch marker.
	 */
	public static Set<CodeBranch> computeRetainedCodeBranches(List<IToken> tokens, List<CodeBranch> branches) {
		Set<Integer> excludedLines = computeExcludedLines(tokens);
		// Branch markers add to the line exclusions. Line markers also exclude branches, but
		// computeExcludedLines ignores branch markers.
		excludedLines.addAll(computeExcludedLines(tokens, EXCL_BR_LINE, EXCL_BR_START, EXCL_BR_STOP));
		Set<CodeBranch> retained = new LinkedHashSet<>();
		for (CodeBranch branch : branches) {
			// A branch is judged only by its start line.
			if (!excludedLines.contains(branch.getStartLine())) {
				retained.add(branch);
			}
		}
		return retained;
	}

	/** Returns the lines excluded by the given line, start and stop markers in comments. */
	private static Set<Integer> computeExcludedLines(List<IToken> tokens, String lineMarker, String startMarker,
			String stopMarker) {
		Set<Integer> excludedLines = new TreeSet<>();
		int regionStart = -1;
		for (IToken token : tokens) {
			// Markers count only in comments, so one in a string literal is ignored.
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				continue;
			}
			// Token lines are 0-based and the result is 1-based.
			int line = token.getLineNumber() + 1;
			String text = token.getText();
			if (containsMarker(text, lineMarker)) {
				excludedLines.add(line);
			}
			// A second START before a STOP is ignored, and the region begins at the first. A START
			// that is never closed excludes nothing.
			if (containsMarker(text, startMarker) && regionStart < 0) {
				regionStart = line;
			}
			if (containsMarker(text, stopMarker) && regionStart >= 0) {
				for (int excluded = regionStart; excluded <= line; excluded++) {
					excludedLines.add(excluded);
				}
				regionStart = -1;
			}
		}
		return excludedLines;
	}

	/** Returns whether the text contains the marker as a whole word (so LCOV_EXCL_LINE does not match LCOV_EXCL_LINES). */
	private static boolean containsMarker(String text, String marker) {
		int index = text.indexOf(marker);
		while (index >= 0) {
			int end = index + marker.length();
			// "&&" binds tighter than "||": the marker ends at the text end or before a non-word
			// character, so "LCOV_EXCL_LINES" does not match.
			boolean endsWord = end >= text.length() || !Character.isLetterOrDigit(text.charAt(end))
					&& text.charAt(end) != '_';
			boolean startsWord = index == 0 || !Character.isLetterOrDigit(text.charAt(index - 1))
					&& text.charAt(index - 1) != '_';
			if (startsWord && endsWord) {
				return true;
			}
			// The search resumes one character later, so a later whole-word occurrence is still
			// found.
			index = text.indexOf(marker, index + 1);
		}
		return false;
	}
}
