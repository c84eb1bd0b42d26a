package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;

/** Encapsulates the coverage of a test over many files. */
public class ExternalAnalysisResultMultiFileRangeCoverage extends ExternalAnalysisResult<MultiFileRangeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	/** The data of the result. */
	private final MultiFileRangeCoverageInfo coverageInfo;

	/** Constructor. */
	public ExternalAnalysisResultMultiFileRangeCoverage(MultiFileRangeCoverageInfo coverageInfo) {
		// Kept as given, not copied; later changes to the coverage object by the caller show
		// through getData.
		this.coverageInfo = coverageInfo;
	}

	@Override
	public MultiFileRangeCoverageInfo getData() {
		return coverageInfo;
	}
}
