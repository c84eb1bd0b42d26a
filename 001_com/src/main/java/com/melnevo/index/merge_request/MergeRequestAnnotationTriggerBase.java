package com.melnevo.index.merge_request;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.comments.IFindingClusterStrategy;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.tracking.FindingChurnList;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for triggers that vote on and annotate merge requests. For each service a different way to annotate a
 * merge request etc. has to be implemented, while the basic logic for determining the findings of a merge request is
 * the same for all of them.
 * 
 * The <code>MergeRequestAnnotationTriggerBase</code> encapsulates this common logic. Sub classes just need to
 * implement the details how to annotate a merge request and so on.
 *
 */
public abstract class MergeRequestAnnotationTriggerBase extends CommitVotingTriggerBase<MergeRequestAnnotationInput> {

	/**
	 * Prefixes that mark a comment as written by this trigger; isMelnevoComment relies on
	 * comments starting with exactly one of these strings, so changing them stops older comments
	 * from being recognized.
	 */
	protected static final String YELLOW_FINDING_EMOJI = ":warning: ";
	protected static final String RED_FINDING_EMOJI = ":no_entry: ";

	/**
	 * Used to look up the merge request belonging to a revision.
	 */
	private MergeRequestIndex mergeRequestIndex;

	/**
	 * Resolves the latest analyzed commit of a branch and is also passed to the merge base
	 * resolver.
	 */
	private CommitDescriptorIndex commitDescriptorIndex;

	private MergeRequestDeltaIndex mergeRequestDeltaIndex;

	/**
	 * Must run before any voting step, since the three indexes below are used by relevance checks,
	 * input calculation and persistence.
	 */
	@Override
	protected void openIndexes(CommitDescriptor commit) throws StorageException {
		super.openIndexes(commit);
		mergeRequestIndex = openIndexInProject(MergeRequestIndex.class);
		mergeRequestDeltaIndex = openIndexInProject(MergeRequestDeltaIndex.class);
		commitDescriptorIndex = openIndexInProject(CommitDescriptorIndex.class);
	}

