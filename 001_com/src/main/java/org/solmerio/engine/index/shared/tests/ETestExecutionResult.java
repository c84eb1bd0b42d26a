package org.solmerio.engine.index.shared.tests;

/** Reasonable execution results for test cases. */
public enum ETestExecutionResult {

	/** The test finished successfully. */
	PASSED,

	/** The test wasn't part of the test execution (was ignored). */
	IGNORED,

	/** The test was skipped, e.g. because of assumptions, the test wasn't executed. */
	SKIPPED,

	/** The test was part of the test execution but one of the assertions/expectations/assumptions failed. */
	FAILURE,

	/** The test execution ended with an error. */
	ERROR
}
