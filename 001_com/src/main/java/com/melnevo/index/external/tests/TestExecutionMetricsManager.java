package com.melnevo.index.external.tests;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Represents a manager of all metrics focused on {@link TestExecution}s. This
 * is considered to be the main entry point and is only aware of this index
 * module. No other indices will be accessed from here. The purpose of this
 * module is to compute different metrics for test executions.
 */
public class TestExecutionMetricsManager {

	/** The active test metrics, that will be computed on every index run. */
	private final List<ITestExecutionMetric> testExecutionMetrics;

	/** Methods for accessing and fetching data from the metrics index. */
	private final MetricsIndex testExecutionMetricsIndex;

	public TestExecutionMetricsManager(MetricsIndex testExecutionMetricsIndex) {
		testExecutionMetrics = new ArrayList<>();
		this.testExecutionMetricsIndex = testExecutionMetricsIndex;
		// The order here fixes the order in which metrics are computed and written, and also the
		// order of the partition names returned by getPartitions.
		testExecutionMetrics.add(new TestCountMetric(testExecutionMetricsIndex));
		testExecutionMetrics.add(new TestFailureMetric(testExecutionMetricsIndex));
		testExecutionMetrics.add(new TestSuccessMetric(testExecutionMetricsIndex));
		testExecutionMetrics.add(new TestSkippedMetric(testExecutionMetricsIndex));
		testExecutionMetrics.add(new TestResultAssessmentMetric(testExecutionMetricsIndex));
		testExecutionMetrics.add(new TestDurationMetric(testExecutionMetricsIndex));
	}

	/**
	 * Compute all metrics on the passed {@link TestExecution} and store the
	 * results in the metrics index. The index will be commit-local.
	 */
	public PairList<UniformPath, TokenElementInfo> calculateAndStoreTestExecutionMetrics(CommitDescriptor commit,
			PairList<UniformPath, TestExecutionWithPartition> testExecutions) throws SolmeRioException {
		PairList<UniformPath, TokenElementInfo> tokenElementInfos = new PairList<>(testExecutions.size());
		for (Pair<UniformPath, TestExecutionWithPartition> pathAndExecution : testExecutions) {
			UniformPath uniformPath = pathAndExecution.getFirst();
			TestExecution testExecution = pathAndExecution.getSecond().getTestExecution();
			// One text token element is created per execution; its content is the message, or the
			// result name when there is no message.
			tokenElementInfos.add(uniformPath,
					TokenElementInfo.createWithLocalPreprocessing(uniformPath.toString(), ELanguage.TEXT,
							formatResult(testExecution.getResult(), testExecution.getMessage())));
			// Each metric only caches its value here; nothing reaches the index until every
			// execution has been processed.
			for (ITestExecutionMetric metricComputation : testExecutionMetrics) {
				metricComputation.computeAndCacheResult(uniformPath.toString(), commit, testExecution);
			}
		}
		// Values are written one partition per metric, after the loop over executions. A
		// StorageException thrown earlier stops the run before anything is written.
		for (ITestExecutionMetric testExecutionMetric : testExecutionMetrics) {
			testExecutionMetricsIndex.setValues(testExecutionMetric.getCachedMetricValues(),
					testExecutionMetric.getMetricPartition());
		}
		return tokenElementInfos;
	}

	/**
	 * Creates a human readable message representing the result. If no message
	 * is available, the {@link ETestExecutionResult} name will be used.
	 */
	private static String formatResult(ETestExecutionResult result, Optional<String> message) {
		// Line breaks are normalized to "\n" so messages from different platforms give the same
		// stored text.
		return StringUtils.replaceLineBreaks(message.orElse(result.name()), "\n");
	}

	/** Returns the list of all active test execution metric partition names. */
	public List<String> getPartitions() {
		return CollectionUtils.map(testExecutionMetrics, ITestExecutionMetric::getMetricPartition);
	}

	/**
	 * Deletes all metrics, for keys in the given list.
	 */
	public void deleteMetricsForDeletedKeys(List<PartitionAndPath> deletedKeys) throws StorageException {
		// Every metric partition is cleared for each deleted path, no matter which partition the
		// deleted key came from.
		List<String> deletedUniformPaths = CollectionUtils.map(deletedKeys, PartitionAndPath::getUniformPath);
		List<String> metricPartitions = CollectionUtils.map(testExecutionMetrics,
				ITestExecutionMetric::getMetricPartition);
		testExecutionMetricsIndex.removeEntries(deletedUniformPaths, metricPartitions);
	}

}
