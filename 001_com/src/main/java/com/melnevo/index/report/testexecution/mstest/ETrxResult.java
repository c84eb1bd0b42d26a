package com.melnevo.index.report.testexecution.mstest;

import java.util.Optional;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/** The available MS Test result types in a {@code .trx} file */
public enum ETrxResult {
	/** Maps to "Passed" outcome */
	PASSED("Passed", ETestExecutionResult.PASSED),

	/**
	 * Not documented. Only occurred once for a test which otherwise was
	 * "NotExecuted"
	 */
	PASSED_BUT_RUN_ABORTED("PassedButRunAborted", ETestExecutionResult.PASSED),

	/**
	 * According to
	 * https://docs.microsoft.com/en-us/visualstudio/test/microsoft-visual-studio-enterprise-test-result-file?view=vs-2019
	 * this maps to "Passed"
	 */
	COMPLETED("Completed", ETestExecutionResult.PASSED),

	/** Maps to "Skipped" outcome. */
	NOT_EXECUTED("NotExecuted", ETestExecutionResult.SKIPPED),

	/** Maps to "Failed" outcome. */
	FAILED("Failed", ETestExecutionResult.FAILURE),

	/** Maps to "Failed" outcome. */
	NOT_RUNNABLE("NotRunnable", ETestExecutionResult.ERROR),

	/** Maps to "Failed" outcome. */
	TIMEOUT("Timeout", ETestExecutionResult.FAILURE),

	/** Maps to "Failed" outcome. */
	DISCONNECTED("Disconnected", ETestExecutionResult.ERROR),

	/** Maps to "Skipped" outcome. */
	PENDING("Pending", ETestExecutionResult.SKIPPED),

	/** Should not occur in a valid {@code .trx} file */
	IN_PROGRESS("InProgress", ETestExecutionResult.ERROR),

	/** Should not occur in a valid {@code .trx} file */
	INCONCLUSIVE("Inconclusive", ETestExecutionResult.ERROR);

	/** Outcome type. */
	private String outcome;

	/** Corresponding test result. */
	private ETestExecutionResult result;

	/** Constructor. */
	ETrxResult(String outcome, ETestExecutionResult result) {
		this.outcome = outcome;
		this.result = result;
	}

	/** Returns {@link ETestExecutionResult} from string. */
	public static Optional<ETestExecutionResult> getFromResultString(String outcome) {
		for (ETrxResult result : values()) {
			// Matching ignores case; the first constant with an equal outcome string wins.
			if (result.outcome.equalsIgnoreCase(outcome)) {
				return Optional.of(result.result);
			}
		}
		// Empty for unknown or null outcomes; callers decide the fallback.
		return Optional.empty();
	}
}
