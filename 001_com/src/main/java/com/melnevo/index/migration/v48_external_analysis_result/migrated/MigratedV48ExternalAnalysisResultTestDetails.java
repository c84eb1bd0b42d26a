/*
 * Wraps test details as a migrated result. The given reference is held in a final field without
 * being copied or checked.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48TestDetails;

public class MigratedV48ExternalAnalysisResultTestDetails extends MigratedV48ExternalAnalysisResult<V48TestDetails> {
	private static final long serialVersionUID = 1L;

	private final V48TestDetails testDetails;

	public MigratedV48ExternalAnalysisResultTestDetails(V48TestDetails testDetails) {
		this.testDetails = testDetails;
	}
}
