/*
 * Carries stored external analysis results (findings, line coverage, probe coverage and dependency
 * infos) forward to a new commit for every external analysis partition, shifting their text
 * locations from the old file content to the new one. The framework hands in the content indexes
 * and delta through setContentIndex before process runs. process then reads the changed files once
 * and hands them to updateExternalResultsForElement for files that already existed, or to
 * extractExternalAnalysisResultsForNewFiles for files that are new. Both paths add path/value
 * pairs to four shared PairList accumulators. persistResults writes these accumulators and removes
 * entries for deleted files. findingsSchema and shouldUpdateProbeCoverage are set in process and
 * read by the later helpers during the same run.
 */
package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testcoverage.McDcCoverableAnalyzer;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.IndexFindingUtils;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.ExternalDependencyIndex;
import org.solmerio.engine.index.findings.FindingsDeletionFilterUtils;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchema;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultDependencyInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the external analysis results based on code changes.
 */
@ASolmeRioProcessor(description = "" +
		"Updates external analysis results based on code changes.")
public class ExternalAnalysisResultsUpdater extends SolmeRioProcessorBase {

	/** {@link KeyDelta} that contains all changes between two commits */
	private KeyDelta contentDelta;

	/** {@link TokenElementIndex} of newer commit */
	private TokenElementIndex newContentIndex;

	/** {@link TokenElementIndex} of older commit */
	private TokenElementIndex oldContentIndex;

