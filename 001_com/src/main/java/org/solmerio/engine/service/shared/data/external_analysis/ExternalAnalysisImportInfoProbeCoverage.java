/*
 * Holds probe coverage for one uniform path and passes it unchanged to the matching analysis
 * result; unlike its siblings it has no JsonCreator constructor, only the annotated field.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/** Result of {@link EExternalAnalysis#PROBE_COVERAGE} analysis. */
public class ExternalAnalysisImportInfoProbeCoverage extends ExternalAnalysisImportInfo<ProbeCoverageInfo> {

	/** Unique version ID */
	private static final long serialVersionUID = 1;

	/** The probe coverage info. */
	@JsonProperty("coverageProbeInfo")
	private final ProbeCoverageInfo coverageProbeInfo;

	/** Constructor. */
	public ExternalAnalysisImportInfoProbeCoverage(String uniformPath, ProbeCoverageInfo coverageProbeInfo) {
		super(uniformPath);
		// Kept by reference, so getData and createAnalysisResult share this one object.
		this.coverageProbeInfo = coverageProbeInfo;
	}

	/** {@inheritDoc} */
	@Override
	public ProbeCoverageInfo getData() {
		return coverageProbeInfo;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultProbeCoverage createAnalysisResult() {
		// Each call builds a new result around the same coverage object.
		return new ExternalAnalysisResultProbeCoverage(coverageProbeInfo);
	}
}
