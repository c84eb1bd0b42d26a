/*
 * Parses a report by handing its whole text to a new XrBaboonReportHandler built on the given
 * retriever, then aligns each element's line coverage with its raw shallow statements.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.analysis.cs.XrBaboonReportHandler;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;

public class XrBaboonReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		try {
			new XrBaboonReportHandler(retriever).handleReport(report);
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from the handler is rethrown wrapped in the checked
			// ReportParserException that this method declares.
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void adjustCoverageToEntities(TokenElementInfo element, LineCoverageInfo coverage) {
		// This override does not call the base class version.
		TestCoverageUtils.adjustCoverageToStatements(coverage, element.getRawShallowEntities());
	}

}
