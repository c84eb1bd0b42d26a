package com.melnevo.index.external.status;

/**
 * The type of result (associated with an external analysis).
 */
public enum EExternalAnalysisResultType {
	/** Findings from an external tool. */
	FINDINGS,

	/**
	 * Metrics from an external tool. These metrics can have a custom partition name to differentiate them from other
	 * metrics.
	 */
	METRICS,

	/** Non-code tables from an external tool. */
	NON_CODE,

	/** Describes an analysis import that has line coverage data in external format. */
	TEST_COVERAGE,

	/** Describes an analysis import that has test results data in external format. */
	TEST_RESULTS,

	/** Describes an analysis import that has probe coverage data in external format. */
	PROBE_COVERAGE,

	/** Describes an analysis import that has dependency data in external format. */
	DEPENDENCIES,

	/**
	 * Describes an analysis import that has testwise coverage data in external format.
	 */
	TESTWISE_COVERAGE,

	/**
	 * Describes an analysis import that has issues data.
	 */
	ISSUES,

	/**
	 * Describes an analysis import that has compilation commands in external format.
	 */
	COMPILATION_COMMANDS
}
