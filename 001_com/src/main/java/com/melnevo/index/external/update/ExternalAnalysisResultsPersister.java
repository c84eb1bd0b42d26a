/*
 * Persists external analysis uploads that arrive as commit-tree nodes. Only the latest node of
 * each partition is processed. Its result files are read in chunks of at most 200 paths; metric
 * schema changes and testwise coverage are stored at once, and all other results are buffered. The
 * buffers are then flushed to the findings, coverage, metrics, test, dependency and process
 * indexes, deletions are applied, and the buffers are cleared before the next partition. The
 * `commit` field and the buffer fields are shared by every helper, so they hold only one
 * partition's upload at a time. After the loop, per-partition timestamps and one repository log
 * entry covering all paths are written, and each node gets a status entry recording success or the
 * error.
 */
package com.melnevo.index.external.update;

import com.google.common.collect.Lists;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;
import com.melnevo.index.testimpact.TemporaryTestwiseCoverageIndex;
import com.melnevo.index.testimpact.TestDetailsIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.ExternalDependencyIndex;
import org.solmerio.engine.index.findings.FindingsDeletionFilterUtils;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultCompileCommand;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultDependencyInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetrics;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Persists results from {@link ExternalAnalysisCommitInfo} elements, along with
 * a {@link RepositoryLogEntry}. It updates the different indexes and the
 * respective {@link ElementHistoryEntry}s.
 */
