package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Represents a metric computed for the test executions. */
public interface ITestExecutionMetric {

	/**
	 * Compute the metric for a given test execution and cache all results, that
	 * are returned by {@link #getCachedMetricValues()}.
	 * 
	 * This is split into two steps, compute and retrieve step as to prevent the
	 * need of exposing the underlying index to the caller. Thus, all indices
	 * are managed by the metric themselves.
	 */
	public void computeAndCacheResult(String uniformPath, CommitDescriptor commit, TestExecution testExecution)
			throws StorageException;

	/**
	 * Return all metric results computed for values.
	 */
	public PairList<String, Serializable> getCachedMetricValues();

	/**
	 * Returns the metric partition this metric produces.
	 */
	public String getMetricPartition();
}
