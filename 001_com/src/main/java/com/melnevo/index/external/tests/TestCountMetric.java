/*
 * Gives every test execution the value 1.0 under the "count" partition, regardless of its result,
 * duration or commit.
 */
package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;

/** Calculates the total amount of executed tests. */
public class TestCountMetric extends TestExecutionMetricBase<Double> {

	public TestCountMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	/** {@inheritDoc} */
	@Override
	public Double compute(String uniformPath, TestExecution testExecution, CommitDescriptor commit) {
		// The arguments are ignored, so skipped and failed tests also get 1.0.
		return 1D;
	}

	/** {@inheritDoc} */
	@Override
	public String getMetricPartition() {
		return "count";
	}

}
