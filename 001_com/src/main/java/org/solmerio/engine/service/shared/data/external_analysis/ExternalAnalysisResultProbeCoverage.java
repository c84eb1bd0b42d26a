/*
 * Wraps one probe coverage info so it can be stored as an external analysis result and read back
 * through getData.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/** Encapsulates probe-based coverage. */
public class ExternalAnalysisResultProbeCoverage extends ExternalAnalysisResult<ProbeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	/** The data of the result. */
	private final ProbeCoverageInfo coverageInfo;

	/** Constructor. */
	public ExternalAnalysisResultProbeCoverage(ProbeCoverageInfo coverageInfo) {
		// Stored by reference with no null check, so getData returns this same object.
		this.coverageInfo = coverageInfo;
	}

	@Override
	public ProbeCoverageInfo getData() {
		return coverageInfo;
	}
}
