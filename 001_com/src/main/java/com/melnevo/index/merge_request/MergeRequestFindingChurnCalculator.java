package com.melnevo.index.merge_request;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Calculates the finding churn of a merge request. Findings in changed code are calculated considering all changes
 * since the branch point.
 */
public class MergeRequestFindingChurnCalculator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final CommitDescriptor source;

	private final CommitDescriptor target;

	private final BasicFindingsFilterSettings filterSettings;

	private final FindingsCalculationInfo calculationInfo;

	private final MergeBaseInfo mergeBaseInfo;

	private MergeRequestFindingChurnCalculator(CommitDescriptor source, CommitDescriptor target,
												  BasicFindingsFilterSettings filterSettings,
												  FindingsCalculationInfo calculationContext,
												  MergeBaseInfo mergeBaseInfo) {
		this.source = source;
		this.target = target;
		this.filterSettings = filterSettings;
		this.calculationInfo = calculationContext;
		this.mergeBaseInfo = mergeBaseInfo;
	}

	/**
	 * Determines the finding churn (introduced and addressed findings, findings in changed code) when merging source
	 * into the target commit.
	 */
	public static FindingDelta getFindingDeltaForMerge(CommitDescriptor source, CommitDescriptor target,
														  BasicFindingsFilterSettings filterSettings,
														  FindingsCalculationInfo calculationContext,
														  MergeBaseInfo mergeBaseInfo) throws StorageException {

		return new MergeRequestFindingChurnCalculator(source, target, filterSettings, calculationContext, mergeBaseInfo)
				.calculate();
	}

	/**
	 * Calculates the raw deltas for the source and target using the branch point (or else the merge base) as start and
	 * returns the following:
	 *
	 * <ul>
	 *     <li>introducedFindings: Added findings in the source branch minus findings that have been added or removed in the
	 *     target branch
	 *     <li>findingsInChangedCode: Findings in code changed in the source branch since the branch point that are also
	 *     present in the target branch, considering only non-merge commits
	 *     <li>removedFindings: Removed findings in the source branch minus findings that have been removed in the target
	 *     branch
	 * </ul>
	 *
	 * @return A new FindingDelta that contains the previously calculated findings
	 */
	private FindingDelta calculate() throws StorageException {
		// Counting from the branch point, when one is known, keeps earlier target-only history out
		// of both deltas.
		CommitDescriptor startRevision = mergeBaseInfo.getBranchPoint().orElse(mergeBaseInfo.getMergeBase());
		// Both deltas are unfiltered so that ids removed or added on the target side are caught
		// before the filter settings apply at the end.
		FindingDelta sourceDelta = FindingDeltaCalculator.computeUnfilteredDelta("", startRevision, source,
				calculationInfo, false);
		FindingDelta targetDelta = FindingDeltaCalculator.computeUnfilteredDelta("", startRevision, target,
				calculationInfo, false);

		// Findings present at the target commit; used to limit findings in changed code to those
		// that still exist there.
		Set<String> findingsIdsInTarget = toFindingIds(FindingsServiceUtils
				.getFindingsAtCommit("", HistoryAccessOption.readTimestamp(target.getBranchName(), target.getTimestamp()), calculationInfo)
				.values());
		Set<String> targetRemovedFindingIds = toFindingIds(targetDelta.getRemovedFindings());

		// A finding also added or removed in the target is not counted as introduced by the
		// source.
		List<TrackedFinding> introducedFindings = calculateAddedFindings(sourceDelta.getAddedFindings(),
				toFindingIds(targetDelta.getAddedFindings()),
				targetRemovedFindingIds);

		List<TrackedFinding> removedFindings = calculateRemovedFindings(sourceDelta.getRemovedFindings(),
				targetRemovedFindingIds);

		List<TrackedFinding> findingsInChangedCode = calculateFindingsInChangedCode(findingsIdsInTarget);

		// Blacklist checks run on both source and target, so a finding flagged on either branch is
		// dropped. Both lists are changed in place.
		removeBlacklistedFindings(introducedFindings, findingsInChangedCode);

		List<FindingsSummaryCategoryInfo> addedFindingsSummary = FindingsSummaryCalculator
				.createFindingsSummary(introducedFindings, false, calculationInfo);

		FindingDelta sourceDeltaToTarget = FindingDelta.create(introducedFindings,
				findingsInChangedCode, removedFindings, addedFindingsSummary);

		// Filter settings are applied only to the final merged delta.
		return FindingDeltaCalculator.applyFilter(sourceDeltaToTarget, filterSettings, calculationInfo);
	}

	private static Set<String> toFindingIds(Collection<TrackedFinding> findings) {
		return new HashSet<>(CollectionUtils.map(findings, TrackedFinding::getId));
	}

	private void removeBlacklistedFindings(List<TrackedFinding> findingsAddedInSource, List<TrackedFinding> findingsInChangedCode) {
		Set<String> allFindingIds = new HashSet<>(CollectionUtils.map(findingsAddedInSource, TrackedFinding::getId));
		allFindingIds.addAll(CollectionUtils.map(findingsInChangedCode, TrackedFinding::getId));
		List<String> allFindingIdsList = new ArrayList<>(allFindingIds);
		Set<String> blacklistedAddedFindings = new HashSet<>(getBlacklistedFindingIds(source, allFindingIdsList));
		blacklistedAddedFindings.addAll(getBlacklistedFindingIds(target, allFindingIdsList));
		findingsAddedInSource.removeIf(e -> blacklistedAddedFindings.contains(e.getId()));
		findingsInChangedCode.removeIf(e -> blacklistedAddedFindings.contains(e.getId()));
	}

	/**
	 * A storage failure is logged and treated as having no blacklisted findings, so the
	 * calculation still goes on.
	 */
	private List<String> getBlacklistedFindingIds(CommitDescriptor commit, List<String> findingIds) {
		try {
			FindingBlacklistIndex blacklistIndex = calculationInfo.getProjectStorageSystem()
					.openProjectIndex(FindingBlacklistIndex.class,
							HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			List<FindingBlacklistInfo> blacklistAddedFindings = blacklistIndex.getValues(findingIds);
			return CollectionUtils.map(CollectionUtils.filterNullEntries(blacklistAddedFindings),
					FindingBlacklistInfo::getFindingId);
		} catch (StorageException e) {
			LOGGER.error("Error retrieving blacklisted findings in merge request for commit " + commit, e);
			return CollectionUtils.emptyList();
		}
	}

	/**
	 * Adjust added findings
	 *
	 * <p>Finding must:
	 * <ul>
	 * <li>have been introduced in source branch</li>
	 * <li>must not have been added in target branch</li>
	 * <li>must not have been removed in target branch</li>
	 * </ul>
	 */
	private static List<TrackedFinding> calculateAddedFindings(Collection<TrackedFinding> findingsAddedInSource,
																  Set<String> findingIdsAddedInTarget,
																  Set<String> findingIdsRemovedInTarget) {

		return CollectionUtils.filter(findingsAddedInSource,
				finding -> !findingIdsAddedInTarget.contains(finding.getId())
						&& !findingIdsRemovedInTarget.contains(finding.getId()));
	}

	/**
	 * Adjust removed findings
	 *
	 * <p>To be indicated as removed the finding must have been
	 * <ul>
	 * <li>removed in the source branch</li>
	 * <li>must not be removed in the target branch</li>
	 * </ul>
	 */
	private static List<TrackedFinding> calculateRemovedFindings(Collection<TrackedFinding> findingsRemovedInSource,
																	Set<String> findingIdsRemovedInTarget) {

		return CollectionUtils.filter(findingsRemovedInSource,
				finding -> !findingIdsRemovedInTarget.contains(finding.getId()));
	}

	/**
	 * Returns a list of findings in changed code. Returns an empty list if there is no branch point. Considered are
	 * all findings that:
	 * <ul>
	 * <li> are in target branch
	 * <li> are in code changed in the source branch since the branch point
	 * </ul>
	 * These are further reduced to findings changed in non-merge commits.
	 *
	 * @param findingIdsInTarget a set of finding IDs calculated for all findings in target branch
	 */
	private List<TrackedFinding> calculateFindingsInChangedCode(Set<String> findingIdsInTarget) throws StorageException {
		// Without a branch point there is no start for source changes, so no findings in changed
		// code are reported.
		if (!mergeBaseInfo.getBranchPoint().isPresent()) {
			return Collections.emptyList();
		}

		CommitDescriptor branchPoint = mergeBaseInfo.getBranchPoint().get();
		FindingDelta delta = FindingDeltaCalculator.computeDeltaAndApplyFindingsFilterSettings("", branchPoint, source,
				filterSettings, false, calculationInfo);

		List<TrackedFinding> potentialFindings = CollectionUtils.filter(delta.getFindingsInChangedCode(),
				finding -> findingIdsInTarget.contains(finding.getId()));

		return ignoreMergesForFindingsInChangedCode(potentialFindings);
	}

	/**
	 * Returns all findings in changed code that are not in merge commits.
	 * If we include findings in merge commits, we get added findings through merges in the list of findings in changed code
	 */
	private List<TrackedFinding> ignoreMergesForFindingsInChangedCode(List<TrackedFinding> findingsInChangedCode) throws StorageException {
		List<TrackedFinding> findingsInChangedCodeWithoutMerges = new ArrayList<>();
		Set<String> addedFindingIds = new HashSet<>();

		// Every non-merge ancestor adds the findings whose code changed in that commit. A finding
		// touched by several commits is added only once.
		for (ParentedCommitDescriptor commitDescriptor : mergeBaseInfo.getAncestorsOfSource()) {
			if (commitDescriptor.isMergeCommit()) {
				continue;
			}

			CodeChangeIndex codeChangeIndex = calculationInfo.getProjectStorageSystem()
					.openProjectIndex(CodeChangeIndex.class,
							HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(),
									commitDescriptor.getTimestamp()));

			List<TrackedFinding> reducedPotentialFindings = codeChangeIndex.reduceToFindingsInChangedCode(findingsInChangedCode,
					commitDescriptor.getTimestamp());

			for (TrackedFinding finding : reducedPotentialFindings) {
				if (addedFindingIds.add(finding.getId())) {
					findingsInChangedCodeWithoutMerges.add(finding);
				}
			}
		}

		return findingsInChangedCodeWithoutMerges;
	}
}
