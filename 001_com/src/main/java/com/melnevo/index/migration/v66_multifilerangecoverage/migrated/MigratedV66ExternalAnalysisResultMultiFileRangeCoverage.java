package com.melnevo.index.migration.v66_multifilerangecoverage.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

/**
 * Migrated v66 representation of an external analysis result holding multi-file range coverage.
 */
public class MigratedV66ExternalAnalysisResultMultiFileRangeCoverage
		extends MigratedV48ExternalAnalysisResult<MigratedV66MultiFileRangeCoverageInfo> {

	/**
	 * Must match the value the stored bytes were written with, or Java deserialization rejects
	 * them.
	 */
	private static final long serialVersionUID = 1L;

	/** The coverage info */
	public final MigratedV66MultiFileRangeCoverageInfo coverageInfo;

	/** Constructor */
	public MigratedV66ExternalAnalysisResultMultiFileRangeCoverage(MigratedV66MultiFileRangeCoverageInfo coverageInfo) {
		// The migrator reads this field to build the v78 coverage info.
		this.coverageInfo = coverageInfo;
	}
}
