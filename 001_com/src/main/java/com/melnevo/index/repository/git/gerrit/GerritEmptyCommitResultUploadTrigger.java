/*
 * Votes on Gerrit commits that turn out to be empty after the commit tree changes. The process
 * method scans the added or changed keys of the commit-tree delta. It keeps keys shaped
 * "branch:hash" on Gerrit branches whose tree node is in the EMPTY state. It then drops commits
 * that were already voted on successfully, commits whose branch analysis state is not relevant for
 * voting, and commits that are not the latest on their branch. For each remaining commit, a
 * VotingRecorder runs executeVoting, which uploads results through GerritAnalysisResultUploader.
 * setContentIndex must supply the commit-tree index and delta before process runs.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecorder;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Triggered on every commit of a gerrit project, becomes active if it is an
 * empty commit.
 */
@ASolmeRioProcessor(description = "Triggered on every commit for a Gerrit project, becomes active if commit is empty")
public class GerritEmptyCommitResultUploadTrigger extends GerritTriggerBase {

	/**
	 * A key matches only when it holds exactly one colon with non-empty text on both sides. For
	 * example, "feature:abc123" yields branchName "feature" and commitHash "abc123", while "a:b:c"
	 * and ":abc" fail to match and are skipped.
	 */
	private static final Pattern KEY_PATTERN = Pattern.compile("^(?<branchName>[^:]+):(?<commitHash>[^:]+)$");

	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global")
	public ServerOptionIndex serverOptionIndex;

	/** Index containing the contents. */
	public CommitTreeIndex commitTreeIndex;

	/** The delta index describing the changes. */
	private KeyDelta commitTreeDelta;

	@ASolmeRioFieldParameter(parameter = "projects", attribute = "r-global")
	public ProjectIndex projectIndex;

	/** The meta information for the current project. */
	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index")
	public MetaIndex projectMetaIndex;

	/**
	 * The commit-tree parameter is required exactly once. It provides both the index and the delta
	 * that process reads.
	 */
	@ASolmeRioParameter(name = "commit-tree", minOccurrences = 1, maxOccurrences = 1)
	public void setContentIndex(@ASolmeRioAttribute(name = "r-index", description = "The index.") CommitTreeIndex commitTreeIndex,
			@ASolmeRioAttribute(name = "delta", description = "The commitTreeDelta.") KeyDelta commitTreeDelta) {
		this.commitTreeIndex = commitTreeIndex;
		this.commitTreeDelta = commitTreeDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// In shadow mode the trigger does nothing, so no votes or comments are produced.
		if (ShadowModeOption.isShadowModeEnabled(serverOptionIndex)) {
			return null;
		}

		// The check runs before any index is read, so disabled projects cost nothing.
		if (!isVotingOrCommentingEnabled()) {
			// Fast track no voting or commenting: In this case we don't have
			// vote records and therefore nothing to check. So return control
			// immediately.
			return null;
		}

		// Only keys added or changed in this delta are considered; unchanged commits are never
		// re-voted here.
		List<String> addedOrChangedKeysAsStrings = this.commitTreeDelta.getAddedOrChangedKeysAsStrings();

		var projectAlias = ProjectUtils.resolveProjectAlias(projectName, projectIndex);

		// The connector is resolved once before the loop. It fails an assertion if the project has
		// more than one Gerrit connector.
		String gerritRepositorIdentifier = getGerritRepositoryConnectorId(projectMetaIndex);

		for (String key : addedOrChangedKeysAsStrings) {
			Matcher matcher = KEY_PATTERN.matcher(key);
			if (!matcher.matches()) {
				continue;
			}
			String branchName = matcher.group("branchName");
			String commitHash = matcher.group("commitHash");
			// Keys on branches that GerritUtils does not treat as Gerrit branches are ignored.
			if (!GerritUtils.isGerritBranch(branchName)) {
				continue;
			}

			// The tree is loaded inside the loop, once for each key that passes the checks above.
			CommitTree commitTree = commitTreeIndex.loadTree();
			ICommitTreeNode node = commitTree.getNodeByRevision(new CommitTreeRevision(commitHash, branchName));

			// Only commits whose node is in the EMPTY state continue on to voting.
			if (node.getState() != ECommitTreeNodeState.EMPTY) {
				continue;
			}

			// Built from the inherited flags, so each iteration gets the same values.
			GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(isIgnoreYellowFindingsForVotesEnabled,
					isIgnoreYellowFindingsForCommentsEnabled, isDetailedLineCommentsEnabled, isVotingEnabled);

			// The scheduling commit identifies the commit by branch name plus the node's adjusted
			// timestamp, not by its hash.
			CommitDescriptor schedulingCommit = new CommitDescriptor(node.getRevision().getBranchName(),
					node.getAdjustedTimestamp().getAsLong());

			// The three checks are: already successfully voted, branch analysis state outside
			// VOTING_OR_COMMENTING_RELEVANT_STATES, or a newer commit on the branch in the tree.
			// Any one of them skips the commit.
			if (votingRecordIndex.isMarkedAsSuccessfullyVoted(schedulingCommit) ||
					!VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_OR_COMMENTING_RELEVANT_STATES.contains(
							branchAnalysisStateIndex.getAnalysisState(schedulingCommit.getBranchName()).getState()) ||
					CommitVotingTriggerBase.isNotLatestCommitOnBranch(schedulingCommit, commitTree)) {
				continue;
			}
			// The recorder wraps the upload; executeVoting's boolean tells it whether voting was
			// attempted.
			new VotingRecorder(votingRecordIndex, schedulingCommit).record(
					() -> executeVoting(gerritRepositorIdentifier, gerritConfigurationParameters, schedulingCommit,
							projectAlias));
		}
		return null;
	}

