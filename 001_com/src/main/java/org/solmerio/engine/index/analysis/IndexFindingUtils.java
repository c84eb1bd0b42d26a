package org.solmerio.engine.index.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Utility methods for the locations of findings. */
public class IndexFindingUtils {

	/** Returns whether the text region has offsets (not only lines). */
	public static boolean hasValidOffsets(TextRegionLocation location) {
		// A negative start means only lines are known. Start equal to end is valid, since the end
		// is inclusive.
		return location.getRawStartOffset() >= 0 && location.getRawEndOffset() >= location.getRawStartOffset();
	}

	/**
	 * Returns the text region with offsets computed from its (valid) lines: from the first non-whitespace character
	 * of the start line to the last non-whitespace character of the end line (inclusive).
	 */
	public static TextRegionLocation fillInMissingOffsets(TextRegionLocation location, LineOffsetConverter converter,
			String content) {
		int startLine = location.getRawStartLine();
		int endLine = location.getRawEndLine();
		int lineStart = converter.getOffset(startLine);
		// The end of the end line is exclusive: the offset of the following line, or the content's
		// end for the last line.
		int lineEnd = content.length();
		if (converter.isValidLine(endLine + 1)) {
			lineEnd = converter.getOffset(endLine + 1);
		}
		int endLineStart = converter.getOffset(endLine);

		int startOffset = lineStart;
		// Skips leading whitespace of the start line, but never past the end of the region.
		while (startOffset < content.length() && startOffset < lineEnd && isBlank(content.charAt(startOffset))) {
			startOffset++;
		}
		// Example: if the end line "  bc \n" starts at offset 2 and the next line at 8, the end
		// moves back from 7 to 5 ('c'), and the start moves forward to 4.
		int endOffset = lineEnd - 1;
		// Stops at the start of the end line, so the end never moves back into earlier lines.
		while (endOffset > endLineStart && endOffset >= startOffset && isBlank(content.charAt(endOffset))) {
			endOffset--;
		}
		// A region of only whitespace collapses to the first character of the start line.
		if (startOffset >= lineEnd || endOffset < startOffset) {
			startOffset = lineStart;
			endOffset = lineStart;
		}
		return new TextRegionLocation(location.getLocation(), location.getUniformPath(), startOffset, endOffset,
				startLine, endLine);
	}

	private static boolean isBlank(char character) {
		return Character.isWhitespace(character);
	}

	/**
	 * Adjusts the locations of the findings (in place) with the adjuster and returns the findings whose primary
	 * location could be adjusted. Sibling and secondary locations that cannot be adjusted are dropped; locations of
	 * statement path elements that cannot be adjusted are kept.
	 */
	public static <T extends DetachedFinding> ArrayList<T> adjustFindingLocations(LocationAdjuster adjuster,
			Collection<T> findings) {
		ArrayList<T> result = new ArrayList<>();
		for (T finding : findings) {
			// A finding whose primary location cannot be adjusted is left out of the result and
			// its other locations are left as they are.
			ElementLocation location = adjuster.adjustLocation(finding.getLocation());
			if (location == null) {
				continue;
			}
			// The finding itself is changed, so the caller's collection sees the new locations as
			// well.
			finding.setLocation(location);
			adjustLocations(adjuster, finding.getSiblingLocations());
			adjustLocations(adjuster, finding.getSecondaryLocations());
			for (StatementPathElement element : finding.getStatementPath()) {
				if (element.getLocation() != null) {
					ElementLocation adjusted = adjuster.adjustLocation(element.getLocation());
					if (adjusted != null) {
						element.setLocation(adjusted);
					}
				}
			}
			result.add(finding);
		}
		return result;
	}

	/**
	 * The list must support remove and set; removing through the iterator keeps the iteration
	 * valid.
	 */
	private static void adjustLocations(LocationAdjuster adjuster, List<ElementLocation> locations) {
		ListIterator<ElementLocation> iterator = locations.listIterator();
		while (iterator.hasNext()) {
			ElementLocation adjusted = adjuster.adjustLocation(iterator.next());
			if (adjusted == null) {
				iterator.remove();
			} else {
				iterator.set(adjusted);
			}
		}
	}
}
