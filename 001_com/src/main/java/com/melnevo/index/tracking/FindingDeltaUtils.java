package com.melnevo.index.tracking;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Provides utility functions for calculating finding deltas.
 */
public class FindingDeltaUtils {

	/**
	 * Returns the finding message with all non-alphabetic characters removed and
	 * converted to lower-case.
	 * 
	 * Architecture findings and findings that are not real-time and have neither a
	 * {@link TextRegionLocation} nor a {@link QualifiedNameLocation} keep their
	 * message unchanged.
	 */
	public static String getNormalizedFindingMessage(IndexFinding finding) {
		String message = finding.getMessage();
		if (message == null) {
			// A missing message becomes an empty string, so callers can compare results without
			// null checks.
			return "";
		}
		if (shouldSkipMessageNormalization(finding)) {
			return message;
		}
		// Digits, spaces, punctuation and non-ASCII letters are dropped. For example, "Unused
		// variable 'x2'." becomes "unusedvariablex".
		return message.replaceAll("[^a-zA-Z]+", "").toLowerCase();
	}

	/** @see #getNormalizedFindingMessage(IndexFinding) */
	private static boolean shouldSkipMessageNormalization(IndexFinding finding) {
		// These findings are compared on their exact message text.
		return isArchitectureFinding(finding) || isExternalFileFinding(finding);
	}

	/** @see #getNormalizedFindingMessage(IndexFinding) */
	private static boolean isArchitectureFinding(IndexFinding finding) {
		// Exact, case-sensitive match on the group name.
		return finding.getGroupName().equals("Architecture Conformance");
	}

	/**
	 * @see #getNormalizedFindingMessage(IndexFinding)
	 * 
	 * @return whether the given finding is not real-time and has neither a text
	 *         region nor a qualified name location.
	 */
	private static boolean isExternalFileFinding(IndexFinding finding) {
		return !finding.isRealTime() && !hasTextRegionLocation(finding) && !hasQualifiedNameLocation(finding);
	}

	/**
	 * @see #getNormalizedFindingMessage(IndexFinding)
	 *
	 * @return {@code true} if the finding has a {@link QualifiedNameLocation}.
	 */
	private static boolean hasQualifiedNameLocation(IndexFinding finding) {
		return finding.getLocation() instanceof QualifiedNameLocation;
	}

	/**
	 * @see #getNormalizedFindingMessage(IndexFinding)
	 * @return {@code true} if the finding has a {@link TextRegionLocation}.
	 */
	private static boolean hasTextRegionLocation(IndexFinding finding) {
		return finding.getLocation() instanceof TextRegionLocation;
	}
}
