/*
 * Turns method locations into line coverage: each method's offset region is mapped to its first
 * and last line in the element's text, and every line in that range is marked partially covered.
 * createLineCoverageInfo starts a new info with the given timestamp and passes it to
 * appendToLineCoverageInfo, which can also extend an existing info.
 */
package com.melnevo.index.testgap;

import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

public class TestGapLineCoverageUtils {
	public static LineCoverageInfo createLineCoverageInfo(TokenElementInfo element, long timestamp, List<MethodLocation> methodLocations) {
		LineCoverageInfo info = new LineCoverageInfo(timestamp, true);
		appendToLineCoverageInfo(element, methodLocations, info);
		return info;
	}

	public static void appendToLineCoverageInfo(TokenElementInfo element, List<MethodLocation> methodLocations, LineCoverageInfo info) {
		// Offsets are resolved against this element's text, so each region must be given as
		// offsets into that same text.
		LineOffsetConverter converter = new LineOffsetConverter(element.getText());
		for (MethodLocation methodLocation : methodLocations) {
			OffsetBasedRegion offsetBasedRegion = methodLocation.getRegion();
			int startLine = converter.getLine(offsetBasedRegion.getStart());
			int endLine = converter.getLine(offsetBasedRegion.getEnd());

			for (int line = startLine; line <= endLine; line++) {
				info.addLineCoverage(line, ELineCoverage.PARTIALLY_COVERED);
			}
		}
	}
}
