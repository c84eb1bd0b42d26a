/*
 * Serializable result that wraps a V66TestDetails value on the v48 external analysis result base;
 * the v78 coverage migrator pairs it with the test details result class name.
 */
package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

/**
 * Definition of v66 location. See {@link MigrateVersion78ExternalAnalysisMultiFileRangeCoverage}.
 */
public class V66ExternalAnalysisResultTestDetails extends MigratedV48ExternalAnalysisResult<V66TestDetails> {

	private static final long serialVersionUID = 1L;

	private final V66TestDetails testDetails;

	/** Constructor */
	public V66ExternalAnalysisResultTestDetails(V66TestDetails testDetails) {
		this.testDetails = testDetails;
	}
}
