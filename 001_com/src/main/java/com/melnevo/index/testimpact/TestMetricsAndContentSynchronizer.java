/*
 * Updates the metrics, content and element history derived from test executions for one commit.
 * process handles added or changed keys first and deleted keys second. Added or changed keys are
 * resolved to test executions. TestExecutionMetricsManager computes and stores their metrics and
 * returns a token element info per path. Keys that have test details but no execution get an
 * artificial empty text entry. All entries then go to TokenElementIndexesUpdater, which writes the
 * content index and the history. Deletions are removed by uniform path from the history and
 * content indexes, and by full key from the metrics index. setTestExecutionIndex must run before
 * process, since it supplies the index and the key delta.
 */
package com.melnevo.index.testimpact;

import com.melnevo.index.external.tests.TestExecutionMetricsManager;
import com.melnevo.index.external.update.TokenElementIndexesUpdater;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * {@link SolmeRioProcessorBase} that synchronizes the test execution metrics and
 * the content of the test executions.
 */
@ASolmeRioProcessor
public class TestMetricsAndContentSynchronizer extends SolmeRioProcessorBase {

	/** The current commit. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/** Element history index for keeping track of the changes of files */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "rw-index")
	public ElementHistoryIndex elementHistoryIndex;

	/** Index containing the test execution metrics */
	@ASolmeRioFieldParameter(parameter = "test-execution-metrics", attribute = "rw-index")
	public MetricsIndex testExecutionMetricsIndex;

	/** Index containing the test execution content */
	@ASolmeRioFieldParameter(parameter = "test-executions-content", attribute = "rw-index")
	public TokenElementIndex testExecutionContentIndex;

	/** Index containing the test details */
	@ASolmeRioFieldParameter(parameter = "test-details", attribute = "r-index")
	public TestDetailsIndex testDetailsIndex;

	/** Index containing the test executions */
	private TestExecutionIndex testExecutionIndex;

	/** Key delta of the added, changed and deleted test executions */
	private KeyDelta keyDelta;

	/** Sets index containing test executions. */
	@ASolmeRioParameter(name = "test-executions", minOccurrences = 1, maxOccurrences = 1)
	public void setTestExecutionIndex(
			@ASolmeRioAttribute(name = "r-index") TestExecutionIndex testExecutionIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta keyDelta) {
		this.testExecutionIndex = testExecutionIndex;
		this.keyDelta = keyDelta;
	}

	/** {@inheritDoc} */
	@Override
    public Void process() throws SolmeRioException {
		// Metrics of deleted keys are already removed inside this step, before new metrics are
		// stored; processDeletions then clears the content and history entries of deleted keys as
		// well.
		processAdditionsAndChanges();
		processDeletions();
		return null;
	}

	private void processAdditionsAndChanges() throws SolmeRioException {
		// Holds real test execution entries followed by artificial test detail entries.
		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = calculateAndStoreTestExecutionMetrics();

		new TokenElementIndexesUpdater(testExecutionContentIndex, elementHistoryIndex)
				.calculateAndStoreAddedOrChangedHistory(commit,
						UniformPathCompatibilityUtil.convertPairList(testExecutionTokenElementInfos));
	}

	private PairList<UniformPath, TokenElementInfo> calculateAndStoreTestExecutionMetrics() throws SolmeRioException {
		// Splits each added or changed key string into its partition and uniform path.
		List<PartitionAndPath> addedOrChangedTestKeys = PartitionIndexBase
				.getPartitionAndPaths(keyDelta.getAddedOrChangedKeysAsStrings());
		// The helpers below pair this list with the keys by position and treat a null element as a
		// key with no execution.
		List<TestExecutionWithPartition> addedOrChangedTestExecutions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(addedOrChangedTestKeys);

		TestExecutionMetricsManager testExecutionMetricsManager = new TestExecutionMetricsManager(
				testExecutionMetricsIndex);
		// Deleted keys are parsed the same way, so metrics are removed per partition and path.
		testExecutionMetricsManager
				.deleteMetricsForDeletedKeys(PartitionIndexBase.getPartitionAndPaths(keyDelta.getDeletedKeysAsStrings()));
		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = testExecutionMetricsManager
				.calculateAndStoreTestExecutionMetrics(commit,
						getPathsAndTestExecutionsWithPartition(addedOrChangedTestKeys, addedOrChangedTestExecutions));

		// we store test details as artificial test execution if we have their details but no test
		// execution
		PairList<UniformPath, TokenElementInfo> artificialTestExecutionTokenElementInfos = toArtificialTestDetailsEntries(
				getTestKeysWithoutTestExecution(addedOrChangedTestKeys, addedOrChangedTestExecutions));
		// Artificial entries are appended after the real ones, so both reach the content and
		// history update together.
		testExecutionTokenElementInfos.addAll(artificialTestExecutionTokenElementInfos);
		return testExecutionTokenElementInfos;
	}

	private static PairList<UniformPath, TestExecutionWithPartition> getPathsAndTestExecutionsWithPartition(
			List<PartitionAndPath> addedOrChangedTestKeys, List<TestExecutionWithPartition> testExecutions) {
		PairList<UniformPath, TestExecutionWithPartition> pathsAndTestExecutionsWithPartition = new PairList<>(
				addedOrChangedTestKeys.size());
		// Pairs each key with the execution at the same position and converts the path; entries
		// whose execution is null are passed on too.
		CollectionUtils.forEach(addedOrChangedTestKeys, testExecutions, (partitionAndPath, testExecution) -> pathsAndTestExecutionsWithPartition
				.add(UniformPathCompatibilityUtil.convert(partitionAndPath.getUniformPath()), testExecution));
		return pathsAndTestExecutionsWithPartition;
	}

	private PairList<UniformPath, TokenElementInfo> toArtificialTestDetailsEntries(
			List<PartitionAndPath> testsWithoutTestExecution) throws StorageException {
		// The loop covers whatever details are returned, and keys each entry by the detail's own
		// uniform path rather than by the input key.
		List<TestDetails> testDetails = testDetailsIndex.getTestDetails(testsWithoutTestExecution);
		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = new PairList<>(testDetails.size());
		for (TestDetails testDetailInfo : testDetails) {
			UniformPath uniformPath = testDetailInfo.toUniformPath();
			testExecutionTokenElementInfos.add(uniformPath,
					TokenElementInfo.createWithLocalPreprocessing(uniformPath.toString(), ELanguage.TEXT, ""));
		}
		return testExecutionTokenElementInfos;
	}

	private static List<PartitionAndPath> getTestKeysWithoutTestExecution(List<PartitionAndPath> addedOrChangedTestKeys,
			List<TestExecutionWithPartition> testExecutions) {
		List<PartitionAndPath> testsWithoutTestExecution = new ArrayList<>();
		// Collects the keys whose execution at the same position is null; for example, keys [k1,
		// k2] with executions [e1, null] yield [k2].
		CollectionUtils.forEach(addedOrChangedTestKeys, testExecutions, (testPartitionAndPath, testExecution) -> {
			if (testExecution == null) {
				testsWithoutTestExecution.add(testPartitionAndPath);
			}
		});
		return testsWithoutTestExecution;
	}

	private void processDeletions() throws StorageException {
		// distinct removes repeats: one uniform path deleted in two partitions gives a single
		// entry, since the history and content indexes are keyed by path alone.
		List<String> deletedTestPaths = PartitionIndexBase.getPartitionAndPaths(keyDelta.getDeletedKeysAsStrings())
				.stream().map(PartitionAndPath::getUniformPath).distinct().collect(Collectors.toList());

		elementHistoryIndex.removeValues(deletedTestPaths);
		testExecutionContentIndex.removeValues(deletedTestPaths);
		// Metrics are removed by the raw delta keys, which still include the partition.
		testExecutionMetricsIndex.removeKeys(keyDelta.getDeletedKeysAsStrings());
	}

}
