/*
 * Wraps line coverage info as a migrated result. The given reference is held unchanged in a
 * non-final field, and no copy or check is made.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48LineCoverageInfo;

public class MigratedV48ExternalAnalysisResultLineCoverage
		extends MigratedV48ExternalAnalysisResult<V48LineCoverageInfo> {
	private static final long serialVersionUID = 1L;
	private V48LineCoverageInfo lineCoverage;

	public MigratedV48ExternalAnalysisResultLineCoverage(V48LineCoverageInfo lineCoverage) {
		this.lineCoverage = lineCoverage;
	}
}
