/*
 * Flags each test execution with 1 under the "successful" partition only when its result is
 * PASSED, and with 0 otherwise.
 */
package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/** Calculates if the test execution was a success. */
public class TestSuccessMetric extends TestExecutionMetricBase<Integer> {

	public TestSuccessMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	/** {@inheritDoc} */
	@Override
	public Integer compute(String uniformPath, TestExecution testExecution, CommitDescriptor commit) {
		ETestExecutionResult result = testExecution.getResult();
		// The PASSED, FAILURE/ERROR and SKIPPED/IGNORED checks in the three flag metrics do not
		// overlap, so one execution gets 1 in at most one of them.
		if (result == ETestExecutionResult.PASSED) {
			return 1;
		}
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public String getMetricPartition() {
		return "successful";
	}
}
