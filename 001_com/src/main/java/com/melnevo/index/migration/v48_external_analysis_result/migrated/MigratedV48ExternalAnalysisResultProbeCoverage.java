/*
 * Wraps probe coverage info as a migrated result. The given reference is kept in a non-final
 * field, and no copy is taken.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ProbeCoverageInfo;

public class MigratedV48ExternalAnalysisResultProbeCoverage
		extends MigratedV48ExternalAnalysisResult<V48ProbeCoverageInfo> {
	private static final long serialVersionUID = 1L;
	private V48ProbeCoverageInfo coverageProbeInfo;

	public MigratedV48ExternalAnalysisResultProbeCoverage(V48ProbeCoverageInfo coverageProbeInfo) {
		this.coverageProbeInfo = coverageProbeInfo;
	}
}
