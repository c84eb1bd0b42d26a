/*
 * Parses a Cobertura XML coverage report with a SAX handler that writes the coverage straight into
 * the given CoverageInfoRetriever.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Report parser for parsing coverage reports in the Cobertura Format.
 * @see <a href="http://cobertura.sourceforge.net/">Cobertura Homepage.</a>
 */
public class CoberturaReportParser extends CoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new CoberturaReportHandler(coverageInfoRetriever));
		} catch (SAXException | IOException | NumberFormatException e) {
			// NumberFormatException is wrapped too, so a malformed number in the report reaches
			// callers as a checked ReportParserException.
			throw new ReportParserException(e);
		}
	}
}
