package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base implementation for {@link ITestExecutionMetric}s, that will compute a
 * metric based on {@link TestExecution}s.
 */
public abstract class TestExecutionMetricBase<T extends Serializable> implements ITestExecutionMetric {

	/** The index to persist the calculated metric. */
	protected final MetricsIndex testExecutionMetricsIndex;

	/** Stores all results, that can be indexed. */
	private final PairList<String, Serializable> metricValues = new PairList<>();

	/**
	 * The index is kept for subclasses; this base class itself never writes to it.
	 */
	public TestExecutionMetricBase(MetricsIndex testExecutionMetricsIndex) {
		this.testExecutionMetricsIndex = testExecutionMetricsIndex;
	}

	@Override
	public void computeAndCacheResult(String uniformPath, CommitDescriptor commit, TestExecution testExecution)
			throws StorageException {
		// Values are only appended, so each call adds a new pair, even for a path already cached,
		// and the cache is never cleared by this class.
		metricValues.add(uniformPath, compute(uniformPath, testExecution, commit));
	}

	/** Computes the result for the given {@link TestExecution}. */
	protected abstract T compute(String uniformPath, TestExecution testExecution, CommitDescriptor commit)
			throws StorageException;

	@Override
	public PairList<String, Serializable> getCachedMetricValues() {
		// A new list is returned so callers cannot change the cached values through it.
		return new PairList<>(metricValues);
	}
}
