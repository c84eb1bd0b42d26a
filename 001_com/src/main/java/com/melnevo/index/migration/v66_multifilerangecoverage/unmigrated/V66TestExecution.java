/*
 * Serializable holder of a test execution's uniform path, duration in seconds, v48 execution
 * result and message, which the v78 coverage migrator pairs with the shared TestExecution class
 * name.
 */
package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ETestExecutionResult;

import java.io.Serializable;

/**
 * Definition of v66 location. See {@link MigrateVersion78ExternalAnalysisMultiFileRangeCoverage}.
 */
public class V66TestExecution implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uniformPath;

	private double durationSeconds;

	private V48ETestExecutionResult result;

	private String message;
}
