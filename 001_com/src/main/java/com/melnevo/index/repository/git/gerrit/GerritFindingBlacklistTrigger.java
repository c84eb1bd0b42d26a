/*
 * Re-votes on a Gerrit change when a commit lands in the finding-blacklist staging store for a
 * Gerrit branch. process() runs a chain of guards, maps the commit back to its original timestamp
 * and reads the blacklist commit from the staging store at that point. processBlacklistCommit then
 * filters the commit's events, picks the last real commit on the branch and, unless it was already
 * voted on or is not the latest, hands executeVoting to a VotingRecorder. executeVoting builds a
 * link provider, a review comment engine and a GerritAnalysisResultUploader from the configuration
 * flags, indexes and credentials held in fields such as indexes, votingRecordIndex and the
 * yellow-finding flags.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecorder;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Triggers on finding blacklist commits and votes again on the affected Gerrit change.
 */
@ASolmeRioProcessor(description = "Triggered on every (un-)blacklisting commit for a Gerrit project")
public class GerritFindingBlacklistTrigger extends GerritTriggerBase {

	/**
	 * Logged together with the exception when getFindingOnBranch cannot read a tracked finding.
	 */
	private static final String ERROR_MESSAGE = "There was a problem notifying Gerrit about the blacklist update";

	/**
	 * The commit tree delta.
	 */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist-commit-tree", attribute = "delta")
	public KeyDelta commitTreeDelta;

	/**
	 * The currently analyzed commit.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor currentCommit;

	/**
	 * The FindingBlacklistStagingIndex
	 */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist-staging", attribute = "branching-layer")
	public IBranchingLayer findingBlacklistStagingBranchingLayer;

	/**
	 * Index project metadata.
	 */
	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index")
	public MetaIndex projectMetaIndex;

	/**
	 * Index with optional server-based options.
	 */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global")
	public ServerOptionIndex serverOptionIndex;

	/**
	 * Converts from virtualized to non-virtualized commit descriptors.
	 */
	@ASolmeRioFieldParameter(parameter = "timestamp-adjustments", attribute = "r-index")
	public TimestampAdjustmentIndex timestampAdjustmentIndex;

