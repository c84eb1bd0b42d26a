/*
 * Reads tracked findings for a path from project storage as (file, findings) pairs. Architecture
 * artifact paths are expanded to their mapped leaf paths, and any other path is used as a prefix
 * query on the findings index. getFindingsAtCommit flattens those pairs into a map keyed by
 * finding id. The remaining helpers merge finding churn over the commits linked to an issue and
 * build a link to a finding from the configured base URL. Every index is opened with the caller's
 * HistoryAccessOption, so all reads see the same point in history.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class bundles common functionality for retrieving findings.
 */
public class FindingsServiceUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns all findings for the given uniformPath, mapped by their finding id.
	 */
	public static Map<String, TrackedFinding> getFindingsAtCommit(String uniformPath,
			HistoryAccessOption historyAccessOption, FindingsCalculationInfo calculationInfo) throws StorageException {
		// Both branches of the path dispatch end in createFindingsResult, so no list read here is
		// null.
		PairList<String, List<TrackedFinding>> findings = FindingsServiceUtils.getFindingsArchitectureAware(
				calculationInfo.getProjectStorageSystem(), historyAccessOption, uniformPath);
		Map<String, TrackedFinding> result = new HashMap<>();
		// Pairs are visited in path order, so if two findings share an id, the one met later
		// replaces the earlier entry.
		for (List<TrackedFinding> findingList : findings.extractSecondList()) {
			for (TrackedFinding finding : findingList) {
				result.put(finding.getId(), finding);
			}
		}
		return result;
	}

	private static PairList<String, List<TrackedFinding>> getFindingsForArchitecture(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, String uniformPath)
			throws StorageException {
		MetricsToArchitectureMetricsMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		// The same list is passed to getValues and then to zip, which pairs files with results by
		// position, so both sides stay aligned.
		List<String> files = new ArrayList<>(ArchitectureMetricsUtils.getLeafPaths(mappingIndex, uniformPath));

		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption);
		return FindingsServiceUtils.createFindingsResult(files, findingsIndex.getValues(files));
	}

	private static PairList<String, List<TrackedFinding>> createFindingsResult(List<String> files,
			List<ArrayList<TrackedFinding>> findingsForFiles) {
		PairList<String, List<TrackedFinding>> findings = new PairList<>();
		PairList.zip(files, findingsForFiles).forEach((file, findingsList) -> {
			// A null index entry is logged and replaced by an empty list, so callers can iterate
			// every pair without null checks.
			if (findingsList == null) {
				LOGGER.warn("Encountered null entry in TrackedFindingsIndex for path: " + file
						+ ". Did the FindingsTracker crash previously? Using empty list.");

				findings.add(file, CollectionUtils.emptyList());
				return;
			}
			findings.add(file, findingsList);
		});
		return findings;
	}

	/**
	 * Retrieves all findings for the given path. The findings are returned as a
	 * PairList of (uniformPath, findings).
	 */
	public static PairList<String, List<TrackedFinding>> getFindingsArchitectureAware(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, String uniformPath)
			throws StorageException {

		// Architecture artifact paths skip the container check and prefix query below and are
		// looked up through the metrics mapping index instead.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return FindingsServiceUtils.getFindingsForArchitecture(projectStorageSystem, historyAccessOption,
					uniformPath);
		}

		// Make sure container paths end with a '/' so getEntriesStartingWith only finds
		// its children (e.g. 'dir/' should not match files 'dir.test' or 'dir.cs')
		if (!StringUtils.isEmpty(uniformPath)) {
			ContainerIndex containerIndex = projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir",
					historyAccessOption);
			// Only containers get the trailing slash, so a file path stays exact and still matches
			// its own entry.
			if (containerIndex.getResourceType(uniformPath) == EResourceType.CONTAINER) {
				uniformPath = StringUtils.ensureEndsWith(uniformPath, "/");
			}
		}

		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption);
		PairList<String, ArrayList<TrackedFinding>> entriesStartingWith = findingsIndex
				.getEntriesStartingWith(uniformPath);

		// Splitting the pair list and zipping it again lets this branch share the null handling
		// with the architecture branch.
		return FindingsServiceUtils.createFindingsResult(entriesStartingWith.extractFirstList(),
				entriesStartingWith.extractSecondList());
	}

	/** Retrieves all findings churn info for the given issue. */
	public static Optional<FindingChurnList> getFindingChurnForIssue(String issueId,
			FindingChurnListIndex findingChurnListIndex, RepositoryCommitIssueMappingIndex mappingIndex)
			throws StorageException {

		List<CommitDescriptor> issueCommits = mappingIndex.getCommitsForIssue(issueId);
		// With no commits for the issue, the churn index is never read and an empty Optional is
		// returned.
		if (issueCommits == null || issueCommits.isEmpty()) {
			return Optional.empty();
		}

		// One churn list is read per commit, and aggregate merges them into the single result for
		// the issue.
		List<FindingChurnList> findingChurnLists = findingChurnListIndex
				.getEntries(new ArrayList<>(issueCommits));
		return FindingChurnList.aggregate(findingChurnLists);
	}

	/**
	 * Build a URL to the finding.
	 *
	 * @param projectName the technical project name or the alias of the
	 *                    project.
	 */
	public static String buildFindingURL(TrackedFinding finding, String projectName,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		String baseUrl = BaseUrlOption.getBaseUrl(globalStorageSystem);
		// With no base URL configured the method returns null, so callers must handle a missing
		// link.
		if (baseUrl != null) {
			String projectAlias = ProjectUtils.resolveProjectAlias(projectName, globalStorageSystem);
			// The base URL is concatenated with no separator, so it must already end with one. The
			// project name is resolved to its alias first, so a technical name and its alias yield
			// the same link.
			return baseUrl + "findings.html#details/" + projectAlias + "/?id=" + finding.getId();
		}
		return null;
	}

}
