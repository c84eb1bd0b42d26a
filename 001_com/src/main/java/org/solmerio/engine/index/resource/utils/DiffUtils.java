package org.solmerio.engine.index.resource.utils;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/** Utility methods for comparing versions of files. */
public class DiffUtils {

	/**
	 * Returns whether the text of the region (of the new version of the file) was changed since the old version: the
	 * region is mapped back to the old version and the lines are compared (ignoring whitespace at their ends). A region
	 * that cannot be mapped back counts as changed.
	 */
	public static boolean isChanged(TextRegionLocation newRegion, BasicTokenElementInfo oldElement,
			BasicTokenElementInfo newElement) {
		// Maps the region from the new text to the old one, so the order of the two texts matters.
		TextRegionLocation oldRegion = new LocationAdjuster(newElement.getText(), oldElement.getText())
				.adjustLocation(newRegion);
		if (oldRegion == null) {
			return true;
		}
		String[] oldLines = getLines(oldElement.getText(), oldRegion.getRawStartLine(), oldRegion.getRawEndLine());
		String[] newLines = getLines(newElement.getText(), newRegion.getRawStartLine(), newRegion.getRawEndLine());
		if (oldLines.length != newLines.length) {
			return true;
		}
		for (int i = 0; i < oldLines.length; ++i) {
			// strip removes whitespace at both ends, so changes in indentation alone do not count
			// as changes.
			if (!oldLines[i].strip().equals(newLines[i].strip())) {
				return true;
			}
		}
		return false;
	}

	/** Returns the lines (1-based, inclusive) of the text. */
	private static String[] getLines(String text, int startLine, int endLine) {
		// The limit -1 keeps trailing empty lines, and all three line endings split.
		String[] lines = text.split("\r\n|\r|\n", -1);
		// Lines are clamped to the text. A region beyond the end yields an empty array, and two
		// empty arrays count as unchanged.
		int from = Math.max(0, startLine - 1);
		int to = Math.min(lines.length, endLine);
		if (from >= to) {
			return new String[0];
		}
		String[] result = new String[to - from];
		System.arraycopy(lines, from, result, 0, to - from);
		return result;
	}
}
