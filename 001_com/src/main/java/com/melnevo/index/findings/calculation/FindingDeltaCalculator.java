package com.melnevo.index.findings.calculation;

import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for computing/filtering the delta between two findings stacks
 */
public class FindingDeltaCalculator {

	/**
	 * Determines the delta between the findings at two specific commits. The delta
	 * contains the added findings (findings in new code, findings in modified code,
	 * removed findings)
	 *
	 * If numericDeltaOnly is true, no findings summary is computed and the death
	 * commits are not updated.
	 *
	 * The findings are neither filtered nor pruned.
	 */
	public static FindingDelta computeUnfilteredDelta(String uniformPath, CommitDescriptor start, CommitDescriptor end,
			FindingsCalculationInfo calculationInfo, boolean numericDeltaOnly) throws StorageException {
		// Findings at the start commit; once the keys shared with the end commit are removed
		// below, what remains are the findings that no longer exist at the end.
		Map<String, TrackedFinding> deletedFindings = getFindings(uniformPath, start, calculationInfo);
		// Findings at the end commit; once the shared keys are removed below, what remains are the
		// newly added findings.
		Map<String, TrackedFinding> addedFindings = getFindings(uniformPath, end, calculationInfo);

		// Keys are finding ids, so a finding present at both commits lands here. Example: start
		// {a, b}, end {b, c} gives common {b}, deleted {a}, added {c}.
		Set<String> commonFindings = CollectionUtils.intersectionSet(deletedFindings.keySet(), addedFindings.keySet());

		// Must run before the shared keys are removed from addedFindings, because it looks up the
		// common keys in that map. The end-commit versions of the common findings are used.
		List<TrackedFinding> changedCodeFindings = getFindingsInChangedCode(start, end, addedFindings, commonFindings,
				calculationInfo);

		// Removing through the keySet view removes the entries from the maps themselves.
		deletedFindings.keySet().removeAll(commonFindings);
		addedFindings.keySet().removeAll(commonFindings);
		// The combined list feeds only the findings summary.
		List<TrackedFinding> allFindings = new ArrayList<>();
		allFindings.addAll(deletedFindings.values());
		allFindings.addAll(changedCodeFindings);
		allFindings.addAll(addedFindings.values());

		List<FindingsSummaryCategoryInfo> findingSummary = null;
		// Skipped for numeric-only deltas, so no summary is built and no death commits are
		// written.
		if (!numericDeltaOnly) {
			findingSummary = FindingsSummaryCalculator.createFindingsSummary(allFindings, false, calculationInfo);
			// Head findings are read at the branch head, not at the end timestamp. Only added and
			// changed-code findings that are absent at head get a death commit; removed findings
			// are never passed.
			updateDeathCommits(end, addedFindings.values(), changedCodeFindings,
					FindingsServiceUtils.getFindingsAtCommit(uniformPath,
							HistoryAccessOption.readHead(end.getBranchName()), calculationInfo).keySet(),
					calculationInfo);
		}

		// The summary is null when numericDeltaOnly is set.
		return FindingDelta.create(addedFindings.values(), changedCodeFindings, deletedFindings.values(),
				findingSummary);
	}

	/**
	 * Determines the delta between the findings at two specific commits. The delta
	 * contains the added findings (findings in new code, findings in modified code,
	 * removed findings)
	 *
	 * Filters the result by the specified filter settings.
	 *
	 * If numericDeltaOnly is true, the result will not contain any findings.
	 */
	public static FindingDelta computeDeltaAndApplyFindingsFilterSettings(String uniformPath, CommitDescriptor start,
			CommitDescriptor end, BasicFindingsFilterSettings filterSettings, boolean numericDeltaOnly,
			FindingsCalculationInfo calculationInfo)
			throws StorageException {
		// Summary and death-commit updates are skipped here when only counts are wanted.
		FindingDelta findingDelta = computeUnfilteredDelta(uniformPath, start, end, calculationInfo, numericDeltaOnly);
		FindingDelta filteredFindingDelta = applyFilter(findingDelta, filterSettings, calculationInfo);
		// Counts are taken after filtering, so they reflect the filter settings.
		if (numericDeltaOnly) {
			return getNumericDeltaOnly(filteredFindingDelta);
		}
		return filteredFindingDelta;
	}

	/** Removes all findings from the given delta. */
	public static FindingDelta getNumericDeltaOnly(FindingDelta filteredFindingDelta) {
		// Only the three list sizes survive; the summary is dropped.
		return FindingDelta.createNumericOnly(filteredFindingDelta.getAddedFindings().size(),
				filteredFindingDelta.getFindingsInChangedCode().size(),
				filteredFindingDelta.getRemovedFindings().size());
	}

