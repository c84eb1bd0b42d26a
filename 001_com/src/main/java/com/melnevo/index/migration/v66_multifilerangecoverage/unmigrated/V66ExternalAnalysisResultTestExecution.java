/*
 * Serializable result that wraps a V66TestExecution value on the v48 external analysis result
 * base; the v78 coverage migrator pairs it with the test execution result class name it reads.
 */
package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

/**
 * Definition of v66 location. See {@link MigrateVersion78ExternalAnalysisMultiFileRangeCoverage}.
 */
public class V66ExternalAnalysisResultTestExecution extends MigratedV48ExternalAnalysisResult<V66TestExecution> {

	private static final long serialVersionUID = 1L;

	private final V66TestExecution testExecution;

	/** Constructor */
	public V66ExternalAnalysisResultTestExecution(V66TestExecution testExecution) {
		this.testExecution = testExecution;
	}
}
