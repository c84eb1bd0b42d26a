package com.melnevo.index.report.coverage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.xml.sax.Attributes;

/**
 * A handler for Cobertura reports: each <code>class</code> element names its file, each <code>line</code>
 * element below it (outside its <code>methods</code>) the hits of a line, and for branch lines the share of
 * conditions covered.
 */
public class CoberturaReportHandler extends OfflineSaxHandlerBase {

	private static final String CLASS_ELEMENT = "class";
	private static final String LINE_ELEMENT = "line";
	private static final String METHODS_ELEMENT = "methods";

	private static final String FILENAME_ATTRIBUTE = "filename";
	private static final String NUMBER_ATTRIBUTE = "number";
	private static final String HITS_ATTRIBUTE = "hits";
	private static final String BRANCH_ATTRIBUTE = "branch";
	private static final String CONDITION_COVERAGE_ATTRIBUTE = "condition-coverage";

	/** Matches the covered and total conditions of a condition coverage such as "50% (1/2)". */
	private static final Pattern CONDITION_COVERAGE_PATTERN = Pattern.compile("\\((\\d+)/(\\d+)\\)");

	/** The line coverage will be added to this line coverage writer. */
	private final CoverageInfoRetriever lineCoverageInfoRetriever;

	/** The coverage of the file of the current class. */
	private LineCoverageInfo currentLineCoverage;

	/** Whether the handler is inside a <code>methods</code> element, whose lines are not counted. */
	private boolean inMethods;

	/** Constructor. */
	public CoberturaReportHandler(CoverageInfoRetriever lineCoverageInfoRetriever) {
		CCSMAssert.isNotNull(lineCoverageInfoRetriever);
		this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (qName) {
		case CLASS_ELEMENT:
			// Each class element switches the target file. Lines before the first class are
			// ignored because the coverage is still null.
			currentLineCoverage = lineCoverageInfoRetriever
					.getOrCreateLineCoverageInfo(attributes.getValue(FILENAME_ATTRIBUTE));
			break;
		case METHODS_ELEMENT:
			// Lines listed again per method are skipped, so each line is counted once, from the
			// class's own list.
			inMethods = true;
			break;
		case LINE_ELEMENT:
			if (currentLineCoverage != null && !inMethods) {
				// A missing or non-numeric number attribute throws NumberFormatException out of
				// the handler.
				currentLineCoverage.addLineCoverage(Integer.parseInt(attributes.getValue(NUMBER_ATTRIBUTE)),
						parseCoverage(attributes));
			}
			break;
		default:
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (METHODS_ELEMENT.equals(qName)) {
			inMethods = false;
		}
	}

	/**
	 * A line without hits is not covered; a branch line with hits is partially covered unless all its conditions
	 * are; any other line with hits is fully covered.
	 */
	private static ELineCoverage parseCoverage(Attributes attributes) {
		// Parsed as long so large hit counts still parse. A missing hits attribute throws
		// NumberFormatException.
		if (Long.parseLong(attributes.getValue(HITS_ATTRIBUTE)) == 0) {
			return ELineCoverage.NOT_COVERED;
		}
		String conditionCoverage = attributes.getValue(CONDITION_COVERAGE_ATTRIBUTE);
		// A branch line without condition-coverage counts as fully covered.
		if (Boolean.parseBoolean(attributes.getValue(BRANCH_ATTRIBUTE)) && conditionCoverage != null) {
			Matcher matcher = CONDITION_COVERAGE_PATTERN.matcher(conditionCoverage);
			// "50% (1/2)" yields 1 and 2, so the line is partially covered. "100% (2/2)" is full,
			// and text that does not match also counts as full.
			if (matcher.find() && !matcher.group(1).equals(matcher.group(2))) {
				return ELineCoverage.PARTIALLY_COVERED;
			}
		}
		return ELineCoverage.FULLY_COVERED;
	}
}
