/*
 * Flags each test execution with 1 under the "skipped" partition when its result is SKIPPED or
 * IGNORED, and with 0 for any other result, failures included.
 */
package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/** Calculates if the test was skipped. */
public class TestSkippedMetric extends TestExecutionMetricBase<Integer> {

	public TestSkippedMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	/** {@inheritDoc} */
	@Override
	public Integer compute(String uniformPath, TestExecution testExecution, CommitDescriptor commit) {
		ETestExecutionResult result = testExecution.getResult();
		// IGNORED is treated the same as SKIPPED; any result that matches neither value yields 0.
		if (result == ETestExecutionResult.SKIPPED || result == ETestExecutionResult.IGNORED) {
			return 1;
		}
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public String getMetricPartition() {
		return "skipped";
	}
}
