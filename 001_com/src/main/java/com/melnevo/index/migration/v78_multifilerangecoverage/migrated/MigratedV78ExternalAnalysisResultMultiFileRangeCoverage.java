package com.melnevo.index.migration.v78_multifilerangecoverage.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

/**
 * Migrated v78 representation of an external analysis result holding multi-file range coverage.
 */
public class MigratedV78ExternalAnalysisResultMultiFileRangeCoverage
		extends MigratedV48ExternalAnalysisResult<MigratedV78MultiFileRangeCoverageInfo> {

	/**
	 * Must stay fixed so the written bytes keep a stable UID for the registered class name.
	 */
	private static final long serialVersionUID = 1L;

	/** The coverage info */
	public final MigratedV78MultiFileRangeCoverageInfo coverageInfo;

	/** Constructor */
	public MigratedV78ExternalAnalysisResultMultiFileRangeCoverage(MigratedV78MultiFileRangeCoverageInfo coverageInfo) {
		// This coverage info is what gets serialized, through its own writeObject, when the
		// migrated entry is written back.
		this.coverageInfo = coverageInfo;
	}
}
