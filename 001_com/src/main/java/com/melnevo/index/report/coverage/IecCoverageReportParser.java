package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Parses line coverage of IEC 61131-3 code (e.g. structured text) from an XML report: each <code>file</code>
 * element (at any depth) names the source file in its attribute <code>path</code> and lists its coverable lines as
 * <code>line</code> children with the attributes <code>number</code> and <code>hits</code> (execution count). A
 * line with hits is fully covered, one without is not covered.
 */
public class IecCoverageReportParser extends CoverageReportParserBase {

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		Document document;
		try {
			document = XMLUtils.parse(XMLUtils.toInputSource(report));
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Error when parsing IEC coverage report.", e);
		}
		// File elements are found at any depth, in document order.
		for (Element file : XMLUtils.elementNodes(document.getElementsByTagName("file"))) {
			String path = file.getAttribute("path");
			if (StringUtils.isEmpty(path)) {
				// One file without a path fails the whole report rather than being skipped.
				throw new ReportParserException("File without path in IEC coverage report.");
			}
			LineCoverageInfo coverage = coverageInfoRetriever.getOrCreateLineCoverageInfo(path);
			for (Element line : XMLUtils.getNamedChildren(file, "line")) {
				// A missing attribute reads as empty and fails to parse, as do non-integers.
				// Negative hits count as not covered.
				coverage.addLineCoverage(parseNumber(line, "number"), getCoverage(parseNumber(line, "hits")));
			}
		}
	}

	/** Returns the coverage of a line executed the given number of times. */
	private static ELineCoverage getCoverage(int hits) {
		// For example, 3 hits is fully covered and 0 or -1 is not covered. This format never
		// yields partial coverage.
		if (hits > 0) {
			return ELineCoverage.FULLY_COVERED;
		}
		return ELineCoverage.NOT_COVERED;
	}

	/** Returns the value of the numeric attribute of the line element. */
	private static int parseNumber(Element line, String attribute) throws ReportParserException {
		try {
			return Integer.parseInt(line.getAttribute(attribute).trim());
		} catch (NumberFormatException e) {
			throw new ReportParserException(
					"Invalid " + attribute + " '" + line.getAttribute(attribute) + "' in IEC coverage report.", e);
		}
	}
}
