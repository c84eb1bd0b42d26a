package com.melnevo.index.repository.git.gerrit;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.CommentInput;
import com.melnevo.index.repository.git.gerrit.data.CommentRange;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Uploads Analysis results to Gerrit's HTTP REST API.
 */
public class GerritAnalysisResultUploader {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final int MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT = 100;

	/** Timeout in seconds used by the Gerrit REST client. */
	public static final int UPLOAD_TIMEOUT_SECONDS = 6 * 60;

	private final GerritIndexParameters indexes;
	private final TrackedFindingsByIdIndex trackedFindingsByIdIndex;
	private final GerritConfigurationParameters gerritConfigurationParameters;

	/** Commit on which we scheduled the Gerrit call. */
	private final CommitDescriptor schedulingCommit;
	private final String findingBlacklistEventString;
	private final String reviewLabel;

	private final GerritRestClient gerritRestClient;

	private final IncludeExcludeAntPatternSupport includePatterns;

	private final String gerritRepositoryConnectorId;

	private final ReviewCommentEngine reviewCommentEngine;

	private final MelnevoCommitLinkProvider linkProvider;

	/**
	 * Create a new uploader for the given commit descriptors given a list of tracked findings, stored merge bases,
	 * stored branches and configure changed files filter
	 */
	public GerritAnalysisResultUploader(CommitDescriptor schedulingCommit, String findingBlacklistEventString,
			String reviewLabel,
			ERestClientAuthenticationMode restClientAuthenticationMode, GerritIndexParameters indexes,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			GerritConfigurationParameters gerritConfigurationParameters,
			MelnevoCommitLinkProvider linkProvider, ExternalCredentials externalCredentials,
			IncludeExcludeAntPatternSupport includePatterns, String gerritRepositoryConnectorId,
			ReviewCommentEngine reviewCommentEngine) {
		this.schedulingCommit = schedulingCommit;
		this.findingBlacklistEventString = findingBlacklistEventString;
		this.reviewLabel = reviewLabel;
		this.indexes = indexes;
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.includePatterns = includePatterns;

		this.gerritRepositoryConnectorId = gerritRepositoryConnectorId;

		// With no include patterns at all, every path is included rather than none.
		if (this.includePatterns.getIncludePatterns().isEmpty()) {
			this.includePatterns.addIncludePattern("**");
		}
		this.gerritConfigurationParameters = gerritConfigurationParameters;
		this.linkProvider = linkProvider;
		this.reviewCommentEngine = reviewCommentEngine;

		gerritRestClient = new GerritRestClient(externalCredentials.uri, externalCredentials.username,
				externalCredentials.password, Collections.emptyList(),
				UPLOAD_TIMEOUT_SECONDS, restClientAuthenticationMode);
	}

	/** Upload gerrit review */
	public void execute() throws StorageException, VotingException {
		GerritVotingInput votingInput = calculateVotingInput();
		persistVotingInput(votingInput);
		uploadVotingInput(votingInput);
	}

	/** Retrieve the most recent commit on the branch for which we have data submitted to Gerrit. */
	private RepositoryLogEntry getMostRecentGerritCommit() throws VotingException, StorageException {
		RepositoryLogEntry logEntry = indexes.repositoryLogIndex.getEntry(schedulingCommit);
		// The scheduling commit is used directly when it is itself a Gerrit commit. Otherwise the
		// branch is searched from its last commit backwards.
		if (isGerritCommit(logEntry)) {
			return logEntry;
		}
		List<ParentedCommitDescriptor> commitsOnReviewedBranch = getCommitsOnReviewedBranch();
		// iterate backwards to find the most recent Gerrit commit first
		for (int i = commitsOnReviewedBranch.size() - 1; i >= 0; i--) {
			logEntry = indexes.repositoryLogIndex.getEntry(commitsOnReviewedBranch.get(i));
			if (isGerritCommit(logEntry)) {
				return logEntry;
			}
		}
		throw new VotingException.Error("No Gerrit commit found on branch: " + schedulingCommit.getBranchName());
	}

