package eu.cqse.check.framework.util.abap;

import java.util.List;

/**
 * Utility methods for ABAP checks.
 */
public class AbapCheckUtils {

	/** The marker of the meta comment that flags RFC enabled objects (appended as last line). */
	private static final String RFC_ENABLEMENT_META_COMMENT_MARKER = "melnevo-meta[rfc-enabled]";

	/** Returns whether the last line of the source is the meta comment marking RFC enablement. */
	public static boolean hasMetaCommentForRfcEnablement(List<String> contentLines) {
		// An empty source has no marker.
		if (contentLines.isEmpty()) {
			return false;
		}
		String lastLine = contentLines.get(contentLines.size() - 1).trim();
		// Only a trimmed last line that is a full-line comment (starting with '*') and contains
		// the marker counts.
		return lastLine.startsWith("*") && lastLine.contains(RFC_ENABLEMENT_META_COMMENT_MARKER);
	}
}
