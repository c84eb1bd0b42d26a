/*
 * Writes the parsed results of an external analysis upload into the engine's indexes, driven by
 * the key delta of the report-by-path index. Added or changed keys are split into code,
 * process-artifact and test paths, and each group becomes findings, line coverage, process
 * metrics, test executions, test details or testwise coverage. Deleted keys remove their earlier
 * data. Comparing each path's current and previous import infos collects partition/path pairs that
 * vanished; these sets and the set of result types seen are instance state filled by the change
 * handlers and consumed afterwards, so deletions must run after all changed paths. Then each
 * touched partition is registered with the commit, issues from the single CSV key are diffed
 * against the issue index, and a processing step, with any error, is appended to the commit's
 * status.
 */
package com.melnevo.index.report;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.tests.TestExecutionMetricsManager;
import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testimpact.TemporaryTestwiseCoverageIndex;
import com.melnevo.index.testimpact.TestDetailsIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ExternalProcessConstants;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Persists all information about the analysis result (e.g. findings, coverage, test execution, ...) into the index.
 */
@ASolmeRioProcessor
public class AnalysisReportPersister extends SolmeRioProcessorBase {

	/**
	 * Current contents of the parsed-report index, keyed by uniform path plus the special issues
	 * key; read for every added or changed path.
	 */
	private ReportResultByCodePathIndex reportResultByCodePathIndex;
	/**
	 * Added/changed and deleted keys of the report index for this run; the only source of which
	 * paths are processed.
	 */
	private KeyDelta reportResultByCodePathDelta;
	/**
	 * State of the report index before this run, used to find partition/path pairs a path had
	 * before but no longer reports, and to find what deleted paths had written.
	 */
	private ReportResultByCodePathIndex previousReportResultByCodePathIndex;
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Commit descriptor
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/**
	 * Findings index the findings should be persisted to.
	 */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index")
	public FindingsIndex findingsIndex;

	/**
	 * Findings Schema index
	 */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index")
	public FindingsSchemaIndex findingsSchemaIndex;

	/**
	 * Coverage index the coverage should be persisted to.
	 */
	@ASolmeRioFieldParameter(parameter = "line-coverage", attribute = "rw-index")
	public LineCoverageIndex coverageIndex;

	/**
	 * Issue index
	 */
	@ASolmeRioFieldParameter(parameter = "issues", attribute = "rw-index")
	public IssueIndex issueIndex;

	/**
	 * Issue history index
	 */
	@ASolmeRioFieldParameter(parameter = "issue-history", attribute = "rw-index")
	public IssueHistoryIndex issueHistoryIndex;

	/**
	 * Index containing the content of other process artifacts (i.e. non-code artifact that are not be related to findings or code coverage).
	 */
	@ASolmeRioFieldParameter(parameter = "process-artifacts", attribute = "rw-index")
	public TokenElementIndex processArtifactIndex;

	/**
	 * Index containing the metrics of the other process artifacts (i.e. non-code artifact that are not be related to findings or code coverage).
	 */
	@ASolmeRioFieldParameter(parameter = "process-metrics", attribute = "rw-index")
	public MetricsIndex processMetricsIndex;

	/**
	 * Index of last updated partition timestamps
	 */
	@ASolmeRioFieldParameter(parameter = "external-results-partition-last-update", attribute = "rw-index")
	public ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/**
	 * Index with all the uploaded partitions. Is updated by this class to reflect all partitions written.
	 */
	@ASolmeRioFieldParameter(parameter = "external-analysis-partitions", attribute = "rw-index")
	public ExternalAnalysisPartitionIndex partitionIndex;

	/**
	 * The index containing all the test cases that were executed on this run.
	 */
	@ASolmeRioFieldParameter(parameter = "test-executions", attribute = "rw-index", description = "The index containing the test executions.")
	public TestExecutionIndex testExecutionIndex;

	/**
	 * The index the new testwise coverage should be written to.
	 */
	@ASolmeRioFieldParameter(parameter = "temp-testwise-coverage", attribute = "rw-index", description = "The index to synchronize the coverage info to.")
	public TemporaryTestwiseCoverageIndex temporaryTestwiseCoverageIndex;

	/**
	 * The index the test details (e.g. stdOut, failure messages etc.) should be written to.
	 */
	@ASolmeRioFieldParameter(parameter = "test-details", attribute = "rw-index", description = "The index to synchronize the test details info to.")
	public TestDetailsIndex testDetailsIndex;

	/**
	 * The index with the content for each test execution token element.
	 */
	@ASolmeRioFieldParameter(parameter = "test-executions-content", attribute = "rw-index", description = "The index containing test execution token elements.")
	public TokenElementIndex testExecutionContentIndex;

	/**
	 * The index containing the test execution metrics.
	 */
	@ASolmeRioFieldParameter(parameter = "test-execution-metrics", attribute = "rw-index", description = "The index containing the test execution metrics.")
	public MetricsIndex testExecutionMetricsIndex;