	private boolean isGerritCommit(RepositoryLogEntry logEntry) {
		// A commit counts as a Gerrit commit only if it has a revision and comes from this
		// uploader's Gerrit repository connector.
		return logEntry.getRevision() != null && logEntry.getRepositoryIdentifier().equals(gerritRepositoryConnectorId);
	}

	/** Calculate the input required to do a Gerrit vote */
	public GerritVotingInput calculateVotingInput() throws VotingException, StorageException {
		if (!GerritUtils.isGerritBranch(schedulingCommit.getBranchName())) {
			throw new VotingException.Skipped("Commit is not on a gerrit branch");
		}
		RepositoryLogEntry logEntryToVoteOn = getMostRecentGerritCommit();
		// The branch name is expected to be "gerrit-change-" followed by the change number. A name
		// without that prefix is passed through unchanged.
		String changeNumber = StringUtils.stripPrefix(logEntryToVoteOn.getCommit().getBranchName(), "gerrit-change-");
		try {
			ChangeInfo changeInfo = gerritRestClient.getChangeDetails(changeNumber);
			MergeRequest mergeRequest = createMergeRequest(logEntryToVoteOn, changeInfo);

			// avoid voting on merged and abandoned changes
			if (mergeRequest.status != EMergeRequestStatus.OPEN) {
				throw new VotingException.Skipped("Commit is already merged/abandoned");
			}

			// Paths are the keys of Gerrit's changed-files map for this revision. Gerrit's
			// pseudo-files for the commit message and the merge list are removed before matching.
			Set<String> changedFiles = gerritRestClient
					.getChangedFiles(changeNumber, logEntryToVoteOn.getRevision()).keySet();

			// ignore commit message and merge lists
			changedFiles.remove("/COMMIT_MSG");
			changedFiles.remove("/MERGE_LIST");

			// If none of the changed files matches the include patterns, nothing is computed or
			// uploaded. The constructor has already defaulted the patterns to "**", so an empty
			// pattern set matches every file.
			if (!CollectionUtils.anyMatch(changedFiles, includePatterns::isIncluded)) {
				throw new VotingException.Skipped("Gerrit change does not affect included files");
			}
			return createReviewInput(mergeRequest, logEntryToVoteOn, changedFiles);
		} catch (ServiceCallException e) {
			throw new VotingException.Error("Problem getting data from Gerrit for change: " + changeNumber, e);
		}
	}

	private boolean shouldCommentOnlyCommitDelta(RepositoryLogEntry logEntryToVoteOn) {
		return !logEntryToVoteOn.getCommit().equals(schedulingCommit);
	}

	/** Store merge request mapping and tracked finding churn for the Gerrit change */
	public void persistVotingInput(GerritVotingInput votingInput) throws StorageException {
		MergeBaseInfo mergeBaseInfo = null;

		FindingChurnList findingChurn = new FindingChurnList(votingInput.logEntryToVoteOn.getCommit());
		if (votingInput instanceof GerritVotingInput.WithDelta) {
			GerritVotingInput.WithDelta deltaInput = (GerritVotingInput.WithDelta) votingInput;
			findingChurn.addAddedFindings(deltaInput.filteredFindings.findingsAddedOnBranch);
			mergeBaseInfo = deltaInput.mergeBase;
		}
		storeMergeRequest(votingInput.mergeRequest, mergeBaseInfo, findingChurn);
	}

