package com.melnevo.index.report.coverage;

import com.melnevo.index.report.coverage.ctc.CtcReportHandler;
import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Report parser for parsing coverage reports in the CTC++ Format.
 * @see <a href="https://www.verifysoft.com/e_ctc.html">CTC Homepage.</a>
 */
public class CtcReportParser extends CoverageReportParserBase {

	/**
	 * The string to display as the root location of the report in melnevo.
	 * In the ctc++ xml report is not given.
	 */
	private static final String UPLOADED_REPORT_LOCATION = "<uploaded report>";

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		// Only SAX and IO errors are wrapped. Unlike the Cobertura parser, a NumberFormatException
		// is not caught here.
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new CtcReportHandler(coverageInfoRetriever, UPLOADED_REPORT_LOCATION));
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}

}
