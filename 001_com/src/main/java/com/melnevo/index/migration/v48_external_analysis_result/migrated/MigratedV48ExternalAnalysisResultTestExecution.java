/*
 * Wraps a single test execution as a migrated result. The given reference is kept in a final
 * field, with no copy or check.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48TestExecution;

public class MigratedV48ExternalAnalysisResultTestExecution extends MigratedV48ExternalAnalysisResult<V48TestExecution> {
	private static final long serialVersionUID = 1L;
	private final V48TestExecution testExecution;

	public MigratedV48ExternalAnalysisResultTestExecution(V48TestExecution testExecution) {
		this.testExecution = testExecution;
	}
}