	/** Upload the voting input to Gerrit */
	public void uploadVotingInput(GerritVotingInput votingInput) throws StorageException, VotingException {
		try {
			ReviewInput reviewInput = createReviewInput(votingInput);
			// When voting on an earlier Gerrit commit and there are no comments, nothing is
			// uploaded. The merge request data saved by execute's earlier persist step is kept.
			if (shouldCommentOnlyCommitDelta(votingInput.logEntryToVoteOn) && !reviewInput.hasComments()) {
				throw new VotingException.Skipped("Commit is empty and we don't have any comments to add.");
			}
			gerritRestClient.uploadReview(votingInput.changeNumber, votingInput.logEntryToVoteOn.getRevision(),
					reviewInput);
		} catch (ServiceCallException e) {
			throw new VotingException.Error("Problem uploading review to Gerrit: " + e.getMessage(), e);
		}
	}

	/**
	 * Create merge request object for the given log entry on a Gerrit commit and the change info (from Gerrit REST API)
	 * of the corresponding review.
	 */
	private MergeRequest createMergeRequest(RepositoryLogEntry logEntryToVoteOn, ChangeInfo changeInfo) {
		MergeRequestIdentifier id = new MergeRequestIdentifier(gerritRepositoryConnectorId, changeInfo.number);
		EMergeRequestStatus status = EMergeRequestStatus.OPEN;
		// Any Gerrit status other than MERGED or ABANDONED is treated as OPEN.
		if ("MERGED".equals(changeInfo.status) || "ABANDONED".equals(changeInfo.status)) {
			status = EMergeRequestStatus.OTHER;
		}
		return new MergeRequest(id, status, StringUtils.getFirstLine(logEntryToVoteOn.getMessage()),
				Pair.createPair(logEntryToVoteOn.getCommit().getBranchName(), logEntryToVoteOn.getRevision()),
				changeInfo.branch);
	}

	/**
	 * Stores the merge request and its delta if it is open, otherwise removes it unless a delta is already stored.
	 */
	private void storeMergeRequest(MergeRequest mergeRequest, MergeBaseInfo mergeInfo,
			FindingChurnList findingChurn) throws StorageException {
		if (mergeRequest.status == EMergeRequestStatus.OPEN) {
			indexes.mergeRequestIndex.reassociateMergeRequest(mergeRequest);
			indexes.mergeRequestDeltaIndex.updateDelta(mergeRequest.identifier, mergeInfo, findingChurn);
		} else {
			Optional<MergeRequestDeltaIndex.MergeRequestDelta> delta =
					indexes.mergeRequestDeltaIndex.getDelta(mergeRequest.identifier);
			// For a closed change, the merge request mapping is removed only if no delta has been
			// stored for it, so a change with a delta keeps its record.
			if (!delta.isPresent()) {
				indexes.mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
			}
		}
	}

	/** Creates blacklisting comment. */
	private static CommentInput createBlacklistingComment(TrackedFinding finding,
			Optional<FindingBlacklistInfo> findingBlacklistInfo, String blackListingEvent) {
		return new CommentInput(finding.getLocation().getUniformPath(),
				blackListingEvent + formatBlacklistInfo(findingBlacklistInfo),
				createCommentRange(finding.getLocation()), false);
	}

