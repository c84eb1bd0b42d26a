/*
 * Reads a Clover XML coverage report into line coverage by streaming it through a
 * CloverReportHandler that writes into the given retriever.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/** Parser for coverage reports in the Clover format. */
public class CloverCoverageReportParser extends CoverageReportParserBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever lineCoverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new CloverReportHandler(lineCoverageInfoRetriever));
		} catch (SAXException | IOException e) {
			// SAX and I/O failures are both wrapped, with the first 50 characters of the report in
			// the message to show what was uploaded.
			throw new ReportParserException(
					"Error parsing coverage report. Content starting with '" + StringUtils.abbreviate(report, 50)
							+ "'",
					e);
		}
	}

}