	/**
	 * Access to the commit tree index.
	 */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "r-index")
	public CommitTreeIndex commitTreeIndex;

	@Override
	public Void process() throws SolmeRioException {
		// Each guard below ends the trigger quietly with null, so commits on non-Gerrit branches
		// produce no vote and no error.
		if (!GerritUtils.isGerritBranch(currentCommit.getBranchName())) {
			return null;
		}

		// Shadow mode or a project without any Gerrit connector also skips voting, and neither
		// case is logged.
		if (ShadowModeOption.isShadowModeEnabled(serverOptionIndex) || !projectHasGerritConnector()) {
			return null;
		}

		if (!isVotingOrCommentingEnabled()) {
			return null;
		}

		// Only branches whose current analysis state is in VOTING_OR_COMMENTING_RELEVANT_STATES go
		// on; any other state returns without voting.
		if (!VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_OR_COMMENTING_RELEVANT_STATES
				.contains(branchAnalysisStateIndex.getAnalysisState(currentCommit.getBranchName()).getState())) {
			return null;
		}

		// The staging store is read at the original timestamp when the adjustment index knows one.
		// For example, if 1001 maps back to 1000 the read uses 1000, and with no mapping it uses
		// 1001 unchanged.
		OptionalLong originalTimestamp = timestampAdjustmentIndex
				.getOriginalTimestamp(currentCommit.getBranchName(), currentCommit.getTimestamp());
		CommitDescriptor commitToRead = new CommitDescriptor(currentCommit.getBranchName(),
				originalTimestamp.orElse(currentCommit.getTimestamp()));

		FindingBlacklistCommit findingBlacklistCommit = openFindingBlacklistStagingIndex(commitToRead,
				findingBlacklistStagingBranchingLayer)
				.getCommitInfo();
		// Unlike the guards above, a missing blacklist commit is treated as a failure and raised
		// as an exception.
		if (findingBlacklistCommit == null) {
			throw new SolmeRioException("No blacklist commit found for commit " + commitToRead);
		}
		processBlacklistCommit(findingBlacklistCommit);
		return null;
	}

	private void processBlacklistCommit(FindingBlacklistCommit findingBlacklistCommit) throws SolmeRioException {
		Collection<FindingBlacklistEvent> votingRelevantBlacklistEvents = retainVotingRelevantEvents(
				findingBlacklistCommit);

		// branchName is computed once, outside the loop, so only the first relevant event gets
		// past this check. A call therefore votes at most once, using the first event for the
		// reason text, and an empty event collection does nothing.
		Set<String> scheduledBranches = new HashSet<>();
		String branchName = findingBlacklistCommit.getCommit().getBranchName();
		for (FindingBlacklistEvent findingBlacklistEvent : votingRelevantBlacklistEvents) {
			if (!scheduledBranches.add(branchName)) {
				continue;
			}

			// The vote targets the last real commit on the branch, chosen from the branch's commit
			// descriptors and the repository log, not the blacklist commit itself.
			Optional<ParentedCommitDescriptor> schedulingCommit = GerritUtils.getLastRealCommitOnBranch(
					indexes.commitDescriptorIndex.getCommitsForBranch(branchName), indexes.repositoryLogIndex);
			// Without such a commit the error is logged; the loop continues, but every later event
			// is skipped by the set check anyway.
			if (!schedulingCommit.isPresent()) {
				getLogger().error("Could not find viable commit on branch of: " + branchName);
				continue;
			}

			// A commit already marked as successfully voted is not voted on again.
			if (votingRecordIndex.isMarkedAsSuccessfullyVoted(schedulingCommit.get())) {
				// The auto scheduled commit has been voted before
				continue;
			}

			GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
					isIgnoreYellowFindingsForVotesEnabled, isIgnoreYellowFindingsForCommentsEnabled,
					isDetailedLineCommentsEnabled, isVotingEnabled);

			CommitTree commitTree = commitTreeIndex.loadTree();

			// This return leaves the whole method, so no event is processed once the scheduling
			// commit is not the latest in the commit tree.
			if (CommitVotingTriggerBase.isNotLatestCommitOnBranch(schedulingCommit.get(), commitTree)) {
				// Only the latest commit on the branch is voted on
				return;
			}

			// With a blacklist info timestamp of 12345 the reason reads "Voted after blacklisting
			// event <type>: 12345"; without blacklist info it ends in "No timestamp available.".
			String reason = "Voted after blacklisting event " + findingBlacklistEvent.getType() + ": " + findingBlacklistEvent
					.getBlacklistInfo().map(FindingBlacklistInfo::getTimestamp).map(String::valueOf)
					.orElse("No timestamp available.");
			// The lambda defers executeVoting to the recorder, which is given votingRecordIndex,
			// the same index read by isMarkedAsSuccessfullyVoted above.
			new VotingRecorder(votingRecordIndex, schedulingCommit.get(), reason)
					.record(() -> executeVoting(findingBlacklistEvent, schedulingCommit.get(), gerritConfigurationParameters));

		}
	}

	/**
	 * Returns true only after the upload completes; storage and voting failures propagate out of
	 * execute() to the recorder instead.
	 */
	private boolean executeVoting(FindingBlacklistEvent findingBlacklistEvent,
			ParentedCommitDescriptor schedulingCommit, GerritConfigurationParameters gerritConfigurationParameters)
			throws StorageException, VotingException {
		// The links target the latest state of the scheduling commit's branch rather than the
		// scheduling commit's own timestamp.
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(BaseUrlOption.getBaseUrl(serverOptionIndex),
				projectName, CommitDescriptor.latestOnBranch(schedulingCommit.getBranchName()));

		ReviewCommentEngine reviewCommentEngine = createReviewCommentEngine(schedulingCommit, linkProvider);
		GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(schedulingCommit,
				findingBlacklistEvent.serialize(), reviewLabel,
				ERestClientAuthenticationMode.fromId(restClientAuthenticationModeName), indexes,
				reviewCommentTriggerParameters.trackedFindingsByIdIndex, gerritConfigurationParameters, linkProvider,
				getAccountCredentials(), voteIncludeSupport,
				GerritEmptyCommitResultUploadTrigger.getGerritRepositoryConnectorId(projectMetaIndex),
				reviewCommentEngine);
		gerritAnalysisResultUploader.execute();
		return true;
	}

	/**
	 * Either considers all {@link FindingBlacklistEvent} (in case we do not
	 * ignore yellow findings) or filters to {@link FindingBlacklistEvent}s referring to red findings.
	 */
	private Collection<FindingBlacklistEvent> retainVotingRelevantEvents(FindingBlacklistCommit commit) {
		// With the yellow-ignoring flag off, the commit's event collection is returned unfiltered.
		if (!isIgnoreYellowFindingsForVotesEnabled) {
			return commit.getBlacklistEvents();
		}
		// Events whose tracked finding has any assessment other than RED are dropped, and the
		// result is collected into a set.
		return CollectionUtils.filterToSet(commit.getBlacklistEvents(),
				findingBlacklistEvent -> {
					// A finding that is missing from the index, or cannot be read, keeps its
					// event, so the change is still voted on.
					return getFindingOnBranch(findingBlacklistEvent.getFindingId())
							.map(finding -> finding.getAssessment() == ETrafficLightColor.RED).orElse(true);
				});
	}

	/**
	 * Static, so its parameter named currentCommit shadows the field; process() passes
	 * commitToRead here, not the field, which means the read uses the adjusted timestamp.
	 */
	private static FindingBlacklistStagingIndex openFindingBlacklistStagingIndex(CommitDescriptor currentCommit,
			IBranchingLayer findingBlacklistStagingBranchingLayer) throws StorageException {
		// Opens the staging store as a read snapshot at the given branch and timestamp.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(currentCommit.getBranchName(),
				currentCommit.getTimestamp());
		return new FindingBlacklistStagingIndex(findingBlacklistStagingBranchingLayer.openStore(historyAccessOption));
	}

	/**
	 * @return whether the current Melnevo project has a Gerrit repository
	 * connector
	 */
	private boolean projectHasGerritConnector() throws StorageException {
		// True as soon as the meta index yields at least one Gerrit connector configuration.
		List<ConnectorConfiguration> gerritConnectors = GerritAnalysisResultUploadTrigger
				.getAllGerritConnectors(projectMetaIndex);
		return !gerritConnectors.isEmpty();
	}


	private Optional<TrackedFinding> getFindingOnBranch(String findingId) {
		try {
			TrackedFindingsByIdIndex trackedFindingsByIdIndex = reviewCommentTriggerParameters.trackedFindingsByIdIndex;
			// A finding id with no stored value yields an empty Optional rather than null.
			return Optional.ofNullable(trackedFindingsByIdIndex.getValue(findingId));
		} catch (StorageException e) {
			// Storage failures are logged and turned into an empty result. The only caller then
			// treats the event as relevant for voting.
			getLogger().error(ERROR_MESSAGE, e);
			return Optional.empty();
		}
	}

}
