/*
 * Stores, under the "result" partition, the Assessment that each test execution builds for itself,
 * so this partition holds a rating object rather than a number like the other metrics.
 */
package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.assessment.Assessment;

/** Calculates the {@link Assessment} of the test. */
public class TestResultAssessmentMetric extends TestExecutionMetricBase<Assessment> {

	public TestResultAssessmentMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	@Override
	public Assessment compute(String uniformPath, TestExecution testExecution, CommitDescriptor commit) {
		// How a result maps to a rating is left entirely to TestExecution.
		return testExecution.createAssessment();
	}

	@Override
	public String getMetricPartition() {
		return "result";
	}
}
