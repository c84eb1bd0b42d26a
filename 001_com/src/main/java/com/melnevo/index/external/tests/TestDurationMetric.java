/*
 * Stores each test execution's duration in seconds, as the execution itself reports it, under the
 * "duration" partition; the path and commit play no part.
 */
package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;

/** Calculates the duration of the test. */
public class TestDurationMetric extends TestExecutionMetricBase<Double> {

	public TestDurationMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	@Override
	public Double compute(String uniformPath, TestExecution testExecution, CommitDescriptor commit) {
		// The value is passed through unchanged, with no rounding or unit conversion here.
		return testExecution.getDurationSeconds();
	}

	@Override
	public String getMetricPartition() {
		return "duration";
	}
}
