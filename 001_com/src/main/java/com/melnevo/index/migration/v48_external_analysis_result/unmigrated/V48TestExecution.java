package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * Storage version 48 shape of one execution of a test. The v54 migration renames
 * {@link #failureMessage} to message.
 */
public class V48TestExecution implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uniformPath;

	private double durationSeconds;

	private V48ETestExecutionResult result;

	/**
	 * The name must stay as it is, because the v54 migration renames this field to message.
	 */
	private String failureMessage;
}