	/** Creates comment range of a given location. */
	private static CommentRange createCommentRange(ElementLocation location) {
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textLocation = (TextRegionLocation) location;
			return new CommentRange(textLocation.getRawStartLine());
		}
		// Locations without a text region are commented on line 1 of the file.
		return new CommentRange(1);
	}

	/** Creates a string with detailed blacklisting information. */
	private static String formatBlacklistInfo(Optional<FindingBlacklistInfo> findingBlacklistInfo) {
		return findingBlacklistInfo
				.map(info -> ' ' + "by " + info.getUser() + ", rationale: \"" + info.getRationale() + "\"")
				.orElse("");
	}

	/** Create the review input for the Gerrit change. */
	private GerritVotingInput createReviewInput(MergeRequest mergeRequest, RepositoryLogEntry logEntryToVoteOn,
			Set<String> changedFiles) throws StorageException, VotingException {

		List<ParentedCommitDescriptor> commitsOnBranch = getCommitsOnReviewedBranch();

		// With no analyzed commits on the branch, the review gives a +1 (RECOMMEND) vote without
		// comments, and persisting stores no delta or churn.
		if (commitsOnBranch.isEmpty()) {
			LOGGER.warn(
					"No analyzed commits found on branch " + schedulingCommit.getBranchName() + ". Falling back to" +
							" default +1 vote.");
			return new GerritVotingInput.WithReviewInput(mergeRequest, logEntryToVoteOn,
					new ReviewInput(reviewLabel, EGerritReviewVote.RECOMMEND,
							Collections.emptyList(),
							"Melnevo Review: No changes present in Melnevo analysis scope."));
		}

		ParentedCommitDescriptor firstCommit = commitsOnBranch.get(0);

		// the merge base is the parent of the first commit, or the first commit with a decremented timestamp if it
		// has no parent
		CommitDescriptor mergeBaseCommit =
				Optional.ofNullable(firstCommit.getFirstParentCommit()).orElse(firstCommit.cloneWithDecrementedTimestamp());

		// last non-fake commit that will help us retrieve metadata, e.g., file paths and converted commit message
		Optional<ParentedCommitDescriptor> optionalLastCommit =
				GerritUtils.getLastRealCommitOnBranch(commitsOnBranch, indexes.repositoryLogIndex);
		// Throws when every commit on the branch is fake, since the message and metadata come from
		// a real commit.
		ParentedCommitDescriptor lastCommit = optionalLastCommit.orElseThrow(() -> new VotingException.Error("No " +
				"viable commit found!"));
		RepositoryLogEntry logEntryForLastCommit = indexes.repositoryLogIndex.getEntry(lastCommit);

		// findings added in this branch for displaying in the detailed view
		MergeBaseInfo mergeBase = new MergeBaseInfo(mergeBaseCommit, null, firstCommit, commitsOnBranch);
		FilteredFindings filteredFindings = filterFindings(commitsOnBranch, changedFiles);
		return new GerritVotingInput.WithDelta(mergeRequest, filteredFindings, logEntryToVoteOn, mergeBase,
				logEntryForLastCommit);
	}

	/** Create review input. */
	private ReviewInput createReviewInput(GerritVotingInput votingInput) throws StorageException {
		if (votingInput instanceof GerritVotingInput.WithReviewInput) {
			return ((GerritVotingInput.WithReviewInput) votingInput).reviewInput;
		}
		GerritVotingInput.WithDelta deltaVotingInput =
				CCSMAssert.checkedCast(votingInput, GerritVotingInput.WithDelta.class);

		String detailedViewPerspectiveLink = createMergeRequestDetailsLink(deltaVotingInput);
		EGerritReviewVote gerritVote = evaluateFindings(deltaVotingInput.filteredFindings.findingsRelevantForVotes);
		// This check runs after the vote is computed but before the scheduling-commit filter. A
		// blacklisting upload therefore votes on all findings relevant for votes across the
		// branch.
		if (isUploadForBlacklistingEvent()) {
			return createReviewInputForBlacklisting(deltaVotingInput.logEntryForLastCommit,
					detailedViewPerspectiveLink, gerritVote);
		}

		if (shouldCommentOnlyCommitDelta(votingInput.logEntryToVoteOn)) {
			// Voting on an earlier Gerrit commit than the scheduling commit: only findings added
			// in the scheduling commit itself are kept for the vote and the comments.
			filterFindingsToSchedulingCommit(deltaVotingInput.filteredFindings);
		}

		List<IReviewComment> reviewComments = this.reviewCommentEngine.getReviewComments(deltaVotingInput.filteredFindings.findingsRelevantForComments);

		return new ReviewInput(reviewLabel, gerritVote, createComments(reviewComments),
				formatGerritMessage(deltaVotingInput.logEntryForLastCommit.getMessage(), Optional.empty(),
						detailedViewPerspectiveLink));
	}

	/** Filter findings by whether they were added in the scheduling commit. */
	private void filterFindingsToSchedulingCommit(FilteredFindings filteredFindings) throws StorageException {
		FindingChurnList churn = indexes.findingChurnListIndex.getEntry(schedulingCommit);
		if (churn == null) {
			// If the scheduling commit has no churn entry, nothing counts as added in it. The vote
			// and the comments are then based on an empty set.
			filteredFindings.applyFilter(finding -> false);
			return;
		}
		HashSet<String> addedFindingIds =
				new HashSet<>(CollectionUtils.map(churn.getAddedFindings(), TrackedFinding::getId));
		filteredFindings.applyFilter(finding -> addedFindingIds.contains(finding.getId()));
	}

	private boolean isUploadForBlacklistingEvent() {
		return !StringUtils.isEmpty(findingBlacklistEventString);
	}

	/** Create a new review input for a blacklisting event. */
	private ReviewInput createReviewInputForBlacklisting(RepositoryLogEntry logEntryForLastCommit,
			String linkToDeltaPerspective, EGerritReviewVote gerritVote) throws StorageException {

		FindingBlacklistEvent findingBlacklistEvent = FindingBlacklistEvent.fromString(findingBlacklistEventString);
		String blackListingEventMessage = findingBlacklistEvent.getCommitMessage();

		// blacklisting comment has details of the blacklisting action:
		// the line we blacklisted or the message of the blacklisting event shown in the merge request message
		String blacklistedFindingId = findingBlacklistEvent.getFindingId();
		TrackedFinding blackListedFinding = trackedFindingsByIdIndex.getValue(blacklistedFindingId);
		// A blacklisting event naming an unknown finding fails the whole upload instead of posting
		// without a comment.
		if (blackListedFinding == null) {
			throw new StorageException("Could not retrieve finding " + blacklistedFindingId);
		}
		Optional<FindingBlacklistInfo> blacklistInfo = findingBlacklistEvent.getBlacklistInfo();
		CommentInput blackListComment =
				createBlacklistingComment(blackListedFinding, blacklistInfo, blackListingEventMessage);
		String blackListMessage =
				formatGerritMessage(logEntryForLastCommit.getMessage(),
						Optional.of(" (" + blackListingEventMessage + formatBlacklistInfo(blacklistInfo) + ')'),
						linkToDeltaPerspective);

		return new ReviewInput(reviewLabel, gerritVote, blackListComment, blackListMessage);
	}

	/** Filter out findings for deleted files and findings that are blacklisted + not in the delta diff */
	private FilteredFindings filterFindings(List<ParentedCommitDescriptor> commitsOnBranch, Set<String> changedFiles)
			throws StorageException {
		List<TrackedFinding> findingsAddedOnBranch = getFindingsAddedInCommits(commitsOnBranch);
		// Findings whose file Gerrit does not list as changed are dropped with a warning, so they
		// can neither be voted on nor commented on.
		findingsAddedOnBranch.removeIf(finding -> {
			if (!changedFiles.contains(finding.getLocation().getUniformPath())) {
				LOGGER.warn("Wanted to vote for finding '" + finding.getId() + "' in file '" +
						finding.getLocation().getUniformPath() + "' but that file was not actually changed in " +
						schedulingCommit.toString());
				return true;
			}
			return false;
		});

		// filter all findings in deleted files, those will not actually be in the patchset
		Set<String> existingPaths = calculateFilesInPatchset(commitsOnBranch);
		findingsAddedOnBranch
				.removeIf(finding -> !existingPaths.contains(finding.getLocation().getUniformPath()));

		FilteredFindings filteredFindings = new FilteredFindings(findingsAddedOnBranch,
				gerritConfigurationParameters);
		// If reading the blacklist fails, an empty set is used and no finding is filtered as
		// blacklisted.
		Collection<String> blacklistedIds = getBlacklistedIds();
		filteredFindings.applyFilter(finding -> !blacklistedIds.contains(finding.getId()));
		return filteredFindings;
	}

	/**
	 * Collects all paths that should be in the Gerrit patchset based on the file changes in the commit history.
	 */
	private Set<String> calculateFilesInPatchset(List<ParentedCommitDescriptor> commitsOnBranch)
			throws StorageException {
		Set<String> existingPaths = new HashSet<>();

		for (ParentedCommitDescriptor commit : commitsOnBranch) {
			List<RepositoryLogFileEntry> entries = indexes.repositoryLogFileIndex.getEntriesByCommit(commit);
			ElementHistoryIndex historyIndex = indexes.openElementHistoryIndex(commit);
			List<RepositoryLogFileHistoryEntry> augmentedEntries =
					RepositoryLogFileUtils.augmentWithHistoryInformation(entries, historyIndex);
			for (RepositoryLogFileHistoryEntry repositoryLogFileHistoryEntry : augmentedEntries) {
				// ORIGIN_CHANGE is handled like a move: the origin path leaves the set and the new
				// path enters it. Change types not listed here leave the set untouched.
				switch (repositoryLogFileHistoryEntry.getChangeType()) {
					case ADD:
					case EDIT:
						existingPaths.add(repositoryLogFileHistoryEntry.getUniformPath());
						break;
					case DELETE:
						existingPaths.remove(repositoryLogFileHistoryEntry.getUniformPath());
						break;
					case ORIGIN_CHANGE:
						existingPaths.remove(repositoryLogFileHistoryEntry.getOriginPath());
						existingPaths.add(repositoryLogFileHistoryEntry.getUniformPath());
						break;
				}
			}
		}
		return existingPaths;
	}

	/**
	 * Filtered the list of findings for different configurable filters used for votes and comments.
	 */
	static class FilteredFindings {
		private final List<TrackedFinding> findingsAddedOnBranch;
		private final List<TrackedFinding> findingsRelevantForVotes;
		private final List<TrackedFinding> findingsRelevantForComments;

		private FilteredFindings(List<TrackedFinding> findingsAddedOnBranch,
				GerritConfigurationParameters gerritConfigurationParameters) {
			this.findingsAddedOnBranch = findingsAddedOnBranch;
			// Both lists are new copies built from findingsAddedOnBranch. Later filtering through
			// applyFilter therefore never changes findingsAddedOnBranch, which persistVotingInput
			// stores as the added churn.
			findingsRelevantForComments = calculateRelevantFindings(findingsAddedOnBranch,
					gerritConfigurationParameters.isIgnoreYellowFindingsForCommentsEnabled);
			findingsRelevantForVotes = calculateRelevantFindings(findingsAddedOnBranch,
					gerritConfigurationParameters.isIgnoreYellowFindingsForVotesEnabled);
		}

		private static List<TrackedFinding> calculateRelevantFindings(List<TrackedFinding> findingsAddedOnBranch,
				boolean ignoreYellow) {
			// If ignoreYellow is false, all findings are kept. If it is true, only findings
			// assessed RED are kept, which also drops any other non-red assessment.
			return findingsAddedOnBranch.stream()
					.filter(finding -> !ignoreYellow || finding.getAssessment() == ETrafficLightColor.RED)
					.collect(Collectors.toList());
		}

		private void applyFilter(Predicate<TrackedFinding> filterPredicate) {
			// A finding stays only if it passes every filter applied so far. The vote list and the
			// comment list are filtered separately, so a finding dropped from one as non-red can
			// still remain in the other.
			findingsRelevantForVotes.removeIf(finding -> !filterPredicate.test(finding));
			findingsRelevantForComments.removeIf(finding -> !filterPredicate.test(finding));
		}
	}

	/**
	 * Creates comments out of the findings, always returns empty collection if detailed comments are disabled in the
	 * configuration.
	 */
	private Collection<CommentInput> createComments(List<IReviewComment> reviewComments) {
		// Line comments are sent only when detailed comments are enabled. The vote and the summary
		// message are unaffected by this setting.
		if (!gerritConfigurationParameters.isDetailedLineCommentsEnabled) {
			return Collections.emptyList();
		}

		return CollectionUtils.map(reviewComments, CommentInput::new);
	}

	/** Format a message for a Gerrit review based on the commit message, update reason and link. */
	private static String formatGerritMessage(String commitMessage, Optional<String> updateReason,
			String linkToDeltaPerspective) {

		// retain only commit headline for message
		String commitTitle = commitMessage.replaceAll("(?s)\\n\\n.*", "").trim();

		commitTitle = StringUtils
				.truncate(commitTitle, MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT, "...");

		return "Melnevo Review for Commit: \"" + commitTitle + "\"" + updateReason.orElse("") + "\n\n"
				+ linkToDeltaPerspective;
	}

	/** Retrieve all commits on the branch on which the commit that has been scheduled lies on. */
	private List<ParentedCommitDescriptor> getCommitsOnReviewedBranch() throws StorageException {
		String branchName = schedulingCommit.getBranchName();
		return indexes.commitDescriptorIndex.getCommitsForBranch(branchName);
	}

	/** Determines the vote from the findings relevant for votes. */
	private EGerritReviewVote evaluateFindings(Collection<TrackedFinding> relevantFindings) {
		// With voting disabled, NO_SCORE is returned even when findings exist. Otherwise any
		// relevant finding gives DISLIKE, and none gives RECOMMEND.
		if (!gerritConfigurationParameters.isVotingEnabled) {
			return EGerritReviewVote.NO_SCORE;
		}
		if (relevantFindings.isEmpty()) {
			return EGerritReviewVote.RECOMMEND;
		}
		return EGerritReviewVote.DISLIKE;
	}

	/** Return all findings that were added to an ordered list of {@link ParentedCommitDescriptor}. */
	private List<TrackedFinding> getFindingsAddedInCommits(List<ParentedCommitDescriptor> commitsForBranch)
			throws StorageException {
		List<FindingChurnList> findingChurns = indexes.findingChurnListIndex.getEntries(commitsForBranch);
		// A null result means no churn is available, so no findings count as added. Null entries
		// within the list are skipped during aggregation.
		if (findingChurns == null) {
			return Collections.emptyList();
		}
		return aggregateFindings(findingChurns);
	}

	/** Creates the link to the merge request details page in Melnevo. */
	private String createMergeRequestDetailsLink(GerritVotingInput.WithDelta votingInput) {
		return linkProvider.createMergeRequestDetailsLink(votingInput.mergeRequest.identifier);
	}

	/** Gets the tracked findings for the given finding churns and aggregates them. */
	private List<TrackedFinding> aggregateFindings(List<FindingChurnList> findingChurns)
			throws StorageException {
		Set<String> findingIds = new HashSet<>();
		for (FindingChurnList findingChurn : CollectionUtils.filterNullEntries(findingChurns)) {
			findingChurn.getAddedFindings().forEach(addedFinding -> findingIds.add(addedFinding.getId()));
			// Findings are collected by ID in commit order: an ID added in one commit and removed
			// in a later commit ends up absent, and an ID added again after removal comes back. A
			// removal before any add has no effect.
			findingChurn.getRemovedFindings().forEach(removedFinding -> findingIds.remove(removedFinding.getId()));
		}
		return trackedFindingsByIdIndex.getValues(new ArrayList<>(findingIds));
	}

	/** Gets the IDs of the blacklisted findings. */
	private Set<String> getBlacklistedIds() {
		try {
			return new HashSet<>(indexes.findingBlacklistIndex.getAllEntries().extractFirstList());
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve blacklisted findings", e);
			return Collections.emptySet();
		}
	}
}
