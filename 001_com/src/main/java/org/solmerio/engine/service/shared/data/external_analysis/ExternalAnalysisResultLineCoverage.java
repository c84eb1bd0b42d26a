package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** Encapsulates a {@link LineCoverageInfo}. */
public class ExternalAnalysisResultLineCoverage extends ExternalAnalysisResult<LineCoverageInfo> {

	/** Unique version ID */
	private static final long serialVersionUID = 1;

	/** The actual line coverage. */
	private final LineCoverageInfo lineCoverage;

	/** Constructor */
	public ExternalAnalysisResultLineCoverage(LineCoverageInfo lineCoverage) {
		// A copy is stored, so later changes to the argument are not seen by this result.
		this.lineCoverage = lineCoverage.createStableCopy();
	}

	/** {@inheritDoc} */
	@Override
	public LineCoverageInfo getData() {
		return lineCoverage;
	}

	/**
	 * Returns a new result with the coverage from the given
	 * {@link ExternalAnalysisResultLineCoverage} merged into the represented coverage.
	 */
	public ExternalAnalysisResultLineCoverage mergeCoverage(ExternalAnalysisResultLineCoverage lineCoverageResult) {
		// The merge works on a copy, so this result stays unchanged. The constructor then copies
		// the merged info once more.
		LineCoverageInfo mergedLineCoverage = lineCoverage.createStableCopy();
		mergedLineCoverage.addAll(lineCoverageResult.getData());
		return new ExternalAnalysisResultLineCoverage(mergedLineCoverage);
	}
}