@ASolmeRioProcessor
public class ExternalAnalysisResultsPersister
		extends ExternalUploadPersisterBase<ExternalAnalysisCommitInfo> {

	/** Prefix for Code Inspector {@link DetachedFinding} type identifier */
	private static final String CODE_INSPECTOR_TYPE_ID_PREFIX = "Code Inspector/";

	/** Prefix of the findings partitions that hold externally uploaded findings. */
	public static final String EXTERNAL_FINDINGS_PARTITION_PREFIX = "external:";

	/** The maximum number of elements for which extraction runs in a single loop */
	private static final int ELEMENT_CHUNK_SIZE = 200;

	/** The revision prefix. */
	private static final String REVISION_PREFIX = "EA";

	/** {@link Logger} */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Index for {@link ExternalAnalysisResults}. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-results", attribute = "branching-layer")
	public IBranchingLayer externalAnalysisResultBranchingLayer;

	/** Index for the partition information */
	@ASolmeRioFieldParameter(parameter = "external-analysis-partitions", attribute = "rw-index")
	public ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/** r-index with the current state of the repository */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "r-index")
	public BasicTokenElementIndex basicTokenElementIndex;

	/** rw-index to store the findings */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index")
	public FindingsIndex findingsIndex;

	/** The index to synchronize the coverage info to. */
	@ASolmeRioFieldParameter(parameter = "line-coverage", attribute = "rw-index")
	public LineCoverageIndex lineCoverageIndex;

	/** The index to synchronize the coverage info to. */
	@ASolmeRioFieldParameter(parameter = "probe-coverage", attribute = "rw-index", description = "The index to synchronize the coverage info to.")
	public ProbeCoverageIndex probeCoverageIndex;

	/** The index to synchronize the coverage info to. */
	@ASolmeRioFieldParameter(parameter = "temp-testwise-coverage", attribute = "rw-index", description = "The index to synchronize the coverage info to.")
	public TemporaryTestwiseCoverageIndex temporaryTestwiseCoverageIndex;

	/** The index to synchronize the test details info to. */
	@ASolmeRioFieldParameter(parameter = "test-details", attribute = "rw-index", description = "The index to synchronize the test details info to.")
	public TestDetailsIndex testDetailsIndex;

	/** rw-index to store the dependencies */
	@ASolmeRioFieldParameter(parameter = "external-dependencies", attribute = "rw-index")
	public ExternalDependencyIndex externalDependencyIndex;

	/**
	 * Index from which the schema of processed findings, e.g. Code Inspector
	 * findings, is obtained from.
	 */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The index for non-code artifacts. */
	@ASolmeRioFieldParameter(parameter = "process-artifacts", attribute = "rw-index")
	public TokenElementIndex processArtifactIndex;

	/** The metrics index to store process metrics */
	@ASolmeRioFieldParameter(parameter = "process-metrics", attribute = "rw-index")
	public MetricsIndex processMetricsIndex;

	/** Metrics index to store the metrics. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index")
	public MetricsIndex metricsIndex;

	/** Metric provider index to store the metric schemas. */
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "rw-index")
	public MetricSchemaIndex metricSchemaIndex;

	/** Test execution index to store external test-runs. */
	@ASolmeRioFieldParameter(parameter = "test-executions", attribute = "rw-index")
	public TestExecutionIndex testExecutionIndex;

	/** The index that stores the compilation commands */
	@ASolmeRioFieldParameter(parameter = "compile-commands", attribute = "rw-index")
	public CompileCommandIndex compileCommandIndex;

	/** The index that stores the timestamps of the latest {@link ExternalAnalysisCommitInfo} per partition. */
	@ASolmeRioFieldParameter(parameter = "external-results-partition-last-update", attribute = "rw-index")
	public ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/**
	 * Stores the status and the different processing steps for all processed
	 * external analysis uploads
	 */
	@ASolmeRioFieldParameter(parameter = "external-analysis-status", attribute = "rw-index")
	public ExternalAnalysisStatusIndex statusIndex;

	/** The commit tree of the external uploads. */
	private CommitTreeIndex commitTreeIndex;

	/** Sets the commit tree index and asserts that its delta is not empty. */
	@ASolmeRioParameter(name = "external-analysis-commit-tree", minOccurrences = 1, maxOccurrences = 1)
	@SuppressWarnings("unchecked")
	public void setCommitTreeAndDelta(
			@ASolmeRioAttribute(name = "r-index") CommitTreeIndex commitTreeIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta commitTreeDelta) {
		// Only the index is kept for getCommitTreeIndex; the delta is checked but never stored.
		this.commitTreeIndex = commitTreeIndex;
		CCSMAssert.isTrue(commitTreeDelta.size() > 0, "Expect delta to be non empty!");
	}

	/** New findings */
	private final PairList<String, ArrayList<IndexFinding>> newFindings = new PairList<>();

	/** Paths that have been deleted in the current external analysis upload */
	private final Set<String> deletedFindings = new HashSet<>();

	/** New line coverage */
	private final PairList<String, LineCoverageInfo> newLineCoverageInfos = new PairList<>();

	/** Paths that have been deleted in the current external analysis upload */
	private final Set<String> deletedLineCoverageInfos = new HashSet<>();

	/** New probe coverage */
	private final PairList<String, ProbeCoverageInfo> newProbeCoverageInfos = new PairList<>();

	/** Paths that have been deleted in the current external analysis upload */
	private final Set<String> deletedProbeCoverageInfos = new HashSet<>();

	/** Currently added/updated external dependency infos */
	private final PairList<String, ExternalDependencyInfo> newDependencyInfos = new PairList<>();

	/** Paths that have been deleted in the current external analysis upload */
	private final Set<String> deletedDependencyInfos = new HashSet<>();

	/** Multi-File Range Coverage */
	private final PairList<String, MultiFileRangeCoverageInfo> multiFileRangeCoverageInfos = new PairList<>();

	/** {@code true} if testwise coverage has been added */
	private boolean containsTestwiseCoverage = false;

	/** External test-details for testwise coverage */
	private final PairList<String, TestDetails> testDetailInfos = new PairList<>();

	/** The currently processed compilation commands */
	private final PairList<String, CompilationCommand> compilationCommands = new PairList<>();

	/** The currently processed process artifacts */
	private final PairList<String, TokenElementInfo> newProcessArtifacts = new PairList<>();

	/** The currently processed count information for process artifacts */
	private final PairList<String, Double> newProcessCounts = new PairList<>();

	/** The currently processed execution time information for process artifacts */
	private final PairList<String, Double> newProcessExecutionTimes = new PairList<>();

	/** The currently processed assessment information for process artifacts */
	private final PairList<String, Assessment> newProcessAssessments = new PairList<>();

	/** The currently processed test executions */
	private final PairList<UniformPath, TestExecution> newTestExecutions = new PairList<>();

	/** Contains uniform paths for every metric and partition */
	private final Map<String, PairList<String, Serializable>> newUniformPathsWithMetricsByPartition = new HashMap<>();

	/** The commit descriptor of the current commit */
	private ExternalAnalysisCommitInfo commit;

	/** The set of types that are present in this update */
	private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		// Returns the index injected by setCommitTreeAndDelta, or null if that parameter has not
		// been set yet.
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		return "external analysis";
	}

	/** {@inheritDoc} */
	@Override
	protected ECommitType getCommitType() {
		// Reads the `commit` field, so the result only reflects an upload after
		// processCommitsForNodes has assigned that field.
		if (isReviewFindingCommit()) {
			return ECommitType.CODE_REVIEW;
		}

		return ECommitType.EXTERNAL_ANALYSIS;
	}

	/** Whether the current commit uploads code review findings. */
	private boolean isReviewFindingCommit() {
		// Exact match on the partition name; review-finding commits merge with existing findings
		// instead of replacing or deleting them.
		return commit.getPartition().equals("code-review-findings");
	}

	/** {@inheritDoc} */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws SolmeRioException {
		// Later nodes overwrite earlier puts for the same partition. If partition "p" appears in
		// three nodes, only the third node's revision remains as the latest one to process.
		Map<String, CommitTreeRevision> latestRevisionForPartition = new HashMap<>();
		Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision = new HashMap<>();
		try {
			for (ICommitTreeNode node : commitTreeNodes) {
				// Reads the upload's commit info from the store that belongs to this node.
				ExternalAnalysisCommitInfo externalCommit = getExternalUploadIndex(node).getCommitInfo();
				commitInfoByRevision.put(node.getRevision(), externalCommit);
				latestRevisionForPartition.put(externalCommit.getPartition(), node.getRevision());
			}
			// Passing a set of revisions lets the inner loop test membership directly to skip
			// superseded nodes.
			processCommitsForNodes(commitTreeNodes, new HashSet<>(
					latestRevisionForPartition.values()), commitInfoByRevision);
			// The success status is written for every node, including nodes that were skipped as
			// superseded.
			updateExternalAnalysisStatus(null, commitTreeNodes, commitInfoByRevision);
		} catch (Throwable t) {
			// Any failure is recorded as a failed processing step and then rethrown unchanged.
			// Nodes not yet mapped when the failure happened get a status without message or
			// partition.
			updateExternalAnalysisStatus(t, commitTreeNodes, commitInfoByRevision);
			throw t;
		}
	}

	/**
	 * Builds one PROCESSED step, marked successful only when no error was passed, and attaches it
	 * to every node. Each status is keyed by branch and original timestamp, and an existing status
	 * is loaded and extended rather than replaced.
	 */
	private void updateExternalAnalysisStatus(Throwable error,
			List<ICommitTreeNode> commitTreeNodes, Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision)
			throws StorageException {
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.PROCESSED, error == null);

		if (error != null) {
			// Record the error in the processing step
			step.addMessage("Fatal: " + error.getMessage());
		}

		for (ICommitTreeNode node : commitTreeNodes) {
			CommitDescriptor commit = new CommitDescriptor(node.getRevision().getBranchName(),
					node.getOriginalTimestamp());
			ExternalAnalysisCommitInfo commitInfo = commitInfoByRevision.get(node.getRevision());
			ExternalAnalysisStatusInfo status = statusIndex.getStatus(commit);
			if (status == null) {
				status = new ExternalAnalysisStatusInfo(commit, true);
			}
			if (commitInfo != null) {
				status.setMessage(commitInfo.getMessage());
				status.addPartition(commitInfo.getPartition());
			}
			// `types` accumulates over all partitions handled in this run, so every node's status
			// receives the union of the result types.
			types.forEach(status::addType);
			status.addProcessingStep(step);

			statusIndex.updateStatus(status);
		}
	}

	private void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes,
										Set<CommitTreeRevision> latestRevisions,
										Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision) throws SolmeRioException {
		// These path sets collect across all processed partitions, because only one repository log
		// entry is written for the whole run.
		Set<String> allAddedOrEditedPaths = new HashSet<>();
		Set<String> allDeletedPaths = new HashSet<>();
		PairList<String, Long> partitionLastUpdates = new PairList<>();
		// The partitions are copied once before the loop, so partitions registered by addPartition
		// inside the loop are not seen by later iterations.
		Set<String> coveragePartitions = new HashSet<>(externalAnalysisPartitionIndex.getCoveragePartitions());

		for (ICommitTreeNode node : commitTreeNodes) {
			// Superseded uploads of a partition are skipped entirely, including their history,
			// deletions and stores.
			if (!latestRevisions.contains(node.getRevision())) {
				// only the latest revision of each partition is processed
				continue;
			}
			// Every helper below reads this field, so it must be assigned before any of them runs.
			commit = commitInfoByRevision.get(node.getRevision());
			// The timestamps are only written after the loop, so determineAdditionalChangedPaths
			// still sees the partition's previous update during this iteration.
			partitionLastUpdates.add(commit.getPartition(), commit.getTimestamp());

			// History entries are written for the delta's added or changed paths only, not for the
			// additional changed paths.
			generateAndStoreElementHistoryEntries(commit);

			KeyDelta delta = commit.getFileDelta();

			// This must run before storeOrExtractAddedOrChangedResults, which re-reads results for
			// the paths returned here.
			Set<String> additionalChangedPaths = determineAdditionalChangedPaths(coveragePartitions);
			allAddedOrEditedPaths.addAll(additionalChangedPaths);
			allAddedOrEditedPaths.addAll(delta.getAddedOrChangedKeysAsStrings());
			allDeletedPaths.addAll(delta.getDeletedKeysAsStrings());

			// This fills the buffers. addPartition relies on them through hasCoverage, so it must
			// run after extraction and before the buffers are cleared.
			storeOrExtractAddedOrChangedResults(node, additionalChangedPaths);
			externalAnalysisPartitionIndex.addPartition(commit.getPartition(), commit.getCommit(), hasCoverage());

			// Buffered results are written before deletions, so a path that is in both a new
			// buffer and a deletion set is stored and then removed.
			storeBufferedExtractedResults();

			// Result types are read from the buffers, so this must happen before
			// clearResultBuffers empties them.
			updateTypes();
			// Applies both the delta's deleted paths and the paths marked for deletion during
			// extraction because they had no results.
			deleteRemovedEntries();
			clearResultBuffers();
		}
		// Recording the last update per partition is what lets the next run find code commits made
		// since this upload.
		partitionLastUpdateIndex.setValues(partitionLastUpdates);
		// Uses the base class's currentCommit together with the message and username of the last
		// processed upload.
		writeRepositoryLogEntry(allAddedOrEditedPaths, allDeletedPaths);
	}

	/**
	 * Only adds types, never removes them. Testwise coverage is detected through the flag because
	 * its buffer is emptied chunk by chunk.
	 */
	private void updateTypes() {
		if (!newFindings.isEmpty()) {
			types.add(EExternalAnalysisResultType.FINDINGS);
		}
		if (!newLineCoverageInfos.isEmpty()) {
			types.add(EExternalAnalysisResultType.TEST_COVERAGE);
		}
		if (!newProbeCoverageInfos.isEmpty()) {
			types.add(EExternalAnalysisResultType.PROBE_COVERAGE);
		}
		if (!newDependencyInfos.isEmpty()) {
			types.add(EExternalAnalysisResultType.DEPENDENCIES);
		}
		if (!newProcessArtifacts.isEmpty() ||
				!newProcessAssessments.isEmpty() ||
				!newProcessCounts.isEmpty() ||
				!newProcessExecutionTimes.isEmpty()) {
			types.add(EExternalAnalysisResultType.NON_CODE);
		}
		if (!newTestExecutions.isEmpty() || !testDetailInfos.isEmpty()) {
			types.add(EExternalAnalysisResultType.TEST_RESULTS);
		}
		if (!compilationCommands.isEmpty()) {
			types.add(EExternalAnalysisResultType.COMPILATION_COMMANDS);
		}
		if (!newUniformPathsWithMetricsByPartition.isEmpty()) {
			types.add(EExternalAnalysisResultType.METRICS);
		}
		if (containsTestwiseCoverage) {
			types.add(EExternalAnalysisResultType.TESTWISE_COVERAGE);
		}
	}

	/**
	 * Returns the paths that code commits on the upload's branch changed, and did not finally
	 * delete, since the partition's last recorded update. The result is empty when the partition
	 * is not a coverage partition, has no previous update, or its branch has no commit.
	 */
	private Set<String> determineAdditionalChangedPaths(
			Set<String> coveragePartitions) throws StorageException {

		if (!coveragePartitions.contains(commit.getPartition())) {
			return Collections.emptySet();
		}

		Long lastUpdate = partitionLastUpdateIndex.getValue(commit.getPartition());
		if (lastUpdate == null) {
			// if there is no previous update for the current partition, there is no previous coverage
			return Collections.emptySet();
		}

		Optional<ParentedCommitDescriptor> latestCommitOnBranch = commitDescriptorIndex.getLatestCommitForBranch(
				commit.getCommit().getBranchName());
		if (!latestCommitOnBranch.isPresent()) {
			return Collections.emptySet();
		}

		List<RepositoryLogFileEntry> entries = getRepositoryLogEntries(lastUpdate,
				latestCommitOnBranch.get());

		// These modifications can overlap, therefore we use a map to make sure
		// that all entries are unique.
		// Because we sort with increasing timestamp the last modification for
		// each path will overwrite earlier ones.
		Map<String, Boolean> pathToDeleted = new HashMap<>();
		// Sorting by ascending timestamp lets the latest entry per path win. Example: path a
		// edited at 5 and deleted at 9 maps to true and is excluded; deleted at 5 and re-added at
		// 9 maps to false and is included.
		for (RepositoryLogFileEntry entry : CollectionUtils.sort(entries, Comparator.comparing
				(CommitAssociatedObjectBase::getTimestamp))) {
			pathToDeleted.put(entry.getUniformPath(), entry.isDeleted());
		}

		Set<String> additionalChangedPaths = new HashSet<>();
		for (Map.Entry<String, Boolean> entry : pathToDeleted.entrySet()) {
			// Only paths whose last recorded change is not a deletion are returned.
			if (!entry.getValue()) {
				additionalChangedPaths.add(entry.getKey());
			}
		}
		return additionalChangedPaths;
	}

	/**
	 * Walks the first-parent history from the branch's latest commit back to the last update and
	 * returns the file entries of those commits whose log entry includes the CODE_COMMIT type.
	 */
	private List<RepositoryLogFileEntry> getRepositoryLogEntries(Long lastUpdate,
			ParentedCommitDescriptor latestCommitOnBranch) throws StorageException {
		List<CommitDescriptor> commits = commitDescriptorIndex
				.getCommitHistoryWithFirstParentCommits(latestCommitOnBranch, lastUpdate);

		List<RepositoryLogEntry> logEntries = logIndex.getEntries(commits);

		// Only consider changes caused by code commits
		List<CommitDescriptor> codeCommits = CollectionUtils.filterAndMap(logEntries, logEntry -> logEntry != null
				&& Optional.ofNullable(logEntry.getCommitTypes()).orElse(EnumSet.noneOf(ECommitType.class))
				.contains(ECommitType.CODE_COMMIT), CommitAssociatedObjectBase::getCommit);

		return logFileIndex.getEntriesByCommits(codeCommits);
	}

	/**
	 * Probe coverage does not count here; only line coverage or testwise coverage marks the
	 * partition as having coverage.
	 */
	private boolean hasCoverage() {
		return !newLineCoverageInfos.isEmpty() || containsTestwiseCoverage;
	}

	private void writeRepositoryLogEntry(Set<String> addedOrEditedPaths, Set<String> deletedPaths) throws StorageException {
		// The counts are the sizes of the collected sets. A path that is both added somewhere and
		// deleted somewhere appears in both lists.
		writeRepositoryLogEntry(currentCommit, REVISION_PREFIX, commit.getMessage(), commit.getUsername(),
				0, addedOrEditedPaths.size(), deletedPaths.size());

		writeRepositoryLogFileEntries(currentCommit, new ArrayList<>(addedOrEditedPaths), new ArrayList<>
				(deletedPaths));
	}

	/**
	 * Persist all items that don't need to buffered and extract the values for
	 * those that do need to be buffered
	 */
	@SuppressWarnings("unchecked")
	private void storeOrExtractAddedOrChangedResults(ICommitTreeNode node,
			Set<String> additionalChangedPaths) throws StorageException {
		// The union removes duplicates when an additional changed path is also in the upload's own
		// delta.
		List<String> addedFiles = new ArrayList<>(CollectionUtils.unionSet(commit.getFileDelta()
				.getAddedOrChangedKeysAsStrings(), additionalChangedPaths));

		// Chunks of at most 200 keep each results read bounded; for example, 450 paths give chunks
		// of 200, 200 and 50.
		List<List<String>> addedFilesPartitions = Lists.partition(addedFiles, ELEMENT_CHUNK_SIZE);

		for (List<String> addedFilesPartition : addedFilesPartitions) {
			// The returned list is indexed by position below, so it must stay aligned with
			// addedFilesPartition.
			List<ExternalAnalysisResults> analysisValues = getExternalUploadIndex(node).getAnalysisResults(commit
					.getPartition(), addedFilesPartition);

			// Warns only for paths the upload itself changed; additional changed paths may
			// legitimately have no uploaded results.
			warnIfAnalysisResultIsMissing(additionalChangedPaths, addedFilesPartition, analysisValues);

			// Schema changes are stored first so that their default values are written before the
			// buffered metric values of this commit.
			storeUnbufferedResults(analysisValues);
			extractBufferedNonCodeResults(addedFilesPartition, analysisValues);
			extractBufferedCodeResults(addedFilesPartition, analysisValues);
		}
	}

	private static void warnIfAnalysisResultIsMissing(Set<String> additionalChangedPaths,
			List<String> addedFiles,
			List<ExternalAnalysisResults> analysisValues) {
		for (int i = 0; i < addedFiles.size(); i++) {
			String uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisValue = analysisValues.get(i);
			if (isAnalysisResultMissing(analysisValue) && !additionalChangedPaths.contains(uniformPath)) {
				LOGGER.warn("Missing value for file " + uniformPath);
			}
		}
	}

	/** Persist results that don't need to be buffered */
	private void storeUnbufferedResults(List<ExternalAnalysisResults> analysisValuesByFile)
			throws StorageException {
		// We don't log if the value is missing here, because that is already logged in the calling method.
		for (ExternalAnalysisResults analysisValues : analysisValuesByFile) {
			if (isAnalysisResultMissing(analysisValues)) {
				continue;
			}

			// Schema changes are not buffered: each entry is written to the metric schema and
			// metrics indexes immediately.
			for (ExternalAnalysisResultMetricSchemaChange entry : analysisValues
					.getByType(ExternalAnalysisResultMetricSchemaChange.class)) {
				storeMetricSchemaChanges(entry);
			}
		}
	}

	/** Extract results that need to be buffered */
	private void extractBufferedNonCodeResults(List<String> addedFiles,
			List<ExternalAnalysisResults> analysisValuesByFile) throws StorageException {
		// Results are paired with paths by index, so entry i belongs to addedFiles[i].
		for (int i = 0; i < addedFiles.size(); i++) {
			String uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisValues = analysisValuesByFile.get(i);
			if (isAnalysisResultMissing(analysisValues)) {
				continue;
			}

			for (ExternalAnalysisResultProcessStepInfo analysisResult : analysisValues
					.getByType(ExternalAnalysisResultProcessStepInfo.class)) {
				extractProcessAnalysisResult(uniformPath, analysisResult);
			}

			for (ExternalAnalysisResultMetrics analysisResult : analysisValues
					.getByType(ExternalAnalysisResultMetrics.class)) {
				// Only architecture metrics are extracted here
				if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
					extractMetrics(uniformPath, analysisResult.getData());
				}
			}

			for (ExternalAnalysisResultTestExecution analysisResult : analysisValues
					.getByType(ExternalAnalysisResultTestExecution.class)) {
				extractTestExecution(uniformPath, analysisResult);
			}

			for (ExternalAnalysisResultTestDetails analysisResult : analysisValues
					.getByType(ExternalAnalysisResultTestDetails.class)) {
				extractTestDetails(uniformPath, analysisResult);
			}

			for (ExternalAnalysisResultMultiFileRangeCoverage analysisResult : analysisValues
					.getByType(ExternalAnalysisResultMultiFileRangeCoverage.class)) {
				// Each multi-file coverage entry gets the upload's timestamp before it is
				// buffered.
				multiFileRangeCoverageInfos.add(uniformPath, fixCoverage(analysisResult.getData()));
			}
		}
		// Testwise coverage is written per chunk, unlike the other buffers, which are flushed once
		// per commit.
		storeTestwiseCoverage();
	}

	private void storeTestwiseCoverage() throws StorageException {
		// The buffer is cleared after writing, so each chunk stores only its own entries. The flag
		// stays set until the buffers are cleared at the end of the commit.
		if (!multiFileRangeCoverageInfos.isEmpty()) {
			String partition = commit.getPartition();
			// The coverage is stored under both the upload's commit and its partition.
			temporaryTestwiseCoverageIndex.setCoverageInfos(commit.getCommit(), partition, multiFileRangeCoverageInfos);
			multiFileRangeCoverageInfos.clear();
			containsTestwiseCoverage = true;
		}
	}

	/** Extract external analysis results that need to be buffered */
	private void extractBufferedCodeResults(List<String> addedFiles,
			List<ExternalAnalysisResults> analysisValuesByFile) throws StorageException {
		// Skips the token-element lookup when a chunk contains only process, architecture or test
		// artifact paths.
		if (!hasCodePaths(addedFiles)) {
			return;
		}

		// The returned values are aligned with addedFiles; entries for non-code paths are fetched
		// but never used.
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getValues(addedFiles);
		for (int i = 0; i < addedFiles.size(); i++) {
			String uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisValues = analysisValuesByFile.get(i);
			if (isAnalysisResultMissing(analysisValues) || !isCodePath(uniformPath)) {
				continue;
			}

			BasicTokenElementInfo element = elements.get(i);
			// Without file content the findings cannot be filtered, so all of this file's results
			// are skipped with a warning.
			if (element == null) {
				LOGGER.warn("Missing file content for " + uniformPath);
			} else {
				extractFileAnalysisResult(uniformPath, element, analysisValues);
			}
		}
	}

	private static boolean hasCodePaths(List<String> addedFiles) {
		return addedFiles.stream().anyMatch(ExternalAnalysisResultsPersister::isCodePath);
	}

	private static boolean isAnalysisResultMissing(ExternalAnalysisResults analysisValues) {
		// A null result and an empty result are treated the same way: the path is skipped.
		return analysisValues == null || analysisValues.isEmpty();
	}

	private static boolean isCodePath(String uniformPath) {
		// A code path is any path that is not a process artifact, an architecture artifact or a
		// test artifact.
		return !ExternalProcessStepInfo.isProcessArtifactPath(uniformPath) &&
				!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath) &&
				!TestArtifactUtils.isTestArtifact(uniformPath);
	}

	/** Processes/buffers the results relevant to test executions */
	private void extractTestExecution(String uniformPath, ExternalAnalysisResultTestExecution analysisResult) {
		// Buffered by converted UniformPath, since the test-execution code below works on
		// UniformPath keys.
		newTestExecutions.add(UniformPathCompatibilityUtil.convert(uniformPath),
				analysisResult.getData());
	}

	/**
	 * Adds the necessary entries for this metric source to the
	 * {@link MetricsIndex}
	 */
	private void storeMetricSchemaChanges(ExternalAnalysisResultMetricSchemaChange analysisResult)
			throws StorageException {

		// Loads the sources and schema once, adds each new metric, and then writes both back. They
		// are written back even when every entry was skipped.
		List<IMetricSource> sources = metricSchemaIndex.getMetricSources();
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);
		List<String> allFiles = basicTokenElementIndex.getAllKeys();

		for (MetricSchemaChangeEntry entry : analysisResult.getData()) {
			// A metric counts as present when an IndexMetricSource with that partition exists.
			// Because new sources are added to the same list, a repeated id within one change is
			// also skipped.
			if (sources.stream().anyMatch(source -> source instanceof IndexMetricSource
					&& ((IndexMetricSource) source).getMetricPartition().equals(entry.getMetricId()))) {
				LOGGER.warn("The metric " + entry.getMetricId() + " is already present in the project. Skipping.");
				continue;
			}

			IndexMetricSource newMetricSource = new IndexMetricSource(entry.getMetricId());
			sources.add(newMetricSource);
			schema.addEntry(entry.getMetricDirectoryEntry());

			PairList<String, Serializable> newValues = new PairList<>();
			Serializable defaultValue = (Serializable) entry.getMetricDirectoryEntry().getValueType()
					.getDefaultValue();

			// Every key in the basic token element index gets the type's default value, so the new
			// metric has a value for every file even before uploads provide one.
			for (String file : allFiles) {
				newValues.add(file, defaultValue);
			}

			metricsIndex.setValues(newValues, newMetricSource.getMetricPartition());
		}

		metricSchemaIndex.setSchema(schema);
		metricSchemaIndex.setMetricSources(sources);
	}

	/**
	 * Processes/buffers the results relevant to process artifacts, i.e.
	 * non-code files
	 */
	private void extractProcessAnalysisResult(String uniformPath,
			ExternalAnalysisResultProcessStepInfo analysisResult) {
		// Fills four parallel buffers under the same path. A null process info adds nothing and
		// leaves no trace in any of them.
		ExternalProcessStepInfo processInfo = analysisResult.getData();

		if (processInfo == null) {
			LOGGER.warn("Missing process info for " + uniformPath);
			return;
		}

		String description = processInfo.getDescription();
		// A null description becomes empty text; otherwise line breaks are normalized to "\n"
		// before the TEXT element is created.
		if (description == null) {
			description = "";
		} else {
			description = StringUtils.replaceLineBreaks(description, "\n");
		}
		newProcessArtifacts.add(uniformPath, TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.TEXT,
				description));
		newProcessCounts.add(uniformPath, (double) processInfo.getCountOrDefault());
		newProcessExecutionTimes.add(uniformPath, processInfo.getTime());
		Assessment assessment = processInfo.getAssessment();
		// A missing assessment is stored as an empty Assessment, so the assessment buffer always
		// has an entry for each artifact.
		if (assessment == null) {
			assessment = new Assessment();
		}
		newProcessAssessments.add(uniformPath, assessment);
	}

	private void extractTestDetails(String uniformPath, ExternalAnalysisResultTestDetails analysisResult) {
		// Test details are buffered by the raw path string, unlike test executions.
		testDetailInfos.add(uniformPath, analysisResult.getData());
	}

	/**
	 * Extract the {@link IndexFinding}s, coverage, {@link ExternalDependencyInfo}s,
	 * metrics and compilation commands
	 */
	private void extractFileAnalysisResult(String uniformPath, BasicTokenElementInfo element,
			ExternalAnalysisResults analysisValues) throws StorageException {
		// Handles one code file. For each kind of result, an empty result marks the path for
		// deletion and a non-empty result buffers new data.
		List<ExternalAnalysisResultFindings> findingsResults = analysisValues
				.getByType(ExternalAnalysisResultFindings.class);

		List<IndexFinding> filteredFindings = getFilteredFindings(element, findingsResults);

		boolean reviewFindingCommit = isReviewFindingCommit();
		// Normal uploads with no findings left after filtering mark the file for removal. Review
		// uploads never do; they merge with the stored findings even when the new list is empty.
		if (filteredFindings.isEmpty() && !reviewFindingCommit) {
			deletedFindings.add(uniformPath);
		} else {
			if (reviewFindingCommit) {
				filteredFindings = extractReviewFindings(uniformPath, findingsResults, filteredFindings);
			}

			// The list is copied because fixFinding changes the findings in place, setting their
			// location, timestamp and rule id.
			newFindings.add(uniformPath, fixFinding(uniformPath, new ArrayList<>(filteredFindings)));
		}

		extractCoverageFromFileResult(uniformPath, analysisValues);

		List<ExternalAnalysisResultDependencyInfo> dependencyInfoResults = analysisValues
				.getByType(ExternalAnalysisResultDependencyInfo.class);
		// No dependency result marks the path for removal from the dependency index.
		if (dependencyInfoResults.isEmpty()) {
			deletedDependencyInfos.add(uniformPath);
		}

		for (ExternalAnalysisResultDependencyInfo dependencyInfoResult : dependencyInfoResults) {
			newDependencyInfos.add(uniformPath, dependencyInfoResult.getData());
		}

		List<ExternalAnalysisResultMetrics> metricsResults = analysisValues
				.getByType(ExternalAnalysisResultMetrics.class);

		for (ExternalAnalysisResultMetrics metricsResult : metricsResults) {
			extractMetrics(uniformPath, metricsResult.getData());
		}

		// Compile commands are buffered without a deletion counterpart, so files without commands
		// keep earlier ones.
		analysisValues.getByType(ExternalAnalysisResultCompileCommand.class)
				.forEach(compileCommand -> compilationCommands.add(uniformPath, compileCommand.getData()));
	}

	private void extractCoverageFromFileResult(String uniformPath, ExternalAnalysisResults analysisValues) {
		List<ExternalAnalysisResultLineCoverage> lineCoverageResults = analysisValues
				.getByType(ExternalAnalysisResultLineCoverage.class);
		// Same pattern as dependencies: no line coverage marks the path for removal, otherwise
		// each result is buffered with the commit timestamp.
		if (lineCoverageResults.isEmpty()) {
			deletedLineCoverageInfos.add(uniformPath);
		}

		for (ExternalAnalysisResultLineCoverage lineCoverageResult : lineCoverageResults) {
			newLineCoverageInfos.add(uniformPath, fixCoverage(lineCoverageResult.getData()));
		}

		// Probe coverage is stored for the file the result is stored for.
		List<ExternalAnalysisResultProbeCoverage> probeCoverageResults = analysisValues
				.getByType(ExternalAnalysisResultProbeCoverage.class);
		// No probe coverage marks the path in deletedProbeCoverageInfos, which
		// removeDeletedCoverageInfos consumes.
		if (probeCoverageResults.isEmpty()) {
			deletedProbeCoverageInfos.add(uniformPath);
		}

		for (ExternalAnalysisResultProbeCoverage probeCoverageResult : probeCoverageResults) {
			newProbeCoverageInfos.add(uniformPath, probeCoverageResult.getData());
		}
	}

	private static List<IndexFinding> getFilteredFindings(BasicTokenElementInfo element,
			List<ExternalAnalysisResultFindings> findingsResults) {
		// Each result's findings are filtered against the file's deletion filter and text length,
		// then flattened in result order into one list.
		return findingsResults.stream()
				.map(ExternalAnalysisResultFindings::getData)
				.map(findings -> FindingsDeletionFilterUtils.filterFindings(findings,
						element.getFilterDeletions(), element.getText().length()))
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
	}

	private List<IndexFinding> extractReviewFindings(String uniformPath,
			List<ExternalAnalysisResultFindings> findingsResults,
			List<IndexFinding> filteredFindings) throws StorageException {
		// Collects the findings the review upload asks to delete, across all finding results of
		// this file.
		List<IndexFinding> deletedFindings = findingsResults.stream()
				.map(ExternalAnalysisResultFindings::getDeletedFindings)
				.flatMap(Collection::stream)
				.collect(Collectors.toList());

		// Reads the findings already stored for this file under the prefixed review partition;
		// none found is treated as an empty list.
		ArrayList<IndexFinding> existingFindings = findingsIndex
				.getFindings(makeExternalFindingsPartition(commit.getPartition()), uniformPath);
		if (existingFindings == null) {
			existingFindings = new ArrayList<>();
		}

		// Removes every stored finding whose location string matches any deleted finding. Example:
		// stored at L1 and L2, deleted L1, new at L3 combines L2 with L3.
		existingFindings.removeIf(finding -> containsEqualFinding(deletedFindings, finding));
		filteredFindings =
				CollectionUtils.unionList(existingFindings, filteredFindings);
		return filteredFindings;
	}

	private static boolean containsEqualFinding(List<IndexFinding> findings, IndexFinding finding) {
		// Matches by location string only, so distinct findings at the same location all count as
		// equal.
		return findings.stream().anyMatch(f -> areFindingsEquals(f, finding));
	}

	/**
	 * Changes the {@link ElementLocation#getLocation()} path field to the
	 * uniform path of the file that is currently processed to avoid exceptions
	 * and adapts the timestamp.
	 */
	private ArrayList<IndexFinding> fixFinding(String uniformPath, ArrayList<IndexFinding> findings) {
		for (IndexFinding finding : findings) {
			// Only findings pointing at another path get a rebuilt location; the others keep their
			// location object.
			if (!uniformPath.equals(finding.getLocation().getUniformPath())) {
				finding.setLocation(fixFindingLocation(finding.getLocation(), uniformPath));
			}
			// Every finding gets the upload's timestamp, including existing review findings that
			// were merged in.
			finding.setAnalysisTimestamp(commit.getTimestamp());
			addCodeInspectorRuleId(finding);
		}
		return findings;
	}

	/** Adapts the timestamp for the coverage. */
	private LineCoverageInfo fixCoverage(LineCoverageInfo coverageInfo) {
		// Changes the given info in place and returns the same object for chaining.
		coverageInfo.setTimestamp(commit.getTimestamp());
		return coverageInfo;
	}

	/** Adapts the timestamp for the coverage. */
	private MultiFileRangeCoverageInfo fixCoverage(MultiFileRangeCoverageInfo coverageInfo) {
		coverageInfo.setTimestamp(commit.getTimestamp());
		return coverageInfo;
	}

	/**
	 * Set {@link DetachedFinding} property 'Rule ID' from type ID for Code
	 * Inspector result.
	 */
	private static void addCodeInspectorRuleId(IndexFinding finding) {
		// Only type ids starting with "Code Inspector/" are touched. For example, "Code
		// Inspector/XYZ" gets the Rule ID "XYZ" unless a Rule ID is already set.
		if (!finding.getTypeId().startsWith(CODE_INSPECTOR_TYPE_ID_PREFIX)) {
			return;
		}

		if (finding.getProperties().containsKey("Rule ID")) {
			return;
		}

		String ruleId = StringUtils.stripPrefix(finding.getTypeId(), CODE_INSPECTOR_TYPE_ID_PREFIX);
		finding.setProperty("Rule ID", ruleId);
	}

	/**
	 * Replaces the original location with a newly created one. The new location
	 * refers to the same file as the existing one except it changes the uniform
	 * path to the current one
	 */
	private static ElementLocation fixFindingLocation(ElementLocation location, String adjustedUniformPath) {
		// TextRegionLocation is checked first and keeps its raw offsets and lines. Other unknown
		// subclasses fall back to a plain ElementLocation and keep only the location string.
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = (TextRegionLocation) location;
			return new TextRegionLocation(location.getLocation(), adjustedUniformPath,
					textRegionLocation.getRawStartOffset(), textRegionLocation.getRawEndOffset(),
					textRegionLocation.getRawStartLine(), textRegionLocation.getRawEndLine());
		} else if (location instanceof QualifiedNameLocation) {
			return new QualifiedNameLocation(((QualifiedNameLocation) location).getQualifiedName(),
					location.getLocation(), adjustedUniformPath);
		} else {
			return new ElementLocation(location.getLocation(), adjustedUniformPath);
		}
	}

	/** Add the metrics to the buffer map */
	private void extractMetrics(String uniformPath, PairList<String, Serializable> metricsByPartition) {

		// Inverts per-file metrics into per-metric buffers. Example: path a with (loc, 10) and
		// (cc, 3) adds (a, 10) to the loc buffer and (a, 3) to the cc buffer.
		for (int i = 0; i < metricsByPartition.size(); i++) {
			String partition = metricsByPartition.getFirst(i);
			PairList<String, Serializable> partitionEntries = newUniformPathsWithMetricsByPartition
					.computeIfAbsent(partition, x -> new PairList<>());
			partitionEntries.add(uniformPath, metricsByPartition.getSecond(i));
		}
	}

	/**
	 * Store all the henceforth extracted data. Called at the end of processing
	 * each commit.
	 */
	private void storeBufferedExtractedResults() throws SolmeRioException {
		// Each non-empty buffer is written under the upload's partition; findings use the
		// "external:" prefixed partition name.
		String partition = commit.getPartition();

		if (!newFindings.isEmpty()) {
			String findingsPartition = makeExternalFindingsPartition(partition);
			findingsIndex.setFindings(findingsPartition, newFindings, findingsSchemaIndex
					.getFindingsSchema());
		}

		if (!newLineCoverageInfos.isEmpty()) {
			lineCoverageIndex.setCoverageInfos(partition, newLineCoverageInfos);
		}

		if (!newProbeCoverageInfos.isEmpty()) {
			probeCoverageIndex.setCoverageInfos(partition, newProbeCoverageInfos);
		}

		if (!testDetailInfos.isEmpty()) {
			testDetailsIndex.setTestDetails(partition, commit.getCommit(), testDetailInfos);
		}

		// Metric values are written per metric partition, not per upload partition, after any
		// default values written by schema changes.
		for (Map.Entry<String, PairList<String, Serializable>> metricAndPartitionEntry : newUniformPathsWithMetricsByPartition
				.entrySet()) {
			metricsIndex.setValues(metricAndPartitionEntry.getValue(), metricAndPartitionEntry.getKey());
		}

		if (!newProcessArtifacts.isEmpty()) {
			// Process artifacts go through an updater that also records their element history for
			// this commit.
			new TokenElementIndexesUpdater(processArtifactIndex, elementHistoryIndex)
					.calculateAndStoreAddedOrChangedHistory(commit.getCommit(), newProcessArtifacts);
		}
		if (!newProcessCounts.isEmpty()) {
			// The names "count", "time" and "assessment" must match the ones removed in
			// deleteRemovedProcessInfos.
			processMetricsIndex.setValues(newProcessCounts, "count");
		}
		if (!newProcessExecutionTimes.isEmpty()) {
			processMetricsIndex.setValues(newProcessExecutionTimes, "time");
		}
		if (!newProcessAssessments.isEmpty()) {
			processMetricsIndex.setValues(newProcessAssessments, "assessment");
		}

		if (!newTestExecutions.isEmpty()) {
			calculateAndStoreNewTestExecutions(partition);
		}

		if (!compilationCommands.isEmpty()) {
			compileCommandIndex.putCommands(compilationCommands);
		}

		if (!newDependencyInfos.isEmpty()) {
			externalDependencyIndex.setDependencyInfos(partition, newDependencyInfos);
		}
	}

	/** Calculates the list of previous commits and stores the updated test executions */
	private void calculateAndStoreNewTestExecutions(String partition) throws SolmeRioException {
		// The paths used for the lookup come from the executions themselves, while the buffer keys
		// come from the upload paths. Both lists stay aligned by index.
		List<UniformPath> testUniformPaths = CollectionUtils.map(newTestExecutions.extractSecondList(),
				TestExecution::toUniformPath);

		List<TestExecutionWithPartition> previousTestExecutions = testExecutionIndex
				.getTestExecutionsForUniformPaths(partition, testUniformPaths);

		PairList<UniformPath, TestExecutionWithPartition> testExecutionsWithPartition = new PairList<>();

		for (int i = 0; i < testUniformPaths.size(); i++) {
			List<CommitDescriptor> previousCommits = Collections.emptyList();

			// Links each new execution to the commit of the stored execution for the same path;
			// the first execution of a path gets no previous commits.
			if (previousTestExecutions.get(i) != null) {
				// link the commit of the previous test execution
				previousCommits = Collections.singletonList(previousTestExecutions.get(i).getCommit());
			}

			TestExecutionWithPartition executionWithPartition = new TestExecutionWithPartition(
					newTestExecutions.getSecond(i), partition, commit.getCommit(), previousCommits);
			testExecutionsWithPartition.add(newTestExecutions.getFirst(i), executionWithPartition);
		}

		testExecutionIndex.setTestExecutionsForUniformPaths(testExecutionsWithPartition);
	}

	/** Update the modification history for the currently processed commit */
	private void generateAndStoreElementHistoryEntries(ExternalAnalysisCommitInfo commit) throws StorageException {
		// Deleted paths get no entry here; DELETE history is written only for process and test
		// artifacts, in the deletion helpers.
		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();
		for (String string : commit.getFileDelta()
				.getAddedOrChangedKeysAsStrings()) {
			historyEntries.add(string, new ElementHistoryEntry(ERepositoryChangeType
					.EXTERNAL_ANALYSIS_UPLOAD, commit.getCommit()));
		}

		elementHistoryIndex.setValues(historyEntries);
	}

	/**
	 * Remove or update information for the deleted files that might contain
	 * findings, dependencies, process artifacts, etc. coverage and test
	 * artifacts.
	 */
	private void deleteRemovedEntries() throws SolmeRioException {
		// Deleted paths are sorted into three groups. Process artifacts and test artifacts get
		// their own removal; all other paths join the findings, line coverage and dependency
		// deletion sets already filled during extraction.
		List<String> deletedProcessInfos = new ArrayList<>();
		List<String> deletedTestArtifacts = new ArrayList<>();
		for (String deleted : commit.getFileDelta()
				.getDeletedKeysAsStrings()) {
			if (ExternalProcessStepInfo.isProcessArtifactPath(deleted)) {
				deletedProcessInfos.add(deleted);
			} else if (TestArtifactUtils.isTestArtifact(deleted)) {
				deletedTestArtifacts.add(deleted);
			} else {
				deletedFindings.add(deleted);
				deletedLineCoverageInfos.add(deleted);
				deletedDependencyInfos.add(deleted);
			}
		}

		// Review-finding uploads never remove findings, even for files deleted from the upload.
		if (!deletedFindings.isEmpty() && !isReviewFindingCommit()) {
			String findingsPartition = makeExternalFindingsPartition(commit.getPartition());
			findingsIndex.removeFindings(findingsPartition, new ArrayList<>(deletedFindings));
		}
		if (!deletedDependencyInfos.isEmpty()) {
			externalDependencyIndex.removeDependencyInfos(commit.getPartition(), deletedDependencyInfos);
		}
		if (!deletedProcessInfos.isEmpty()) {
			deleteRemovedProcessInfos(commit, deletedProcessInfos);
		}
		if (!deletedTestArtifacts.isEmpty()) {
			deleteRemovedTests(deletedTestArtifacts);
		}

		// Probe coverage is removed only for paths marked during extraction, since deleted delta
		// paths are not added to that set.
		removeDeletedCoverageInfos(commit);
	}

	/** Removes the given coverage infos */
	private void removeDeletedCoverageInfos(ExternalAnalysisCommitInfo commit) throws StorageException {
		// Both coverage removals use the upload's partition name without a prefix.
		if (!deletedLineCoverageInfos.isEmpty()) {
			lineCoverageIndex.removeCoverageInfos(commit.getPartition(), new ArrayList<>(deletedLineCoverageInfos));
		}

		if (!deletedProbeCoverageInfos.isEmpty()) {
			probeCoverageIndex.removeCoverageInfos(commit.getPartition(), new ArrayList<>(deletedProbeCoverageInfos));
		}
	}

	/** Removes the specified process information */
	private void deleteRemovedProcessInfos(ExternalAnalysisCommitInfo commit, List<String> deletedProcessInfos)
			throws StorageException {
		// Removes the artifact text and its three process metrics, then records a DELETE history
		// entry for each path.
		processArtifactIndex.removeValues(deletedProcessInfos);
		processMetricsIndex.removeEntries(deletedProcessInfos, "count", "time", "assessment");
		for (String uniformPath : deletedProcessInfos) {
			elementHistoryIndex.setValue(uniformPath,
					new ElementHistoryEntry(ERepositoryChangeType.DELETE, commit.getCommit()));
		}
	}

	/** Removes the test executions and test details of deleted test artifacts */
	private void deleteRemovedTests(List<String> deletedTests) throws StorageException {
		// Executions and details are removed by raw path under the upload's partition, and each
		// path gets a DELETE history entry.
		String partition = commit.getPartition();
		testExecutionIndex.removeTestExecutions(partition, deletedTests);
		testDetailsIndex.removeTestDetails(partition, deletedTests);

		for (String uniformPath : deletedTests) {
			elementHistoryIndex.setValue(uniformPath,
					new ElementHistoryEntry(ERepositoryChangeType.DELETE, commit.getCommit()));
		}
	}

	/** Clear all buffers */
	private void clearResultBuffers() {
		// Every per-commit buffer must be listed here, or data leaks into the next partition.
		// multiFileRangeCoverageInfos is not cleared here.
		containsTestwiseCoverage = false;
		// `types` is intentionally absent: it must survive until the status is written after all
		// partitions are processed.
		newFindings.clear();
		deletedFindings.clear();
		newLineCoverageInfos.clear();
		deletedLineCoverageInfos.clear();
		newProbeCoverageInfos.clear();
		deletedProbeCoverageInfos.clear();
		testDetailInfos.clear();
		newDependencyInfos.clear();
		deletedDependencyInfos.clear();
		newProcessArtifacts.clear();
		newProcessCounts.clear();
		newProcessExecutionTimes.clear();
		newProcessAssessments.clear();
		newTestExecutions.clear();
		compilationCommands.clear();
		newUniformPathsWithMetricsByPartition.clear();
	}

	/** {@inheritDoc} */
	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		// Supplies the branching layer from which the base class builds per-node upload stores.
		return externalAnalysisResultBranchingLayer;
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisResultIndex createExternalUploadIndex(IStore store) {
		return new ExternalAnalysisResultIndex(store);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisResultIndex getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		// Narrows the base class's index to the result index type created by
		// createExternalUploadIndex.
		return (ExternalAnalysisResultIndex) super.getExternalUploadIndex(node);
	}

	/** Generate a partition name for the given external findings partition */
	public static String makeExternalFindingsPartition(String partition) {
		// For example, partition "code-review-findings" becomes "external:code-review-findings",
		// the name used for storing, reading and removing findings.
		return EXTERNAL_FINDINGS_PARTITION_PREFIX + partition;
	}

	/** Check if given {@link DetachedFinding}s are equals */
	private static boolean areFindingsEquals(DetachedFinding finding1, DetachedFinding finding2) {
		// Only the location strings are compared; type and message are ignored.
		return finding1.getLocationString().equals(finding2.getLocationString());
	}
}