	/**
	 * Only revisions that map to a known merge request are voted on; all other log entries are
	 * skipped.
	 */
	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		return mergeRequestIndex.getMergeRequest(repositoryLogEntry.getRevision()).isPresent();
	}

	/**
	 * Both commits are the latest analyzed ones of their branches, not the revision that triggered
	 * the run, so the vote reflects the current branch heads.
	 */
	@Override
	protected MergeRequestAnnotationInput calculateVotingInput(SchedulingParameters schedulingParams)
			throws StorageException {
		MergeRequest mergeRequest = mergeRequestIndex.getMergeRequest(schedulingParams.latestLogForConnector.getRevision())
				.orElseThrow(() -> new StorageException(
						"No merge request found for revision: " + schedulingParams.latestLogForConnector.getRevision()));

		Optional<CommitDescriptor> targetCommit = commitDescriptorIndex
				.getLatestCommitForBranch(mergeRequest.targetBranch)
				.map(CommitDescriptor::new);

		// The source branch is taken from the triggering commit, while the target branch comes
		// from the stored merge request.
		String sourceBranch = schedulingParams.latestCommitForConnector.getBranchName();
		Optional<CommitDescriptor> sourceCommit = commitDescriptorIndex
				.getLatestCommitForBranch(sourceBranch)
				.map(CommitDescriptor::new);

		// Fails with a StorageException when either branch has no analyzed commit, so no vote is
		// cast on partial data.
		return calculateVotingInput(
				schedulingParams,
				mergeRequest,
				sourceCommit.orElseThrow(exceptionForMissingCommit(sourceBranch, "source")),
				targetCommit.orElseThrow(exceptionForMissingCommit(mergeRequest.targetBranch, "target")));
	}

	/**
	 * Builds the voting input from the full finding delta and from a copy with flagged findings
	 * removed from all three lists.
	 */
	private MergeRequestAnnotationInput calculateVotingInput(SchedulingParameters schedulingParams,
			MergeRequest mergeRequest, CommitDescriptor sourceCommit, CommitDescriptor targetCommit)
			throws StorageException {

		MergeBaseInfo mergeBaseInfo = determineMergeBase(sourceCommit, targetCommit);
		FindingDelta findingDelta = determineFindingDelta(mergeBaseInfo, sourceCommit, targetCommit);

		// Flags are read at the head of the source branch, so a finding flagged only on the target
		// still counts here.
		FindingDelta unflaggedFindingDelta = FindingDelta.createWithoutSummary(
				removeFlaggedFindings(findingDelta.getAddedFindings(), sourceCommit.getBranchName()),
				removeFlaggedFindings(findingDelta.getFindingsInChangedCode(), sourceCommit.getBranchName()),
				removeFlaggedFindings(findingDelta.getRemovedFindings(), sourceCommit.getBranchName()));

		return new MergeRequestAnnotationInput(findingDelta, unflaggedFindingDelta,
				isIgnoreYellowFindingsForVotesEnabled(schedulingParams.connector), sourceCommit, targetCommit, mergeBaseInfo, mergeRequest);
	}

	/**
	 * Stores the unfiltered delta, flagged findings included, keyed by merge request, replacing
	 * any earlier delta for it.
	 */
	@Override
	protected void persistVotingInput(SchedulingParameters schedulingParams, MergeRequestAnnotationInput votingInput) throws StorageException {
		FindingChurnList findingChurnList = new FindingChurnList(votingInput.sourceCommit);
		findingChurnList.addAddedFindings(votingInput.findings.getAddedFindings());
		findingChurnList.addRemovedFindings(votingInput.findings.getRemovedFindings());
		findingChurnList.addFindingsInChangedCode(votingInput.findings.getFindingsInChangedCode());
		
		mergeRequestDeltaIndex.updateDelta(votingInput.mergeRequest.identifier, votingInput.mergeBase, findingChurnList);
	}

	/**
	 * The vote is cast before comments are added; a service failure in either step is rethrown as
	 * a VotingException.
	 */
	@Override
	protected void performVoting(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws StorageException, VotingException {
		try {
			addVoteToMergeRequest(schedulingParams, input);
			annotateMergeRequestWithComments(schedulingParams, input);
		} catch (ServiceCallException e) {
			throw new VotingException.Error("Could not annotate merge request", e);
		}
	}

	/**
	 * missingBranchName is the role label ("source" or "target") and branchName the actual branch,
	 * e.g. "Didn't vote because target branch main is not analyzed."
	 */
	private static Supplier<StorageException> exceptionForMissingCommit(String branchName, String missingBranchName) {
		return () -> new StorageException("Didn't vote because " + missingBranchName + " branch " + branchName
				+ " is not analyzed.");
	}

	/**
	 * Fails when no common ancestor exists within the analyzed history.
	 */
	private MergeBaseInfo determineMergeBase(CommitDescriptor sourceCommit, CommitDescriptor targetCommit)
			throws StorageException {
		Optional<MergeBaseInfo> resolvedMergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit,
				targetCommit, commitDescriptorIndex);
		return resolvedMergeParentInfo.orElseThrow(
				() -> new StorageException("Could not find a common ancestor commit for "
						+ sourceCommit + " and " + targetCommit + ". Maybe the analyzed history is too short?"));
	}

	private FindingDelta determineFindingDelta(MergeBaseInfo mergeBaseInfo, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException {
		SchemaAwareStorageSystem projectStore = indexLayer.openProjectStorageSystem(jobDescriptor.getProjectName());
		FindingsCalculationInfo calculationContext = new FindingsCalculationInfo(getProjectId(), projectStore, indexLayer);
		return MergeRequestFindingChurnCalculator
				.getFindingDeltaForMerge(sourceCommit, targetCommit, new BasicFindingsFilterSettings(),
						calculationContext, mergeBaseInfo);
	}

	/**
	 * Blacklist entries are looked up by finding id; ids with no entry come back as null and are
	 * dropped before the filter. An empty input list gives an empty result.
	 */
	private List<TrackedFinding> removeFlaggedFindings(List<TrackedFinding> findings, String sourceBranch)
			throws StorageException {
		FindingBlacklistIndex findingBlacklist = openIndexInProject(FindingBlacklistIndex.class,
				HistoryAccessOption.readHead(sourceBranch));
		List<FindingBlacklistInfo> blacklist = findingBlacklist
				.getValues(CollectionUtils.map(findings, TrackedFinding::getId));

		Set<String> flaggedFindingIds = new HashSet<>(CollectionUtils.filterAndMap(blacklist,
				Objects::nonNull,
				FindingBlacklistInfo::getFindingId));

		return CollectionUtils.filter(findings, finding -> !flaggedFindingIds.contains(finding.getId()));
	}

	/**
	 * Posting the commit status can be turned off per connector, and subclasses can override
	 * shouldVoteOnMergeRequest to change that.
	 */
	private void addVoteToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException, StorageException {
		if (!shouldVoteOnMergeRequest(schedulingParams.connector)) {
			return;
		}
		createCommitStatus(schedulingParams, input);
	}

	/**
	 * Returns whether this trigger is supposed to vote on merge requests with a commit status.
	 */
	protected boolean shouldVoteOnMergeRequest(ConnectorConfiguration connectorConfiguration) {
		return isVotingEnabled(connectorConfiguration);
	}

	/**
	 * Only added findings chosen for voting become comments; findings in changed code and removed
	 * findings are never commented.
	 */
	protected void annotateMergeRequestWithComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws StorageException, ServiceCallException {
		if (!isDetailedLineCommentsEnabled(schedulingParams.connector)) {
			return;
		}

		ReviewCommentTriggerParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(
				input.sourceCommit);
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(
				isCommentAggregationEnabled(schedulingParams.connector), reviewCommentTriggerParameters);
		List<IReviewComment> reviewComments = ReviewCommentEngine
				.create(reviewCommentTriggerParameters, findingClusterStrategy, input.sourceCommit, schedulingParams.linkProvider)
				.getReviewComments(input.getAddedFindingsForVoting());

		addInlineComments(schedulingParams, input, reviewComments);
	}

	protected abstract void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input, List<IReviewComment> reviewComments)
			throws StorageException, ServiceCallException;

	/**
	 * A connector is matched first by this trigger's connector type name and then by identifier;
	 * if several match, any one of them is returned.
	 */
	@Override
	protected Optional<ConnectorConfiguration> getConnector(String repositoryIdentifier) throws StorageException {
		return metaIndex.getValue(ProjectConfiguration.class).getConnectorsByName(getRepositoryConnector()
				.getReadableName()).stream().filter(connectorConfiguration -> connectorConfiguration.getIdentifier().equals(repositoryIdentifier)).findAny();
	}
	
	/** Connector class assigned to this job */
	protected abstract ERepositoryConnector getRepositoryConnector();

	protected abstract void createCommitStatus(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws StorageException, ServiceCallException;

	public static String getRepositoryName(ConnectorConfiguration connectorConfiguration) {
		return connectorConfiguration.getOptionValue("Repository name");
	}

	/**
	 * Updates the description of a merge request and inserts the given Melnevo badges after removing any previously
	 * inserted Melnevo badges.
	 * 
	 * @param oldDescription
	 *            the description of the merge request or null, if no description exists
	 * @param melnevoBadges
	 *            the Melnevo badges to be added to the merge request
	 * @param startMarkerText
	 *            the marker which is added at the start of the badge
	 * @param endMarkerText
	 *            the marker which is added at the end of the badge
	 * @param putToTop
	 *            whether the badge is put at top of the description or not
	 * @param updateDescription
	 *            a method that should update the description of the merge request
	 */
	protected static void updateDescription(String oldDescription, String melnevoBadges, String startMarkerText,
			String endMarkerText,
			boolean putToTop, CollectionUtils.ConsumerWithException<String, ServiceCallException> updateDescription)
			throws ServiceCallException {
		// A missing description is treated as empty, so badges are still inserted.
		if (oldDescription == null) {
			oldDescription = "";
		}

		// The markers are trimmed for matching so that whitespace added around them in the
		// description, or dropped from it, still matches.
		String trimmedStartMarkerText = startMarkerText.trim();
		String trimmedEndMarkerText = endMarkerText.trim();
		// DOTALL with a greedy ".*" removes everything from the first start marker to the last end
		// marker, along with the whitespace that follows.
		String badgeRemovePattern =
				Pattern.quote(trimmedStartMarkerText) + "" + ".*" + Pattern.quote(trimmedEndMarkerText) + "\\s*";
		Pattern pattern = Pattern.compile(badgeRemovePattern, Pattern.DOTALL);
		String oldDescriptionWithRemovedBadge = pattern.matcher(oldDescription).replaceAll("");

		// Blank lines around the badges keep them as separate Markdown blocks, apart from the
		// markers.
		String melnevoBadgesWithMarkers = startMarkerText + "\n" + "\n" + melnevoBadges + "\n" + "\n" +
				endMarkerText;

		String newDescription = getMergeRequestDescriptionWithBadge(oldDescriptionWithRemovedBadge.trim(),
				melnevoBadgesWithMarkers, putToTop);
		// The description is updated only when the trimmed text differs, which avoids a service
		// call when the badges did not change.
		if (!newDescription.trim().equals(oldDescription.trim())) {
			updateDescription.accept(newDescription);
		}
	}

	/**
	 * Returns the updated merge request body with Melnevo badges which are already wrapped in special start and end
	 * markers and provided badges replace any previously inserted Melnevo code quality badges. The position of the
	 * badges within the merge request is controlled by a boolean parameter.
	 * 
	 * @param description
	 *            the merge request body should not include any previously inserted Melnevo badges
	 * @param melnevoBadgesWithMarkers
	 *            the Melnevo badges which will be included in the returned value are already wrapped in the special
	 *            start and end markers
	 * @param putToTop
	 *            whether the Melnevo badge should be put at the top of the description or at the bottom
	 */
	private static String getMergeRequestDescriptionWithBadge(String description, String melnevoBadgesWithMarkers,
			boolean putToTop) {

		if (putToTop) {
			return melnevoBadgesWithMarkers + "\n" + "\n" + description;
		}
		return description + "\n" + "\n" + melnevoBadgesWithMarkers;
	}
	
	/**
	 * Creates a concatenated list of inline comments.
	 * 
	 * @param melnevoReviewComments
	 *            the list of inline comments
	 */
	public static String createInlineCommentMarkdownContent(List<IReviewComment> melnevoReviewComments) {
		StringBuilder lineCommentText = new StringBuilder();

		// A comment is prefixed with the warning emoji only when it is YELLOW; every other
		// assessment gets the red prefix. Two trailing spaces make a Markdown line break.
		for (IReviewComment reviewComment : melnevoReviewComments) {
			if (reviewComment.getAssessment() == ETrafficLightColor.YELLOW) {
				lineCommentText.append(YELLOW_FINDING_EMOJI);
			} else {
				lineCommentText.append(RED_FINDING_EMOJI);
			}
			lineCommentText.append(reviewComment.getMarkdownText()).append("  \n");
		}
		return lineCommentText.toString();
	}

	/**
	 * Returns whether a comment is a Melnevo comment. Returns true if the comment starts with a red or a yellow
	 * finding emoji and false otherwise.
	 */
	public static boolean isMelnevoComment(String commentText) {
		return StringUtils.startsWithOneOf(commentText, RED_FINDING_EMOJI, YELLOW_FINDING_EMOJI);
	}	
}
