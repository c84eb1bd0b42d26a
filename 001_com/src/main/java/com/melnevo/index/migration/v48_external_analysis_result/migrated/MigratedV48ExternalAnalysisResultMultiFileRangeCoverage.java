/*
 * Wraps multi-file range coverage info as a migrated result. The reference is held in a public
 * final field, so callers read it directly, with no accessor.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48MultiFileRangeCoverageInfo;

public class MigratedV48ExternalAnalysisResultMultiFileRangeCoverage
		extends MigratedV48ExternalAnalysisResult<V48MultiFileRangeCoverageInfo> {
	private static final long serialVersionUID = 1L;
	public final V48MultiFileRangeCoverageInfo coverageInfo;

	public MigratedV48ExternalAnalysisResultMultiFileRangeCoverage(V48MultiFileRangeCoverageInfo coverageInfo) {
		this.coverageInfo = coverageInfo;
	}
}
