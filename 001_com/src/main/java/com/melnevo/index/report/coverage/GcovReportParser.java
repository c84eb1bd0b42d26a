package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;

/**
 * Report parser for coverage reports in the plain textual gcov format (<code>.gcov</code> files).
 */
public class GcovReportParser extends CoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			new GcovReportHandler(coverageInfoRetriever).handleReport(report);
		} catch (SolmeRioException | NumberFormatException e) {
			// Malformed numbers surface as NumberFormatException and are wrapped like handler
			// errors, so callers see only ReportParserException.
			throw new ReportParserException(e);
		}
	}
}