	/**
	 * Uploads findings to gerrit
	 *
	 * @return Whether voting was attempted, even if it failed.
	 */
	private boolean executeVoting(String gerritRepositorIdentifier,
			GerritConfigurationParameters gerritConfigurationParameters, CommitDescriptor schedulingCommit, String projectAlias)
			throws StorageException, VotingException {
		// Links point at the latest commit on the branch rather than at the scheduling commit's
		// timestamp.
		var linkProvider = new MelnevoCommitLinkProvider(BaseUrlOption.getBaseUrl(serverOptionIndex), projectAlias,
				CommitDescriptor.latestOnBranch(schedulingCommit.getBranchName()));

		ReviewCommentEngine reviewCommentEngine = createReviewCommentEngine(schedulingCommit, linkProvider);

		GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(schedulingCommit, "",
				reviewLabel, ERestClientAuthenticationMode.fromId(restClientAuthenticationModeName), indexes,
				reviewCommentTriggerParameters.trackedFindingsByIdIndex, gerritConfigurationParameters, linkProvider,
				getAccountCredentials(), voteIncludeSupport, gerritRepositorIdentifier, reviewCommentEngine);

		gerritAnalysisResultUploader.execute();
		// True is returned whenever execute finishes; storage and voting failures propagate as
		// exceptions instead.
		return true;
	}

	/**
	 * Reads all Gerrit connectors from the project's meta index and asserts there is at most one.
	 * It then returns the identifier of the connector that CollectionUtils.getAny picks.
	 */
	public static String getGerritRepositoryConnectorId(MetaIndex projectMetaIndex) throws StorageException, AssertionError {
		List<ConnectorConfiguration> connectors = GerritAnalysisResultUploadTrigger.getAllGerritConnectors(projectMetaIndex);

		CCSMAssert.isFalse(connectors.size() > 1,
				"Only ever works for a single gerrit connector per project. Using more than one is not supported.");

		return CollectionUtils.getAny(connectors).getIdentifier();
	}
}
