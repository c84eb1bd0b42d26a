/*
 * Flags each test execution with 1 under the "failed" partition when its result is FAILURE or
 * ERROR, and with 0 for any other result.
 */
package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/** Calculates if the test was executed with a failure. */
public class TestFailureMetric extends TestExecutionMetricBase<Integer> {

	public TestFailureMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	/** {@inheritDoc} */
	@Override
	public Integer compute(String uniformPath, TestExecution testExecution, CommitDescriptor commit) {
		ETestExecutionResult result = testExecution.getResult();
		// ERROR is counted together with FAILURE, so this metric does not tell the two apart; a
		// PASSED, SKIPPED or IGNORED result falls through to 0.
		if (result == ETestExecutionResult.FAILURE || result == ETestExecutionResult.ERROR) {
			return 1;
		}
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public String getMetricPartition() {
		return "failed";
	}
}
