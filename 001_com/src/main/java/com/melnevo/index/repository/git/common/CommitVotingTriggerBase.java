package com.melnevo.index.repository.git.common;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.merge_request.voting.VotingRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Common base class of voting trigger implementations.
 *
 * @param <VotingInput> a trigger defined input type that will be computed during the voting process and persisted.
 */
public abstract class CommitVotingTriggerBase<VotingInput> extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private ExternalResultsPartitionLastUpdateIndex lastUpdateIndex;

	private BranchAnalysisStateIndex analysisStateIndex;

	/** The meta index */
	protected MetaIndex metaIndex;

	/** The repository log index */
	protected RepositoryLogIndex repositoryLogIndex;

	/** The server option index */
	protected ServerOptionIndex serverOptionIndex;

	private VotingRecordIndex votingRecordIndex;

	/**
	 * Timestamp of the newest {@link TokenElementIndex} commit at or before the scheduling commit. The value is lazily
	 * initialized and then used through out the job.
	 * 
	 * This field might be empty and then indicates that no {@link TokenElementIndex} has been
	 * created on the branch so far.
	 */
	private OptionalLong latestCodeTimestamp;

	@Override
	public final void execute() throws StorageException {
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		// Indexes must be opened before execute runs, because the recorder and the later checks
		// use these fields.
		openIndexes(schedulingCommit);

		// The recorder wraps the whole run, so skips, failures and successful votes of the
		// scheduling commit are all recorded in the voting record index.
		new VotingRecorder(votingRecordIndex, schedulingCommit).record(() -> execute(schedulingCommit));
	}

	private boolean execute(CommitDescriptor schedulingCommit) throws StorageException, VotingException {
		if (SchedulingConstants.isOnIgnoredBranch(schedulingCommit) || PreCommitUtils.isPrecommitCommit(schedulingCommit)
				|| !isRelevantCommit(schedulingCommit)) {
			// Skipping is signalled as an exception so the recorder can tell a deliberate skip
			// from a vote that was not cast.
			throw new VotingException.Skipped("Commit is not relevant or on an ignored branch");
		}
		return processCommit(schedulingCommit);
	}

	private boolean processCommit(CommitDescriptor schedulingCommit) throws StorageException, VotingException {
		Map<String, Pair<ParentedCommitDescriptor, RepositoryLogEntry>> latestCommitForRepositoryIdentifier = getLatestViableCommitOnBranchByRepositoryIdentifier(
				schedulingCommit.getBranchName(), repositoryLogIndex);

		if (latestCommitForRepositoryIdentifier.isEmpty()) {
			throw new VotingException.Skipped(
					"No repository connector found that contains a revision for commit " + schedulingCommit + " to vote on.");
		}

		boolean voted = false;
		// Each repository identifier with a relevant log entry on the branch is handled
		// separately. The result is true if at least one of them voted.
		for (Pair<ParentedCommitDescriptor, RepositoryLogEntry> latestCommitAndLogs : latestCommitForRepositoryIdentifier.values()) {
			RepositoryLogEntry latestLogForConnector = latestCommitAndLogs.getSecond();
			Optional<ConnectorConfiguration> connector = getConnector(latestLogForConnector.getRepositoryIdentifier());
			if (connector.isEmpty()) {
				getLogger().info("Found no connector for commit " + latestCommitAndLogs.getFirst() + ". Skipping repository identifier: "
						+ latestLogForConnector.getRepositoryIdentifier());
				continue;
			}
			// The link targets the latest state of the branch rather than the scheduling commit.
			MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(BaseUrlOption.getBaseUrl(serverOptionIndex),
					getProjectAlias(), CommitDescriptor.latestOnBranch(schedulingCommit.getBranchName()));
			SchedulingParameters schedulingParams = new SchedulingParameters(schedulingCommit, latestCommitAndLogs.getFirst(),
					latestLogForConnector, connector.get(), linkProvider);
			voted |= processLatestCommitForRepository(schedulingParams);
		}
		return voted;
	}

	private boolean processLatestCommitForRepository(SchedulingParameters schedulingParams) throws StorageException, VotingException {
		VotingInput input = calculateVotingInput(schedulingParams);
		// Input is persisted before the voting checks, so it is stored even when no vote is cast.
		persistVotingInput(schedulingParams, input);
		if (!shouldVote(schedulingParams)) {
			return false;
		}
		performVoting(schedulingParams, input);
		return true;
	}

	private boolean shouldVote(SchedulingParameters schedulingParams) throws StorageException {
		// Shadow mode suppresses all voting while still computing and persisting input.
		if (ShadowModeOption.isShadowModeEnabled(indexLayer.openGlobalStorageSystem())) {
			return false;
		}
		// A commit already marked as successfully voted is not voted on again when the job reruns.
		if (votingRecordIndex.isMarkedAsSuccessfullyVoted(schedulingParams.schedulingCommit)) {
			// already voted successfully on this commit
			return false;
		}
		if (!isVotingOrDetailedLineCommentsEnabled(schedulingParams.connector)) {
			return false;
		}
		if (!isVotingRelevantAnalysisState(schedulingParams.schedulingCommit)) {
			return false;
		}

		CommitTree commitTree = getCommitTreeIndex(schedulingParams.connector).loadTree();
		// A newer analyzed commit on the branch makes this vote stale, so the vote is left to that
		// commit's job.
		if (isNotLatestCommitOnBranch(schedulingParams.schedulingCommit, commitTree)) {
			return false;
		}
		if (!areExternalUploadsReady(schedulingParams.schedulingCommit, schedulingParams.connector)) {
			return false;
		}
		return true;
	}

	/**
	 * Calculates the input required to perform voting.
	 */
	protected abstract VotingInput calculateVotingInput(SchedulingParameters schedulingParams)
			throws VotingException, StorageException;

	/**
	 * Persists the calculated voting data
	 */
	protected abstract void persistVotingInput(SchedulingParameters schedulingParams, VotingInput input)
			throws StorageException, VotingException;

	/**
	 * Returns true if there is a more recent commit on the same branch that has already been
	 * analyzed, false otherwise. Provided code timestamps must be adjusted timestamps.
	 */
	public static boolean isNotLatestCommitOnBranch(CommitDescriptor schedulingCommit, CommitTree commitTree) {
		// The branch is assumed to have a latest revision in the tree. An absent branch yields a
		// null revision, and the timestamp lookup then depends on what getNodeByRevision returns.
		String latestRevision = commitTree.getLatestContainedRevisionByBranch().get(schedulingCommit.getBranchName());
		ICommitTreeNode node = commitTree
				.getNodeByRevision(new CommitTreeRevision(latestRevision, schedulingCommit.getBranchName()));
		// The comparison is strict, so a node with the same timestamp counts as the latest commit.
		if (node.getAdjustedTimestamp().getAsLong() > schedulingCommit.getTimestamp()) {
			return true;
		}
		return false;
	}

	private CommitTreeIndex getCommitTreeIndex(ConnectorConfiguration connector) throws StorageException {
		String commitTreeIndexName = CommitTreeIndex.getIndexNameForRepository(connector.getIdentifier());
		return openNamedIndexInProject(commitTreeIndexName, CommitTreeIndex.class, null);
	}

	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		// The last-update index is read at the scheduling commit's timestamp, so uploads that
		// arrive later do not count.
		lastUpdateIndex = openIndexInProject(ExternalResultsPartitionLastUpdateIndex.class,
				HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp()));
		metaIndex = openIndexInProject(MetaIndex.class);
		repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
		serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		analysisStateIndex = openIndexInProject(BranchAnalysisStateIndex.class);
		votingRecordIndex = openIndexInProject(VotingRecordIndex.class);
	}

	/** Returns true if this repository connector is relevant for the given {@link CommitDescriptor} */
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		return true;
	}

	private Map<String, Pair<ParentedCommitDescriptor, RepositoryLogEntry>> getLatestViableCommitOnBranchByRepositoryIdentifier(
			String branchName, RepositoryLogIndex repositoryLogIndex) throws StorageException {

		Map<String, Pair<ParentedCommitDescriptor, RepositoryLogEntry>> latestViableCommitOnBranchByRepositoryIdentifier = new HashMap<>();

		List<ParentedCommitDescriptor> commitsForBranch = openIndexInProject(CommitDescriptorIndex.class)
				.getCommitsForBranch(branchName);

		List<RepositoryLogEntry> repositoryLogEntries = repositoryLogIndex.getEntries(commitsForBranch);

		// The two lists are walked in parallel, and a later commit overwrites an earlier one for
		// the same repository identifier. So the result holds the last relevant commit in list
		// order.
		CollectionUtils.forEachWithException(commitsForBranch, repositoryLogEntries, (commit, repositoryLogEntry) -> {
			// Commits without a log entry, or with an irrelevant one, are skipped.
			if (repositoryLogEntry != null && isRelevantLogEntry(repositoryLogEntry)) {
				latestViableCommitOnBranchByRepositoryIdentifier.put(repositoryLogEntry.getRepositoryIdentifier(),
						Pair.createPair(commit, repositoryLogEntry));
			}
		});

		return latestViableCommitOnBranchByRepositoryIdentifier;
	}

	/** Returns true if this repository connector is relevant for the given {@link RepositoryLogEntry} */
	protected abstract boolean isRelevantLogEntry(RepositoryLogEntry logEntry) throws StorageException;

	private boolean areExternalUploadsReady(CommitDescriptor schedulingCommit, ConnectorConfiguration connector)
			throws StorageException {

		String partitionsValue = connector.getOptionValue("Partitions Required for Voting");
		// The option is a comma-separated list. Blanks and empty items are dropped, so " a, ,b"
		// gives [a, b]; an unset or empty option means no partitions are required.
		List<String> partitions = Arrays.stream(StringUtils.emptyIfNull(partitionsValue).split(",")).map(String::trim)
				.filter(s -> !s.isEmpty()).collect(Collectors.toList());
		if (partitions.isEmpty()) {
			return true;
		}

		initializeLatestCodeTimestamp(schedulingCommit);
		// If no code exists on the branch yet there is nothing for uploads to lag behind, so
		// voting proceeds.
		if (!latestCodeTimestamp.isPresent()) {
			return true;
		}

		// The values are expected to be in the same order as the partitions list, since
		// partitions.get(i) names the i-th value.
		List<Long> lastUpdate = lastUpdateIndex.getValues(partitions);
		List<String> missingPartitions = new ArrayList<>();
		for (int i = 0; i < lastUpdate.size(); i++) {
			// A partition is missing if it was never uploaded or was last updated before the
			// newest code. For example, an update at 100 with code at 150 means the vote waits.
			if (lastUpdate.get(i) == null || lastUpdate.get(i).longValue() < latestCodeTimestamp.getAsLong()) {
				missingPartitions.add(partitions.get(i));
			}
		}

		if (!missingPartitions.isEmpty()) {
			LOGGER.info("Still need to wait on following partitions before voting: "
					+ missingPartitions.stream().sorted().collect(Collectors.joining(", ")));
			return false;
		}

		return true;
	}

	/** Only vote when the Analysis state is relevant */
	private boolean isVotingRelevantAnalysisState(CommitDescriptor schedulingCommit) throws StorageException {
		return VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_OR_COMMENTING_RELEVANT_STATES
				.contains(analysisStateIndex.getAnalysisState(schedulingCommit.getBranchName()).getState());
	}

	/**
	 * Initializes {@link #latestCodeTimestamp} with the timestamp of the newest {@link TokenElementIndex} that exists on the given commit's
	 * branch at or before the {@link CommitDescriptor#getTimestamp()}. If no
	 * {@link TokenElementIndex} exists, {@link #latestCodeTimestamp} will be empty.
	 */
	private void initializeLatestCodeTimestamp(CommitDescriptor schedulingCommit) throws StorageException {
		// The value is computed once per trigger instance. Null means not yet computed, and empty
		// means no code was found.
		if (latestCodeTimestamp != null) {
			return;
		}

		// Only the "content" branching layer of the token element index decides how recent the
		// code is.
		IBranchingLayer tokenElementBranchingLayer = openBranchingLayerInProject("content", TokenElementIndex.class);
		BranchCommitInfo newestCodeCommit = tokenElementBranchingLayer
				.getNewestCommitBeforeOrAt(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());

		if (newestCodeCommit == null) {
			latestCodeTimestamp = OptionalLong.empty();
		} else {
			latestCodeTimestamp = OptionalLong.of(newestCodeCommit.getTimestamp());
		}
	}

	/**
	 * Performs the voting after the input has been persisted.
	 */
	protected abstract void performVoting(SchedulingParameters schedulingParams, VotingInput input)
			throws StorageException, VotingException;

	private static boolean isVotingOrDetailedLineCommentsEnabled(ConnectorConfiguration connector) {
		return isVotingEnabled(connector) || isDetailedLineCommentsEnabled(connector);
	}

	/** Tells if voting is enabled for this connector */
	public static boolean isVotingEnabled(ConnectorConfiguration connector) {
		// Voting and detailed line comments default to enabled, while the yellow-finding and
		// build-status options default to disabled.
		return isOptionEnabled("Enable Voting", true, connector);
	}

	/** Tells if detailed line comments are enabled for this connector */
	public static boolean isDetailedLineCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Detailed Line Comments", true, connector);
	}

	/** Tells if comments aggregation is enabled for this connector */
	public static boolean isCommentAggregationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Aggregate Findings in Single Comment", true, connector);
	}

	/** Tells if yellow findings should be ignored for votes */
	protected static boolean isIgnoreYellowFindingsForVotesEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Votes", false, connector);
	}

	/** Tells if yellow findings should be ignored for comments */
	protected static boolean isIgnoreYellowFindingsForCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Comments", false, connector);
	}

	/** Tells if build status votes are enabled for this connector */
	protected static boolean isVoteAsBuildStatusEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Vote as build status", false, connector);
	}

	/** Options for position of the Melnevo badge on review platforms such as Bitbucket, GitHub or GitLab */
	public enum EFindingsBadgePosition {
		TOP, BOTTOM
	}

	/** Get the position of the findings badge in the Markdown summary if configured */
	protected static EFindingsBadgePosition getFindingsBadgePosition(ConnectorConfiguration connector) {
		String optionValue = connector.getOptionValue("Findings badge position");
		if (optionValue == null) {
			return WebHookBasedGitRepositoryConnectorDescriptorBase.FINDINGS_BADGE_POSITION_DEFAULT;
		}
		// valueOf requires the exact constant name, TOP or BOTTOM. Any other value throws
		// IllegalArgumentException.
		return EFindingsBadgePosition.valueOf(optionValue);
	}

	private static boolean isOptionEnabled(String optionName, boolean defaultValue, ConnectorConfiguration connector) {
		String optionValue = connector.getOptionValue(optionName);
		if (optionValue == null) {
			return defaultValue;
		}
		// Any value other than a case-insensitive "true" counts as disabled, including typos.
		return Boolean.parseBoolean(optionValue);
	}

	/** Find the connector for the given repository identifier. */
	protected abstract Optional<ConnectorConfiguration> getConnector(String repositoryIdentifier) throws StorageException;

	/** Creates the review comment trigger parameters for the given commit. */
	protected ReviewCommentTriggerParameters createReviewCommentTriggerParameters(CommitDescriptor commit)
			throws StorageException {
		return ReviewCommentTriggerParameters.create(commit, openProjectStorageSystem());
	}

	/** Stores parameters calculated or needed during scheduling. */
	protected static class SchedulingParameters {
		/** The commit for which the voting was scheduled. */
		public final CommitDescriptor schedulingCommit;

		/** Connector the repository is mapped to. */
		public final ConnectorConfiguration connector;

		/** Point to a commit-specific dashboard in Melnevo. */
		public final MelnevoCommitLinkProvider linkProvider;

		/** Latest {@link ParentedCommitDescriptor} for {@link #connector} on the branch of {@link #schedulingCommit} */
		public final ParentedCommitDescriptor latestCommitForConnector;

		/** {@link RepositoryLogEntry} for the {@link #latestCommitForConnector} {@link ParentedCommitDescriptor} */
		public final RepositoryLogEntry latestLogForConnector;

		/**
		 * The constructor is private, so only the enclosing trigger creates these parameters.
		 */
		private SchedulingParameters(CommitDescriptor schedulingCommit, ParentedCommitDescriptor latestCommitForConnector,
				RepositoryLogEntry latestLogForConnector, ConnectorConfiguration connector,
				MelnevoCommitLinkProvider linkProvider) {
			this.schedulingCommit = schedulingCommit;
			this.latestCommitForConnector = latestCommitForConnector;
			this.latestLogForConnector = latestLogForConnector;
			this.connector = connector;
			this.linkProvider = linkProvider;
		}

		/** Creates a {@link HistoryAccessOption} from the scheduling commit */
		public HistoryAccessOption getHistoryAccessOption() {
			return HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		}
	}
}