	/**
	 * Applies the given {@link BasicFindingsFilterSettings}, e.g. which contain
	 * information about the findings that should be filtered/included in the
	 * findings returned
	 */
	public static FindingDelta applyFilter(FindingDelta findingDelta, BasicFindingsFilterSettings filterSettings,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = calculationInfo.getProjectStorageSystem();
		// All three lists are filtered independently with the same settings.
		List<TrackedFinding> filteredAddedFindings = filterFindings(findingDelta.getAddedFindings(), filterSettings,
				projectStorageSystem);
		List<TrackedFinding> filteredChangedCodeFindings = filterFindings(findingDelta.getFindingsInChangedCode(),
				filterSettings,
				projectStorageSystem);
		List<TrackedFinding> filteredDeletedFindings = filterFindings(findingDelta.getRemovedFindings(), filterSettings,
				projectStorageSystem);

		// The summary is passed through unchanged, so it still describes the unfiltered findings.
		return FindingDelta.create(filteredAddedFindings, filteredChangedCodeFindings, filteredDeletedFindings,
				findingDelta.getFindingSummary());
	}

	/**
	 * Update death commit index for those of the given tracked findings that no
	 * longer exist at the head of the branch of the given end commit.
	 */
	private static void updateDeathCommits(CommitDescriptor end, Collection<TrackedFinding> filteredAddedFindings,
			Collection<TrackedFinding> filteredChangedCodeFindings, Set<String> headFindings,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(end.getBranchName());
		// Candidates are the union of added and changed-code findings.
		List<TrackedFinding> findingsToUpdate = CollectionUtils.unionList(filteredAddedFindings,
				filteredChangedCodeFindings);
		// Keep only findings whose id no longer appears at the branch head.
		findingsToUpdate = CollectionUtils
				.filter(findingsToUpdate, finding -> !headFindings.contains(finding.getId()));
		calculationInfo.getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead)
				.updateDeathCommits(findingsToUpdate);
	}

	/** Applies the given {@link BasicFindingsFilterSettings} */
	private static List<TrackedFinding> filterFindings(Collection<TrackedFinding> findings,
			BasicFindingsFilterSettings filterSettings, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// Filters run in this order: category and groups, assessment, regex, then tasks. The regex
		// and task steps can return their input list unchanged.
		List<TrackedFinding> result = FindingFilterUtils.filterByCategoryAndGroups(findings, filterSettings);
		result = FindingFilterUtils.filterByAssessment(result, filterSettings);
		result = FindingFilterUtils.filterByRegex(result, filterSettings);
		// The task index is opened with a null history option.
		result = FindingFilterUtils.filterTaskRelatedFindings(result,
				projectStorageSystem.openProjectIndex(TaskIndex.class, null),
				filterSettings);
		return result;
	}

	/** Retrieves the findings in the changed code between commits */
	private static List<TrackedFinding> getFindingsInChangedCode(CommitDescriptor start, CommitDescriptor end,
			Map<String, TrackedFinding> findings, Set<String> findingsKeys, FindingsCalculationInfo calculationInfo)
			throws StorageException {
		List<TrackedFinding> findingsInChangedCode = new ArrayList<>();
		// Every key comes from the intersection with this map, so get never misses here.
		for (String key : findingsKeys) {
			findingsInChangedCode.add(findings.get(key));
		}
		// The code change index is read at the end commit's branch and timestamp, and the start
		// timestamp is passed along.
		CodeChangeIndex codeChangeIndex = calculationInfo.getProjectStorageSystem()
				.openProjectIndex(CodeChangeIndex.class,
						HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));
		return codeChangeIndex.reduceToFindingsInChangedCode(findingsInChangedCode, start.getTimestamp());
	}

	/**
	 * Retrieves the tracked findings at the given commit as a map from finding keys
	 * to tracked findings
	 */
	private static Map<String, TrackedFinding> getFindings(String uniformPath, CommitDescriptor commit,
			FindingsCalculationInfo calculationInfo)
			throws StorageException {
		return FindingsServiceUtils.getFindingsAtCommit(uniformPath,
				getTrackedFindingsHistoryAccessOption(commit), calculationInfo);
	}

	/** Generates a usable {@link HistoryAccessOption} to access the given commit. */
	private static HistoryAccessOption getTrackedFindingsHistoryAccessOption(CommitDescriptor commit) {
		// Reads the state on the commit's branch as of its timestamp.
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}
}