	/**
	 * The index to write the external analysis processing status to.
	 */
	@ASolmeRioFieldParameter(parameter = "external-analysis-status", attribute = "rw-index")
	public ExternalAnalysisStatusIndex statusIndex;

	/**
	 * Sets the index with the parsed report results by path, its delta and the previous state of that index.
	 */
	@ASolmeRioParameter(name = "parsed-report-by-path", minOccurrences = 1, maxOccurrences = 1)
	public void setReportResultByCodePathIndex(
			@ASolmeRioAttribute(name = "r-index") ReportResultByCodePathIndex reportResultByCodePathIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta reportResultByCodePathDelta,
			@ASolmeRioAttribute(name = "r-prev-index") ReportResultByCodePathIndex previousReportResultByCodePathIndex) {
		// All three come from one parameter that occurs exactly once, so they are set together
		// before process runs.
		this.reportResultByCodePathIndex = reportResultByCodePathIndex;
		this.reportResultByCodePathDelta = reportResultByCodePathDelta;
		this.previousReportResultByCodePathIndex = previousReportResultByCodePathIndex;
	}

	/**
	 * Result types seen during this run; filled by the handler and extract methods and copied into
	 * the status by reportStatus, so it must be complete before that call.
	 */
	private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);

	/**
	 * Findings pairs to delete: filled by extractFromFindingsInfo with pairs a changed path no
	 * longer reports, and by removeDataForDeletedCodePaths, which then removes them from the
	 * findings index.
	 */
	private final Set<PartitionAndPath> partitionAndPathsWithFindingsRemoved = new HashSet<>();
	/**
	 * Coverage pairs to delete, filled and consumed the same way as the findings set above.
	 */
	private final Set<PartitionAndPath> partitionAndPathsWithCoverageRemoved = new HashSet<>();
	/**
	 * Test details pairs to delete, filled by extractFromTestDetailInfos and
	 * removeDataForDeletedTestPaths and consumed by the latter.
	 */
	private final Set<PartitionAndPath> partitionAndPathsWithTestDetailsRemoved = new HashSet<>();
	/**
	 * Test execution pairs to delete, filled by extractFromTestExecutionInfos and
	 * removeDataForDeletedTestPaths and consumed by the latter.
	 */
	private final Set<PartitionAndPath> partitionAndPathsWithTestExecutionsRemoved = new HashSet<>();

	@Override
	public Void process() throws SolmeRioException {
		List<String> changedCodePaths = new ArrayList<>();
		List<String> changedProcessPaths = new ArrayList<>();
		List<String> changedTestPaths = new ArrayList<>();

		// Only added or changed keys go through the handlers here; deleted keys are split
		// separately inside handleDeletions.
		splitPaths(reportResultByCodePathDelta.getAddedOrChangedKeysAsStrings(), changedCodePaths, changedProcessPaths,
				changedTestPaths);

		try {
			// Code paths return each partition with a flag for line coverage; the other two
			// handlers return plain partition names.
			Map<String, Boolean> coveragePartitions = handleChangedCodePaths(changedCodePaths);
			Set<String> partitions = new HashSet<>();
			partitions.addAll(handleChangedProcessArtifacts(changedProcessPaths));
			partitions.addAll(handleChangedTestPaths(changedTestPaths));
			// Must follow the three handlers, because they fill the removed partition/path sets
			// that this call deletes from the indexes.
			handleDeletions();

			// A partition touched by code paths and by other paths is registered only once, in the
			// loop below, so its coverage flag from the code paths wins over the false used here.
			partitions.removeAll(coveragePartitions.keySet());
			for (String partition : partitions) {
				partitionIndex.addPartition(partition, commit, false);
				partitionLastUpdateIndex.setValue(partition, commit.getTimestamp());
			}
			for (Entry<String, Boolean> partition : coveragePartitions.entrySet()) {
				partitionIndex.addPartition(partition.getKey(), commit, partition.getValue());
				partitionLastUpdateIndex.setValue(partition.getKey(), commit.getTimestamp());
			}
			handleChangedIssues();
			// On success the step carries no error; the catch block records the same step with the
			// throwable and rethrows it, so the status is updated either way.
			reportStatus(null);
			return null;
		} catch (Throwable t) {
			reportStatus(t);
			throw t;
		}
	}

	/**
	 * Adds a PROCESSED step built from the given error (null on success) and all collected result
	 * types to the status entry of this commit. If no entry exists for the commit, only an error
	 * is logged and nothing is written.
	 */
	private void reportStatus(Throwable error) throws StorageException {
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(commit);
		if (status == null) {
			LOGGER.error("Status object missing but should have been created before!");
			return;
		}
		ExternalAnalysisProcessingStepInfo step = AnalysisReportIntegrator.createStepInfo(
				EExternalAnalysisProcessingStatus.PROCESSED, error);
		status.addProcessingStep(step);
		types.forEach(status::addType);
		statusIndex.updateStatus(status);
	}

	/**
	 * Collects test executions, test details and testwise coverage for all changed test paths and
	 * writes each group to its index, one call per partition for details and coverage. It then
	 * computes test execution metrics and content from the executions and returns every partition
	 * any of them came from. It has no early exit, so the index writes run even for an empty list.
	 */
	private Set<String> handleChangedTestPaths(List<String> changedTestPaths) throws SolmeRioException {
		// values and previousValues line up with changedTestPaths by position; index i in each
		// belongs to path i.
		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedTestPaths);
		List<ExternalAnalysisImportInfos> previousValues = previousReportResultByCodePathIndex.getValues(
				changedTestPaths);
		Set<String> partitions = new HashSet<>();
		PairList<UniformPath, TestExecutionWithPartition> pathsAndTestExecutionsWithPartitions = new PairList<>();
		Map<String, PairList<String, TestDetails>> testDetailsByPartition = new HashMap<>();
		Map<String, PairList<String, MultiFileRangeCoverageInfo>> multiFileRangeCoveragesByPartition = new HashMap<>();
		for (int i = 0; i < changedTestPaths.size(); i++) {
			String uniformPath = changedTestPaths.get(i);
			ExternalAnalysisImportInfos analysisImportInfos = values.get(i);
			ExternalAnalysisImportInfos previousAnalysisImportInfos = previousValues.get(i);
			extractFromTestDetailInfos(uniformPath, testDetailsByPartition, analysisImportInfos,
					previousAnalysisImportInfos, partitions);
			extractFromTestExecutionInfos(pathsAndTestExecutionsWithPartitions, analysisImportInfos,
					previousAnalysisImportInfos, partitions);
			extractFromMultiFileRangeCoverageInfos(uniformPath, multiFileRangeCoveragesByPartition,
					analysisImportInfos, partitions);
		}

		// Written only after the loop, so the last-tested-commit lookups inside
		// extractFromTestExecutionInfos still see the index state from before this commit.
		testExecutionIndex.setTestExecutionsForUniformPaths(pathsAndTestExecutionsWithPartitions);
		for (Entry<String, PairList<String, TestDetails>> partitionAndTestDetails : testDetailsByPartition
				.entrySet()) {
			testDetailsIndex.setTestDetails(partitionAndTestDetails.getKey(), commit,
					partitionAndTestDetails.getValue());
		}
		for (Entry<String, PairList<String, MultiFileRangeCoverageInfo>> partitionAndMultiFileRangeCoverage : multiFileRangeCoveragesByPartition
				.entrySet()) {
			temporaryTestwiseCoverageIndex.setCoverageInfos(commit, partitionAndMultiFileRangeCoverage.getKey(),
					partitionAndMultiFileRangeCoverage.getValue());
		}

		// Metrics are computed from the same executions just stored; the returned token elements
		// per test path become the test execution content.
		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = new TestExecutionMetricsManager(
				testExecutionMetricsIndex).calculateAndStoreTestExecutionMetrics(commit,
						pathsAndTestExecutionsWithPartitions);
		testExecutionContentIndex.setValuesForUniformPaths(testExecutionTokenElementInfos);

		return partitions;
	}

	/** Extracts multi file range coverage infos from the given partition and import infos into the given multiFileRangeCoveragesByPartition map. */
	private void extractFromMultiFileRangeCoverageInfos(String uniformPath,
			Map<String, PairList<String, MultiFileRangeCoverageInfo>> multiFileRangeCoveragesByPartition,
			ExternalAnalysisImportInfos analysisImportInfos, Set<String> partitions) {
		for (ExternalAnalysisImportInfoMultiFileRangeCoverage info : analysisImportInfos
				.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)) {
			types.add(EExternalAnalysisResultType.TESTWISE_COVERAGE);

			String partition = info.getPartition();
			MultiFileRangeCoverageInfo multiFileRangeCoverageInfo = info.getData();
			// Each coverage info is stamped with this commit's timestamp before being grouped by
			// partition under the report path.
			multiFileRangeCoverageInfo.setTimestamp(commit.getTimestamp());
			multiFileRangeCoveragesByPartition.computeIfAbsent(partition, x -> new PairList<>()).add(uniformPath,
					multiFileRangeCoverageInfo);
			partitions.add(partition);
		}
	}

	/** Extracts test details from the given partition and import infos into the given testDetailsByPartition map. */
	private void extractFromTestDetailInfos(String uniformPath,
			Map<String, PairList<String, TestDetails>> testDetailsByPartition,
			ExternalAnalysisImportInfos analysisImportInfos, ExternalAnalysisImportInfos previousAnalysisImportInfos,
			Set<String> partitions) {
		// Starts with every pair of this type the path had in the previous report; each pair seen
		// again is removed, so what remains disappeared. Example: previous {(A,p),(B,p)} and
		// current infos only in A leave {(B,p)} to delete.
		Set<PartitionAndPath> removedPartitionsAndPaths = getPreviousPartitionsAndPaths(previousAnalysisImportInfos,
				ExternalAnalysisImportInfoTestDetails.class);
		for (ExternalAnalysisImportInfoTestDetails info : analysisImportInfos
				.filterByType(ExternalAnalysisImportInfoTestDetails.class)) {
			types.add(EExternalAnalysisResultType.TEST_RESULTS);

			TestDetails testDetails = info.getData();
			String partition = info.getPartition();
			testDetailsByPartition.computeIfAbsent(partition, x -> new PairList<>()).add(uniformPath, testDetails);
			partitions.add(partition);

			removedPartitionsAndPaths.remove(new PartitionAndPath(partition, uniformPath));
		}
		// Leftover pairs are deleted later by removeDataForDeletedTestPaths.
		partitionAndPathsWithTestDetailsRemoved.addAll(removedPartitionsAndPaths);
	}

	/** Extracts test execution infos from the given partition and import infos into the given pathsAndTestExecutionsWithPartitions pair list. */
	private void extractFromTestExecutionInfos(
			PairList<UniformPath, TestExecutionWithPartition> pathsAndTestExecutionsWithPartitions,
			ExternalAnalysisImportInfos analysisImportInfos, ExternalAnalysisImportInfos previousAnalysisImportInfos,
			Set<String> partitions) throws StorageException {
		Set<PartitionAndPath> removedPartitionsAndPaths = getPreviousPartitionsAndPaths(previousAnalysisImportInfos,
				ExternalAnalysisImportInfoTestExecution.class);

		for (ExternalAnalysisImportInfoTestExecution info : analysisImportInfos
				.filterByType(ExternalAnalysisImportInfoTestExecution.class)) {
			types.add(EExternalAnalysisResultType.TEST_RESULTS);

			TestExecution testExecution = info.getData();
			String partition = info.getPartition();
			// The last commit at which this test was recorded in this partition becomes the single
			// predecessor; a first execution gets none.
			CommitDescriptor lastTestedCommitForPath = testExecutionIndex
					.getLastTestedCommitForPath(partition, testExecution.toUniformPath());
			List<CommitDescriptor> predecessorCommits;
			if (lastTestedCommitForPath == null) {
				predecessorCommits = Collections.emptyList();
			} else {
				predecessorCommits = Collections.singletonList(lastTestedCommitForPath);
			}
			TestExecutionWithPartition testExecutionWithPartition = new TestExecutionWithPartition(testExecution,
					partition, commit, predecessorCommits);
			// Keyed by the execution's own uniform path rather than the report path the info was
			// stored under.
			pathsAndTestExecutionsWithPartitions.add(testExecution.toUniformPath(), testExecutionWithPartition);
			partitions.add(partition);

			removedPartitionsAndPaths.remove(new PartitionAndPath(partition, testExecution.getUniformPath()));
		}
		partitionAndPathsWithTestExecutionsRemoved.addAll(removedPartitionsAndPaths);
	}

	/**
	 * Reads all issues from the special issues key, which splitPaths keeps out of the path groups,
	 * so this runs on every process call whether or not that key changed. Only new, changed or
	 * newly closed issues are kept; missing update times are stamped, and those issues, the latest
	 * update time and one history entry per issue are written.
	 */
	private void handleChangedIssues() throws StorageException {
		ExternalAnalysisImportInfos infos = reportResultByCodePathIndex
				.getValue("-csv-issues-");
		// No issue key, or an empty one, leaves the issue indexes untouched; in particular, no
		// issue is marked closed.
		if (infos == null || infos.isEmpty()) {
			return;
		}

		List<MelnevoIssue> issues = new ArrayList<>();
		for (ExternalAnalysisImportInfoIssues info : infos
				.filterByType(ExternalAnalysisImportInfoIssues.class)) {
			types.add(EExternalAnalysisResultType.ISSUES);
			issues.addAll(info.getData());
		}

		checkForDuplicates(issues);
		Map<String, MelnevoIssue> changedIssues = addNewOrChangedIssues(issues);
		addClosedIssues(changedIssues, issues);
		setUpdated(changedIssues);

		issueIndex.setValues(new PairList<>(changedIssues));
		// Skipped when nothing changed, so the stored last change time is not reset.
		if (!changedIssues.isEmpty()) {
			issueIndex.setLastChangeTimestamp(getLastChangeTimeStamp(changedIssues.values()));
		}
		issueHistoryIndex.store(getIssueHistoryPairList(changedIssues.values()));
	}

	/**
	 * Maximum update time of the given issues, or 0 for an empty collection.
	 */
	private static long getLastChangeTimeStamp(Collection<MelnevoIssue> issues) {
		OptionalLong max = issues.stream()
				.mapToLong(MelnevoIssue::getUpdated)
				.max();

		if (max.isPresent()) {
			return max.getAsLong();
		}
		return 0;
	}

	/**
	 * Duplicate ids are only logged and processing goes on; in addNewOrChangedIssues the later
	 * issue of a duplicate id replaces the earlier one in the map.
	 */
	private void checkForDuplicates(List<MelnevoIssue> issues) {
		List<String> keys = CollectionUtils.map(issues, MelnevoIssue::getId);
		Set<String> duplicates = CollectionUtils.getDuplicates(keys);
		if (duplicates.size() > 0) {
			LOGGER.warn("Following issue ids occur more than once: " + duplicates);
		}
	}

	/**
	 * Marks as closed every stored issue whose id is absent from the uploaded list and that is
	 * still open, stamping it with the commit time and adding it to the changed map. Issues
	 * already closed are skipped, so uploading the same list again adds no new history entries.
	 */
	private void addClosedIssues(Map<String, MelnevoIssue> issueMap, List<MelnevoIssue> allIssues)
			throws StorageException {
		// find deleted or closed issues
		Set<String> deletedOrClosed = new HashSet<>(issueIndex.getAllKeys());
		deletedOrClosed.removeAll(CollectionUtils.map(allIssues, MelnevoIssue::getId));
		for (String key : deletedOrClosed) {
			MelnevoIssue issue = issueIndex.getValue(key);
			if (!issue.isClosed()) {
				// issue was not closed before
				issue.setClosed(true);
				issue.setUpdated(commit.getTimestamp());
				issueMap.put(key, issue);
			}
		}
	}

	/**
	 * Runs after addClosedIssues so it covers new, changed and closed issues alike; an update time
	 * of -1 becomes the commit timestamp.
	 */
	private void setUpdated(Map<String, MelnevoIssue> changedIssues) {
		// set the update timestamp for issues that have none
		for (MelnevoIssue issue : changedIssues.values()) {
			if (issue.getUpdated() == -1) {
				issue.setUpdated(commit.getTimestamp());
			}
		}
	}

	/**
	 * History entries are keyed by each issue's update time, which setUpdated has already replaced
	 * where it was -1.
	 */
	private static PairList<Long, MelnevoIssue> getIssueHistoryPairList(Collection<MelnevoIssue> issues) {
		PairList<Long, MelnevoIssue> pairList = new PairList<>();
		for (MelnevoIssue issue : issues) {
			pairList.add(issue.getUpdated(), issue);
		}
		return pairList;
	}

	/**
	 * Returns the uploaded issues, by id, that are new to the index or differ from their stored
	 * version. When an upload has no update time (-1), the stored issue's time is set to -1 before
	 * comparing, so a difference only in update time is no change. Example: stored updated=500,
	 * uploaded -1, other fields equal, is dropped as unchanged.
	 */
	private Map<String, MelnevoIssue> addNewOrChangedIssues(List<MelnevoIssue> issues) throws StorageException {
		// Search for issue changed or new
		// Create HashMap for efficient access later
		Map<String, MelnevoIssue> issuesMap = new HashMap<>();
		for (MelnevoIssue issue : issues) {
			issuesMap.put(issue.getId(), issue);
		}
		// Only ids already in the index need comparing; ids not returned here stay in the map as
		// new issues.
		Set<String> changedKeys = issueIndex.getContainedKeys(new ArrayList<>(issuesMap.keySet()));
		for (String key : changedKeys) {
			MelnevoIssue oldIssue = issueIndex.getValue(key);
			MelnevoIssue newIssue = issuesMap.get(key);
			if (newIssue.getUpdated() == -1) {
				// only set update time stamps when they are not already directly set
				oldIssue.setUpdated(newIssue.getUpdated());
			}
			if (newIssue.equals(oldIssue)) {
				// issue has not changed
				issuesMap.remove(key);
			}
		}
		return issuesMap;
	}

	/**
	 * Writes coverage and findings of the given change code paths to the respective indices. Returns the map of updated
	 * partitions, with a boolean indicating if coverage has been found in that partition
	 */
	private Map<String, Boolean> handleChangedCodePaths(List<String> changedCodePaths) throws StorageException {
		// With no code paths, neither the coverage nor the findings index is written.
		if (changedCodePaths.isEmpty()) {
			return Collections.emptyMap();
		}

		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedCodePaths);
		List<ExternalAnalysisImportInfos> previousValues = previousReportResultByCodePathIndex.getValues(
				changedCodePaths);

		Map<String, Boolean> partitions = new HashMap<>();
		Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition = new HashMap<>();
		Map<String, Map<String, LineCoverageInfo>> coverageInfosPerPartition = new HashMap<>();
		for (int i = 0; i < changedCodePaths.size(); i++) {
			String uniformPath = changedCodePaths.get(i);
			ExternalAnalysisImportInfos analysisImportInfos = values.get(i);
			ExternalAnalysisImportInfos previousAnalysisImportInfos = previousValues.get(i);

			extractFromLineCoverageInfos(uniformPath, coverageInfosPerPartition, analysisImportInfos,
					previousAnalysisImportInfos, partitions);
			extractFromFindingsInfo(uniformPath, findingsWithPartition, analysisImportInfos,
					previousAnalysisImportInfos, partitions);
		}
		// Coverage is written under the raw partition names, while findings below go under
		// partitions derived by makeExternalFindingsPartition; deletions translate findings
		// partitions the same way.
		coverageIndex.setCoverageInfos(coverageInfosPerPartition);

		Map<String, Map<String, ArrayList<IndexFinding>>> findingsByExternalPartition = new HashMap<>(
				findingsWithPartition.size());
		findingsWithPartition.forEach(
				(partition, findings) -> findingsByExternalPartition.put(
						ExternalAnalysisResultsPersister.makeExternalFindingsPartition(partition), findings));

		findingsIndex.setFindings(findingsByExternalPartition,
				findingsSchemaIndex.getFindingsSchema());
		return partitions;
	}

	/**
	 * Extracts line coverage infos from the given partition and import infos into the given coverageInfosWithPartition
	 * map.
	 */
	private void extractFromLineCoverageInfos(String uniformPath,
			Map<String, Map<String, LineCoverageInfo>> coverageInfosWithPartition,
			ExternalAnalysisImportInfos externalAnalysisImportInfos,
			ExternalAnalysisImportInfos previousExternalAnalysisImportInfos,
			Map<String, Boolean> partitions) {
		// Pairs from the previous report not seen again below are queued for coverage deletion.
		Set<PartitionAndPath> removedPartitionsAndPaths = getPreviousPartitionsAndPaths(
				previousExternalAnalysisImportInfos, ExternalAnalysisImportInfoLineCoverage.class);

		for (ExternalAnalysisImportInfoLineCoverage info : externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
			types.add(EExternalAnalysisResultType.TEST_COVERAGE);

			String partition = info.getPartition();
			Map<String, LineCoverageInfo> coverageInfo = coverageInfosWithPartition.computeIfAbsent(partition,
					x -> new HashMap<>());
			// Several infos for the same path and partition merge into one LineCoverageInfo: the
			// first creates it with the commit time and its method-accuracy flag, and later ones
			// add into it.
			LineCoverageInfo lineCoverageInfo = coverageInfo.getOrDefault(uniformPath,
					new LineCoverageInfo(commit.getTimestamp(), info.getData().isMethodAccurate()));
			lineCoverageInfo.addAll(info.getData());
			coverageInfo.put(uniformPath, lineCoverageInfo);
			// The flag becomes true for every partition that receives line coverage, since the
			// per-partition map has just been given an entry.
			partitions.put(partition, !coverageInfo.isEmpty() || partitions.getOrDefault(partition, false));

			removedPartitionsAndPaths.remove(new PartitionAndPath(partition, uniformPath));
		}
		partitionAndPathsWithCoverageRemoved.addAll(removedPartitionsAndPaths);
	}

	/**
	 * Returns the previous pairs of the given type as a new set, or an empty set when the path had
	 * no previous report; callers remove from it, which on the empty set does nothing.
	 */
	private static <T extends ExternalAnalysisImportInfo<?>> Set<PartitionAndPath> getPreviousPartitionsAndPaths(
			ExternalAnalysisImportInfos previousExternalAnalysisImportInfos, Class<T> importInfoClass) {
		if (previousExternalAnalysisImportInfos == null) {
			return Collections.emptySet();
		}

		return previousExternalAnalysisImportInfos.filterByType(importInfoClass).stream().map(
				importInfo -> new PartitionAndPath(importInfo.getPartition(), importInfo.getUniformPath())).collect(
				Collectors.toSet());
	}

	/**
	 * Extracts findings from the given partition and import infos into the given findingsWithPartition map.
	 */
	private void extractFromFindingsInfo(String uniformPath,
			Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition,
			ExternalAnalysisImportInfos externalAnalysisImportInfos,
			ExternalAnalysisImportInfos previousExternalAnalysisImportInfos,
			Map<String, Boolean> partitions) {
		Set<PartitionAndPath> removedPartitionsAndPaths = getPreviousPartitionsAndPaths(
				previousExternalAnalysisImportInfos, ExternalAnalysisImportInfoFindings.class);
		for (ExternalAnalysisImportInfoFindings info : externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class)) {
			types.add(EExternalAnalysisResultType.FINDINGS);

			String partition = info.getPartition();
			Map<String, ArrayList<IndexFinding>> findingInfo = findingsWithPartition.computeIfAbsent(partition,
					x -> new HashMap<>());
			// All findings of a path within a partition go into one list, each wrapped with the
			// commit timestamp.
			ArrayList<IndexFinding> findings = findingInfo.computeIfAbsent(uniformPath, x -> new ArrayList<>());
			findings.addAll(CollectionUtils.map(info.getData(),
					finding -> new IndexFinding(finding, commit.getTimestamp())));
			// Adds the partition with flag false only if it is absent, so a true set by line
			// coverage for the same partition is kept.
			partitions.merge(partition, false, (a, b) -> a);

			removedPartitionsAndPaths.remove(new PartitionAndPath(partition, uniformPath));
		}
		partitionAndPathsWithFindingsRemoved.addAll(removedPartitionsAndPaths);
	}

	/**
	 * Handles changes in process artifacts.
	 *
	 * @return The found partitions.
	 */
	private Set<String> handleChangedProcessArtifacts(List<String> changedProcessPaths) throws StorageException {
		if (changedProcessPaths.isEmpty()) {
			return Collections.emptySet();
		}

		// NON_CODE is recorded as soon as any process path changed, even if its report has no
		// process step info.
		types.add(EExternalAnalysisResultType.NON_CODE);

		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedProcessPaths);
		PairList<String, TokenElementInfo> artifactContent = new PairList<>();
		PairList<String, Double> counts = new PairList<>();
		PairList<String, Double> executionTimes = new PairList<>();
		PairList<String, Assessment> assessments = new PairList<>();
		Set<String> partitions = new HashSet<>();

		for (int i = 0; i < changedProcessPaths.size(); i++) {
			// Only the first process step info of a path is used.
			Optional<ExternalAnalysisImportInfoProcessStepInfo> info = findProcessInfo(values.get(i));
			fillValuesFromProcessInfo(changedProcessPaths.get(i),
					info.map(ExternalAnalysisImportInfoProcessStepInfo::getData), artifactContent, counts,
					executionTimes, assessments);
			// Paths without a process step info still get default values but add no partition.
			info.map(ExternalAnalysisImportInfo::getPartition).ifPresent(partitions::add);
		}
		// Each metric is stored under its own name; handleDeletions removes the same three names.
		processMetricsIndex.setValues(counts, "count");
		processMetricsIndex.setValues(executionTimes, "time");
		processMetricsIndex.setValues(assessments, "assessment");
		processArtifactIndex.setValues(artifactContent);
		return partitions;
	}

	/**
	 * Without process info a path gets empty text, count 1, time 0 and an empty assessment; with
	 * it, the description, the info's count or its default, its time, and its assessment, which
	 * becomes an empty one when null.
	 */
	private static void fillValuesFromProcessInfo(String uniformPath,
			Optional<ExternalProcessStepInfo> processInfo,
			PairList<String, TokenElementInfo> artifactContent,
			PairList<String, Double> counts, PairList<String, Double> executionTimes,
			PairList<String, Assessment> assessments) {
		if (!processInfo.isPresent()) {
			artifactContent.add(uniformPath, buildTextElement(uniformPath, null));
			counts.add(uniformPath, 1d);
			executionTimes.add(uniformPath, 0d);
			assessments.add(uniformPath, new Assessment());
			return;
		}

		artifactContent.add(uniformPath, buildTextElement(uniformPath, processInfo.get().getDescription()));
		counts.add(uniformPath, (double) processInfo.get().getCountOrDefault());
		executionTimes.add(uniformPath, processInfo.get().getTime());
		Assessment assessment = processInfo.get().getAssessment();
		if (assessment == null) {
			assessment = new Assessment();
		}
		assessments.add(uniformPath, assessment);
	}

	/**
	 * Null descriptions become empty and line breaks are normalized to \n before a TEXT token
	 * element is created.
	 */
	private static TokenElementInfo buildTextElement(String uniformPath, String description) {
		return TokenElementInfo
				.createWithLocalPreprocessing(uniformPath, ELanguage.TEXT,
						StringUtils.replaceLineBreaks(StringUtils.emptyIfNull(description), "\n"));
	}

	private static Optional<ExternalAnalysisImportInfoProcessStepInfo> findProcessInfo(
			ExternalAnalysisImportInfos infos) {
		return infos.filterByType(ExternalAnalysisImportInfoProcessStepInfo.class).stream().findFirst();
	}

	/**
	 * Deletes entries for all deleted paths.
	 */
	private void handleDeletions() throws StorageException {
		List<String> deletedCodePaths = new ArrayList<>();
		List<String> deletedProcessPaths = new ArrayList<>();
		List<String> deletedTestPaths = new ArrayList<>();
		splitPaths(reportResultByCodePathDelta.getDeletedKeysAsStrings(), deletedCodePaths, deletedProcessPaths,
				deletedTestPaths);

		// These two calls also consume the removed-pair sets filled by the change handlers, so
		// changed paths that dropped a partition are cleaned up here too.
		removeDataForDeletedCodePaths(deletedCodePaths);
		removeDataForDeletedTestPaths(deletedTestPaths);

		if (!deletedProcessPaths.isEmpty()) {
			types.add(EExternalAnalysisResultType.NON_CODE);

			processArtifactIndex.removeValues(deletedProcessPaths);
			processMetricsIndex.removeEntries(deletedProcessPaths, new String[] { "count", "time", "assessment" });
		}
	}

	/**
	 * Adds every test details and test execution pair the deleted paths had in the previous report
	 * to the removal sets, then removes both sets from their indexes, recording TEST_RESULTS if
	 * either set is non-empty. Metric and content entries are keyed by report path, so only the
	 * deleted paths themselves are removed there.
	 */
	private void removeDataForDeletedTestPaths(List<String> deletedTestPaths) throws StorageException {
		List<ExternalAnalysisImportInfos> previousImportInfos = previousReportResultByCodePathIndex.getValues(
				deletedTestPaths);

		partitionsAndPathsForType(previousImportInfos, ExternalAnalysisImportInfoTestDetails.class).forEach(
				partitionAndPathsWithTestDetailsRemoved::add);
		partitionsAndPathsForType(previousImportInfos, ExternalAnalysisImportInfoTestExecution.class)
				.forEach(partitionAndPathsWithTestExecutionsRemoved::add);

		testDetailsIndex.removeTestDetails(partitionAndPathsWithTestDetailsRemoved);
		testExecutionIndex.removeTestExecutions(partitionAndPathsWithTestExecutionsRemoved);

		if (!partitionAndPathsWithTestDetailsRemoved.isEmpty() || !partitionAndPathsWithTestExecutionsRemoved
				.isEmpty()) {
			types.add(EExternalAnalysisResultType.TEST_RESULTS);
		}

		if (!deletedTestPaths.isEmpty()) {
			// Removes the deleted paths from every metric partition the manager reports.
			testExecutionMetricsIndex.removeEntries(deletedTestPaths,
					new TestExecutionMetricsManager(testExecutionMetricsIndex).getPartitions());
			testExecutionContentIndex.removeValues(deletedTestPaths);
		}
	}

	/**
	 * Works like the test variant for findings and coverage; findings pairs are translated with
	 * makeExternalFindingsPartition, the same function used when handleChangedCodePaths writes
	 * findings.
	 */
	private void removeDataForDeletedCodePaths(List<String> deletedCodePaths) throws StorageException {
		List<ExternalAnalysisImportInfos> previousImportInfos = previousReportResultByCodePathIndex.getValues(
				deletedCodePaths);

		partitionsAndPathsForType(previousImportInfos, ExternalAnalysisImportInfoFindings.class).forEach(
				partitionAndPathsWithFindingsRemoved::add);
		partitionsAndPathsForType(previousImportInfos, ExternalAnalysisImportInfoLineCoverage.class).forEach(
				partitionAndPathsWithCoverageRemoved::add);

		List<PartitionAndPath> removedPartitionAndPathsWithExternalFindingsPartition = CollectionUtils
				.map(partitionAndPathsWithFindingsRemoved,
						partitionAndPath -> new PartitionAndPath(
								ExternalAnalysisResultsPersister
										.makeExternalFindingsPartition(partitionAndPath.getPartition()),
								partitionAndPath.getUniformPath()));
		findingsIndex.removeFindings(removedPartitionAndPathsWithExternalFindingsPartition);
		coverageIndex.removeCoverage(partitionAndPathsWithCoverageRemoved);
	}

	/**
	 * Returns a stream with all contained partitions and paths of the provided import infos that have the same type as the given type.
	 */
	private static <T extends ExternalAnalysisImportInfo<?>> Stream<PartitionAndPath> partitionsAndPathsForType(
			List<ExternalAnalysisImportInfos> importInfosForUniformPaths, Class<T> importInfoClass) {
		return importInfosForUniformPaths.stream()
				.flatMap(importInfos -> importInfos.filterByType(importInfoClass).stream())
				.map(importInfo -> new PartitionAndPath(importInfo.getPartition(), importInfo.getUniformPath()));
	}

	/**
	 * Distinguishes various types of knowledge about paths (e.g. source code, process or test artifacts).
	 */
	private static void splitPaths(List<String> paths, List<String> codePaths, List<String> processPaths,
			List<String> testPaths) {
		for (String path : paths) {
			if (path.equals("-csv-issues-")) {
				continue;
			}
			if (path.startsWith(ExternalProcessConstants.PROCESS_PATH_PREFIX)) {
				processPaths.add(path);
			} else if (TestArtifactUtils.isTestArtifact(path)) {
				testPaths.add(path);
			} else {
				codePaths.add(path);
			}
		}
	}

}