	/** {@link FindingsIndex} that contains all currently existing findings */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize " +
			"the findings to.")
	public FindingsIndex findingsIndex;

	/** {@link LineCoverageIndex} that contain existing external line coverage */
	@ASolmeRioFieldParameter(parameter = "line-coverage", attribute = "rw-index", description = "The index to " +
			"synchronize the coverage infos to.")
	public LineCoverageIndex lineCoverageIndex;

	/** {@link ProbeCoverageIndex} that contain existing external probe coverage */
	@ASolmeRioFieldParameter(parameter = "probe-coverage", attribute = "rw-index", description = "The index to " +
			"synchronize the coverage infos to.")
	public ProbeCoverageIndex probeCoverageIndex;

	/** {@link ExternalDependencyIndex} that contain existing external dependencies */
	@ASolmeRioFieldParameter(parameter = "external-dependencies", attribute = "rw-index", description = "The index to " +
			"synchronize the dependency infos to.")
	public ExternalDependencyIndex dependencyIndex;

	/**
	 * {@link FindingsSchemaIndex} that contains the external findings schema.
	 */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to " +
			"synchronize the findings to.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/**
	 * {@link MetricSchemaIndex} that contains the metric schema.
	 */
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "r-index")
	public MetricSchemaIndex metricSchemaIndex;

	/** {@link ExternalAnalysisPartitionIndex} that contains all partition names */
	@ASolmeRioFieldParameter(parameter = "external-analysis-partitions", attribute = "r-index", description = "The " +
			"index containing external analysis partitions.")
	public ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/** Index containing the actual external analysis result */
	@ASolmeRioFieldParameter(parameter = "external-analysis-results", attribute = "r-index", description = "" +
			"The index containing external analysis result.")
	public ExternalAnalysisResultIndex externalAnalysisResultIndex;

	/** The commit descriptor */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision " +
			"currently processed.")
	public CommitDescriptor commit;

	/**
	 * True if the probe coverage index should be updated with this revision, false otherwise.
	 */
	private boolean shouldUpdateProbeCoverage = true;

	/**
	 * Findings schema read from findingsSchemaIndex in process and handed to
	 * findingsIndex.setFindings in persistResults. It stays null on a run that returns early
	 * because there are no partitions.
	 */
	private FindingsSchema findingsSchema;

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Stores the current and previous views of the content index together with the delta between
	 * them. process reads all three, so this must be called before process. Only the delta's added
	 * or changed keys are ever looked up in the two views.
	 */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta " +
			"providing the content information of this scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex newContentIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous view of the index.")
			TokenElementIndex oldContentIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.newContentIndex = newContentIndex;
		this.oldContentIndex = oldContentIndex;
		this.contentDelta = delta;
	}

	@Override
	public Object process() throws SolmeRioException {
		// With no partitions, process returns before reading the schema, the metric schema or any
		// content, so nothing is written.
		List<String> partitions = externalAnalysisPartitionIndex.getAllPartitions();
		if (partitions.isEmpty()) {
			return null;
		}

		findingsSchema = findingsSchemaIndex.getFindingsSchema();

		// Evaluated once per run; updateProbeCoverageForElement reads the stored flag for every
		// file of every partition.
		shouldUpdateProbeCoverage = shouldUpdateProbeCoverage();

		// The contents are fetched once here and reused for every partition. Both content lists
		// line up with files by position.
		List<String> files = contentDelta.getAddedOrChangedKeysAsStrings();
		// The loop in updateExternalAnalysisResults treats a null entry here as a file that did
		// not exist in the previous view.
		List<TokenElementInfo> oldContents = oldContentIndex.getValues(files);
		List<TokenElementInfo> newContents = newContentIndex.getValues(files);

		for (String partition : partitions) {
			updateExternalAnalysisResults(partition, files, oldContents, newContents);
		}

		return null;
	}

	/**
	 * Check if the MC/DC metric is present in the public metric schema. Only if the metric is present
	 * is it sensible to update the probe coverage.
	 */
	public boolean shouldUpdateProbeCoverage() throws StorageException {
		// The name must match "MC/DC Coverage" exactly. A schema with no entries, or with no entry
		// of that name, yields false.
		MetricDirectorySchema metricSchema = metricSchemaIndex.getPublicSchema();
		for (MetricDirectorySchemaEntry entry : metricSchema.getEntries()) {
			if ("MC/DC Coverage".equals(entry.getName())) {
				return true;
			}
		}
		return false;
	}

	private void updateExternalAnalysisResults(String resultsPartition, List<String> files,
											   List<TokenElementInfo> oldContents, List<TokenElementInfo> newContents)
			throws StorageException, AssertionError {
		// Findings are kept in a partition derived from the results partition name, while the
		// other three indexes use the results partition name directly.
		String findingsPartition = ExternalAnalysisResultsPersister.makeExternalFindingsPartition(resultsPartition);
		// Each of these four lists lines up with files by position, so index i refers to the same
		// path in all of them.
		List<ArrayList<IndexFinding>> existingFindings = findingsIndex.getFindings(findingsPartition, files);
		List<LineCoverageInfo> existingLineCoverageInfos = lineCoverageIndex.getCoverageInfos(resultsPartition, files);
		List<ProbeCoverageInfo> existingProbeCoverageInfos = probeCoverageIndex
				.getCoverageInfos(resultsPartition, files);
		List<ExternalDependencyInfo> existingDependencyInfos = dependencyIndex
				.getDependencyInfoForFiles(resultsPartition, files);

		// These accumulators gather results from both existing and new files, so persistResults
		// can write each index in a single call per partition.
		PairList<String, ArrayList<IndexFinding>> allUpdatedFindings = new PairList<>();
		PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos = new PairList<>();
		PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos = new PairList<>();
		PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos = new PairList<>();

		PairList<String, TokenElementInfo> newFiles = new PairList<>();

		for (int i = 0; i < files.size(); ++i) {
			TokenElementInfo oldContent = oldContents.get(i);
			// A null old content sends the file to the new-files batch, and its old stored results
			// are not read. Only files with an old content reach the location adjustment.
			if (oldContent == null) {
				// Newly added file since last update.
				newFiles.add(files.get(i), newContents.get(i));
			} else {
				TokenElementInfo newElementInfo = newContents.get(i);
				String uniformPath = files.get(i);
				// A file that had content before and is listed as added or changed must also have
				// new content. The assertion rejects a null with the path in its message.
				CCSMAssert.isNotNull(newElementInfo, "File from delta is missing: " + uniformPath);
				updateExternalResultsForElement(resultsPartition, uniformPath,
						oldContent, existingFindings.get(i), existingLineCoverageInfos.get(i), existingProbeCoverageInfos
								.get(i), existingDependencyInfos.get(i),
						newElementInfo, allUpdatedFindings, allUpdatedLineCoverageInfos,
						allUpdatedProbeCoverageInfos, allUpdatedDependencyInfos);
			}
		}

		// New files are handled after the loop, so the result index is queried once for all of
		// them.
		extractExternalAnalysisResultsForNewFiles(resultsPartition, newFiles, allUpdatedFindings,
				allUpdatedLineCoverageInfos,
				allUpdatedProbeCoverageInfos,
				allUpdatedDependencyInfos);

		persistResults(resultsPartition, allUpdatedFindings, allUpdatedLineCoverageInfos, allUpdatedProbeCoverageInfos,
				allUpdatedDependencyInfos);
	}

	/**
	 * Extracts the external analysis results that existed for the given files, if any.
	 */
	private void extractExternalAnalysisResultsForNewFiles(String resultsPartition,
														   PairList<String, TokenElementInfo> newFiles,
														   PairList<String, ArrayList<IndexFinding>> allUpdatedFindings,
														   PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos,
														   PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos,
														   PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos)
			throws StorageException {
		// Returning here skips the result-index query when the commit has only changed files.
		if (newFiles.isEmpty()) {
			// No new files in this commit.
			return;
		}

		// The returned list lines up with newFiles by position. A null or empty entry means no raw
		// results are stored for that path.
		List<ExternalAnalysisResults> existingResultsByFile = externalAnalysisResultIndex
				.getAnalysisResults(resultsPartition, newFiles.extractFirstList());

		for (int i = 0; i < newFiles.size(); i++) {
			ExternalAnalysisResults existingResults = existingResultsByFile.get(i);
			if (existingResults == null || existingResults.isEmpty()) {
				// No external results exist for this file.
				continue;
			}

			String content = newFiles.getSecond(i).getText();
			// Old and new text are both the current content, so the same adjustment helpers used
			// for changed files can run with no edit to shift across.
			LocationAdjuster adjuster = new LocationAdjuster(content, content);
			String uniformPath = newFiles.getFirst(i);

			// Findings also need the token element, because filtering uses its deletion filters
			// and text length.
			extractFindingsForNewFiles(allUpdatedFindings, existingResults, newFiles.getSecond(i), adjuster,
					uniformPath);
			extractLineCoverageForNewFiles(allUpdatedLineCoverageInfos, existingResults, adjuster, uniformPath);
			extractProbeCoverageForNewFiles(allUpdatedProbeCoverageInfos, existingResults, adjuster, uniformPath);
			extractDependencyInfosForNewFiles(allUpdatedDependencyInfos, existingResults, adjuster, uniformPath);
		}
	}

	/**
	 * Each findings result of the file adds its own pair, so a file with two findings results
	 * produces two pairs with the same path.
	 */
	private static void extractFindingsForNewFiles(
			PairList<String, ArrayList<IndexFinding>> allUpdatedFindings,
			ExternalAnalysisResults existingResults,
			TokenElementInfo newFile,
			LocationAdjuster adjuster,
			String uniformPath) {
		for (ExternalAnalysisResultFindings existingResult : existingResults
				.getByType(ExternalAnalysisResultFindings.class)) {
			List<IndexFinding> findings = adjustAndFilterFindings(newFile, adjuster, existingResult.getData());
			allUpdatedFindings.add(uniformPath, new ArrayList<>(findings));
		}
	}

	private static void extractLineCoverageForNewFiles(
			PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos,
			ExternalAnalysisResults existingResults,
			LocationAdjuster adjuster,
			String uniformPath) {
		for (ExternalAnalysisResultLineCoverage existingResult : existingResults
				.getByType(ExternalAnalysisResultLineCoverage.class)) {
			// This overload receives an empty label and a false flag, unlike the three-argument
			// call used for changed files.
			LineCoverageInfo lineCoverage = TestCoverageUtils
					.adjustCoverageInfo(existingResult.getData(), adjuster, "", false);
			allUpdatedLineCoverageInfos.add(uniformPath, lineCoverage);
		}
	}

	private static void extractProbeCoverageForNewFiles(
			PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos,
			ExternalAnalysisResults existingResults,
			LocationAdjuster adjuster,
			String uniformPath) {
		for (ExternalAnalysisResultProbeCoverage existingResult : existingResults
				.getByType(ExternalAnalysisResultProbeCoverage.class)) {
			// The return value is not used, and the same data object is stored right after the
			// call.
			TestCoverageUtils.adjustProbeBasedCoverage(existingResult.getData(), adjuster, "", false);
			allUpdatedProbeCoverageInfos.add(uniformPath, existingResult.getData());
		}
	}

	private static void extractDependencyInfosForNewFiles(
			PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos,
			ExternalAnalysisResults existingResults,
			LocationAdjuster adjuster,
			String uniformPath) {
		for (ExternalAnalysisResultDependencyInfo existingResult : existingResults
				.getByType(ExternalAnalysisResultDependencyInfo.class)) {
			// The dependency info's location lists are rewritten in place, and then that same
			// object is stored.
			adjustDependencyInfo(existingResult.getData(), adjuster);
			allUpdatedDependencyInfos.add(uniformPath, existingResult.getData());
		}
	}

	/**
	 * Locations are adjusted first and the filter runs second, so deletion filtering and the
	 * text-length bound apply to the adjusted locations.
	 */
	private static List<IndexFinding> adjustAndFilterFindings(TokenElementInfo tokenElement,
															 LocationAdjuster adjuster, List<IndexFinding> findings) {
		findings = IndexFindingUtils.adjustFindingLocations(adjuster, findings);
		findings = FindingsDeletionFilterUtils.filterFindings(findings, tokenElement.getFilterDeletions(),
				tokenElement.getText().length());
		return findings;
	}

	/**
	 * Updates the external analysis result for the current commit for an element.
	 */
	private void updateExternalResultsForElement(String partition, String uniformPath,
												 TokenElementInfo oldContent,
												 ArrayList<IndexFinding> oldFindings, LineCoverageInfo oldLineCoverage,
												 ProbeCoverageInfo oldProbeCoverage,
												 ExternalDependencyInfo oldDependencies,
												 TokenElementInfo newElementInfo,
												 PairList<String, ArrayList<IndexFinding>> allUpdatedFindings,
												 PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos,
												 PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos,
												 PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos) {

		// A single adjuster built from the old and new text serves findings, dependencies, line
		// coverage and probe coverage of this file.
		LocationAdjuster locationAdjuster = new LocationAdjuster(oldContent.getText(), newElementInfo.getText());
		// When a file has no stored findings, no findings pair is added for its path.
		if (oldFindings != null && !oldFindings.isEmpty()) {
			// NOTE: Only adjust findings whose timestamp differs from the commit timestamp we are processing.
			ArrayList<IndexFinding> adjustedFindings = new ArrayList<>(
					CollectionUtils.filter(oldFindings, finding -> finding.getAnalysisTimestamp() == commit.getTimestamp()));
			// oldFindings is replaced by the not-yet-current findings, so the adjust call below
			// sees only those.
			oldFindings = new ArrayList<>(
					CollectionUtils.filter(oldFindings, finding -> finding.getAnalysisTimestamp() != commit.getTimestamp()));
			adjustedFindings.addAll(IndexFindingUtils.adjustFindingLocations(locationAdjuster, oldFindings));
			// Filtering runs over the kept findings and the adjusted findings together, bounded by
			// the new text length.
			ArrayList<IndexFinding> filteredFindings = FindingsDeletionFilterUtils
					.filterFindings(adjustedFindings, newElementInfo.getFilterDeletions(), newElementInfo.getText()
							.length());
			allUpdatedFindings.add(uniformPath, filteredFindings);
		}

		updateDependenciesForElement(uniformPath, oldDependencies, allUpdatedDependencyInfos, locationAdjuster);
		updateLineCoverageForElement(partition, uniformPath, oldLineCoverage, allUpdatedLineCoverageInfos,
				locationAdjuster);
		updateProbeCoverageForElement(partition, uniformPath, oldProbeCoverage, newElementInfo,
				allUpdatedProbeCoverageInfos,
				locationAdjuster);
	}

	private static void updateDependenciesForElement(String uniformPath,
													 ExternalDependencyInfo oldDependencies,
													 PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos,
													 LocationAdjuster locationAdjuster) {
		// A file with no stored dependency info adds no pair.
		if (oldDependencies != null) {
			adjustDependencyInfo(oldDependencies, locationAdjuster);
			allUpdatedDependencyInfos.add(uniformPath, oldDependencies);
		}
	}

	private static void adjustDependencyInfo(ExternalDependencyInfo oldDependencies,
											 LocationAdjuster locationAdjuster) {
		// Each dependency's locations are replaced one for one by their adjusted forms, in the
		// same order.
		for (ExternalDependencyInfo.Dependency dependency : oldDependencies.getDependencies()) {
			// create a copy of locations to prevent ConcurrentModificationException
			List<TextRegionLocation> locations = new ArrayList<>(dependency.getLocations());

			// Clearing and refilling keeps the same list object, so whoever holds the dependency
			// sees the adjusted locations.
			dependency.getLocations().clear();
			for (TextRegionLocation location : locations) {
				dependency.getLocations().add(locationAdjuster.adjustLocation(location));
			}
		}
	}

	private void updateLineCoverageForElement(String partition, String uniformPath,
											  LineCoverageInfo oldLineCoverage,
											  PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos,
											  LocationAdjuster locationAdjuster) {
		// Coverage stamped with this commit's timestamp is passed through unadjusted. Older
		// coverage is adjusted below, and null coverage adds no pair.
		if (oldLineCoverage != null && oldLineCoverage.getTimestamp() == commit.getTimestamp()) {
			allUpdatedLineCoverageInfos.add(uniformPath, oldLineCoverage);
		} else if (oldLineCoverage != null) {
			StringBuilder jobInfo = new StringBuilder("Updating line coverage in partition '" + partition + "'");
			// A timestamp of -1 leaves out the time part. For example, the message can read
			// "Updating line coverage in partition 'p' for a/b.cpp".
			if (oldLineCoverage.getTimestamp() != -1) {
				jobInfo.append(" with timestamp " + oldLineCoverage.getTimestamp() + " (" +
						new Date(oldLineCoverage.getTimestamp()) + ")");
			}
			jobInfo.append(" for " + uniformPath);
			LOGGER.info(jobInfo.toString());
			// The same text that is logged is passed as the label of the adjustment.
			allUpdatedLineCoverageInfos.add(uniformPath,
					TestCoverageUtils.adjustCoverageInfo(oldLineCoverage, locationAdjuster, jobInfo.toString()));
		}
	}

	private void updateProbeCoverageForElement(
			String partition, String uniformPath, ProbeCoverageInfo oldProbeCoverage,
			TokenElementInfo newElementInfo,
			PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos,
			LocationAdjuster locationAdjuster) {
		// Only C++ files get probe coverage, so for other languages any stored probe coverage adds
		// no pair.
		if (newElementInfo.getLanguage() != ELanguage.CPP) {
			return;
		}

		// The flag set in process skips probe coverage when the public metric schema has no MC/DC
		// entry.
		if (!shouldUpdateProbeCoverage) {
			return;
		}

		// Existing probe coverage is adjusted and that same object is stored. When there is none,
		// coverable probe info is computed from the new content instead.
		if (oldProbeCoverage != null) {
			String jobInfo = "Updating probe coverage in partition " + partition + " for " + uniformPath;
			LOGGER.info(jobInfo);
			TestCoverageUtils.adjustProbeBasedCoverage(oldProbeCoverage, locationAdjuster, jobInfo);
			allUpdatedProbeCoverageInfos.add(uniformPath, oldProbeCoverage);
		} else {
			ProbeCoverageInfo coverableProbeCoverage = createCoverableProbeCoverageInfo(newElementInfo);
			if (coverableProbeCoverage != null) {
				allUpdatedProbeCoverageInfos.add(uniformPath, coverableProbeCoverage);
			}
		}
	}

	/**
	 * Returns null after logging when analysis throws SolmeRioException, and the caller then adds
	 * no pair for the file.
	 */
	private static ProbeCoverageInfo createCoverableProbeCoverageInfo(TokenElementInfo newElementInfo) {
		McDcCoverableAnalyzer analyzer = new McDcCoverableAnalyzer();
		try {
			return analyzer.analyze(newElementInfo);
		} catch (SolmeRioException e) {
			LOGGER.error("Error computing coverable information for " + newElementInfo, e);
			return null;
		}
	}

	/**
	 * Persists the results and removes old results for the deleted files.
	 */
	private void persistResults(String resultsPartition,
								PairList<String, ArrayList<IndexFinding>> allUpdatedFindings,
								PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos,
								PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos,
								PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos) throws StorageException {
		// The derivation is the same as in updateExternalAnalysisResults, so writes land in the
		// partition the findings were read from.
		String findingsPartition = ExternalAnalysisResultsPersister.makeExternalFindingsPartition(resultsPartition);
		// An empty accumulator skips its index, which leaves the stored entries there unchanged.
		if (!allUpdatedFindings.isEmpty()) {
			findingsIndex.setFindings(findingsPartition, allUpdatedFindings, findingsSchema);
		}
		if (!allUpdatedLineCoverageInfos.isEmpty()) {
			lineCoverageIndex.setCoverageInfos(resultsPartition, allUpdatedLineCoverageInfos);
		}
		if (!allUpdatedProbeCoverageInfos.isEmpty()) {
			probeCoverageIndex.setCoverageInfos(resultsPartition, allUpdatedProbeCoverageInfos);
		}
		if (!allUpdatedDependencyInfos.isEmpty()) {
			dependencyIndex.setDependencyInfos(resultsPartition, allUpdatedDependencyInfos);
		}

		// Deletions go to all four indexes after the writes. Since persistResults runs once per
		// partition, each partition removes the deleted paths.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			List<String> deletedKeysAsStrings = contentDelta.getDeletedKeysAsStrings();
			findingsIndex.removeFindings(findingsPartition, deletedKeysAsStrings);
			lineCoverageIndex.removeCoverageInfos(resultsPartition, deletedKeysAsStrings);
			probeCoverageIndex.removeCoverageInfos(resultsPartition, deletedKeysAsStrings);
			dependencyIndex.removeDependencyInfos(resultsPartition, deletedKeysAsStrings);
		}
	}

}
