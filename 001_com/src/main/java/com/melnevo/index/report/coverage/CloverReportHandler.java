package com.melnevo.index.report.coverage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.xml.sax.Attributes;

/**
 * A handler for Clover reports.
 */
public class CloverReportHandler extends OfflineSaxHandlerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String FILE_ELEMENT = "file";
	private static final String LINE_ELEMENT = "line";

	private static final String NAME_ATTRIBUTE = "name";
	private static final String LINE_NUMBER_ATTRIBUTE = "num";
	private static final String COUNT_ATTRIBUTE = "count";
	private static final String TYPE_ATTRIBUTE = "type";

	private static final String CONDITIONAL_TYPE = "cond";
	private static final String METHOD_TYPE = "method";
	private static final String STATEMENT_TYPE = "stmt";

	/** The line coverage will be added to this line coverage writer. */
	private final CoverageInfoRetriever lineCoverageInfoRetriever;

	/** The current file that is being parsed. */
	private LineCoverageInfo currentLineCoverage;

	/**
	 * Constructor.
	 * 
	 * @param lineCoverageInfoRetriever
	 *            will be added to this line coverage writer.
	 */
	public CloverReportHandler(CoverageInfoRetriever lineCoverageInfoRetriever) {
		CCSMAssert.isNotNull(lineCoverageInfoRetriever);
		this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (qName) {
		case FILE_ELEMENT:
			String fileName = attributes.getValue(NAME_ATTRIBUTE);
			// Line elements are attributed to the most recent file element, so a line appearing
			// before any file fails.
			currentLineCoverage = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(fileName);
			break;
		case LINE_ELEMENT:
			parseLineElement(attributes);
			break;
		default:
			break;
		}
	}

	/**
	 * Parse a line element like this:<code>
	 * &lt;line num="1" count="4" type="stmt" /></code> or like this:<code>
	 * &lt;line num="1" count="4" type="cond" truecount="1" falsecount="2" /></code>.
	 * 
	 * @param attributes
	 *            the XML attributes of the line element
	 */
	private void parseLineElement(Attributes attributes) {
		// A missing or non-numeric line number throws NumberFormatException and stops the parse.
		int lineNumber = Integer.parseInt(attributes.getValue(LINE_NUMBER_ATTRIBUTE));
		String type = attributes.getValue(TYPE_ATTRIBUTE);
		// A line without a type attribute makes the switch throw NullPointerException.
		switch (type) {
		case CONDITIONAL_TYPE:
			// conditional lines are not evaluated
			break;
		case STATEMENT_TYPE:
		case METHOD_TYPE:
			currentLineCoverage.addLineCoverage(lineNumber, parseCoverage(attributes));
			break;
		default:
			LOGGER.error("Found unknown line element type in Clover report: " + type);
			break;
		}
	}

	/** Parses fully/not covered (otherwise not parsed at all). */
	private static ELineCoverage parseCoverage(Attributes attributes) {
		long executionCount = Long.parseLong(attributes.getValue(COUNT_ATTRIBUTE));
		// Any positive count, e.g. 1, means fully covered; partial coverage is never reported.
		if (executionCount > 0) {
			return ELineCoverage.FULLY_COVERED;
		} else {
			return ELineCoverage.NOT_COVERED;
		}
	}
}
