package com.melnevo.index.repository.git.gerrit;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.comments.IFindingClusterStrategy;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Base processor for Gerrit triggers. */
public abstract class GerritTriggerBase extends SolmeRioProcessorBase {

	/**
	 * Branch analysis state index for persisting the last analyzed commit on each
	 * branch to find new commits during analysis
	 */
	@ASolmeRioFieldParameter(parameter = "branch-analysis-state-index", attribute = "r-index")
	public BranchAnalysisStateIndex branchAnalysisStateIndex;

	/** The Melnevo project name. */
	@ASolmeRioFieldParameter(parameter = "projectname", attribute = "autowired")
	public String projectName;

	/** Index of external credentials. */
	@ASolmeRioFieldParameter(parameter = "external-credentials", attribute = "r-global")
	public ExternalCredentialsIndex externalCredentialsIndex;

	/** Ignore yellow findings for voting? */
	@ASolmeRioFieldParameter(parameter = "ignore-yellow-findings-for-votes", attribute = "enabled")
	public boolean isIgnoreYellowFindingsForVotesEnabled;

	/** Ignore yellow findings for commenting? */
	@ASolmeRioFieldParameter(parameter = "ignore-yellow-findings-for-comments", attribute = "enabled")
	public boolean isIgnoreYellowFindingsForCommentsEnabled;

	/** Flag whether voting is enabled */
	@ASolmeRioFieldParameter(parameter = "enable-voting", attribute = "enabled")
	public boolean isVotingEnabled;

	/**
	 * Flag for enabling detailed, line specific comments. When disabled, there will
	 * be one summary comment on the merge request instead.
	 */
	@ASolmeRioFieldParameter(parameter = "detailed-line-comments", attribute = "enabled")
	public boolean isDetailedLineCommentsEnabled;

	/**
	 * Flag whether comments should be aggregated or should be reported individually
	 * for each finding.
	 */
	@ASolmeRioFieldParameter(parameter = "comment-aggregation", attribute = "enabled")
	public boolean isCommentAggregationEnabled;

	/**
	 * Label to be used for the findings vote. This must match the label configured
	 * for the repository in Gerrit.
	 */
	@ASolmeRioFieldParameter(parameter = "review", attribute = "label", description = "The review label")
	public String reviewLabel;

	/** Mode for REST client authentication. */
	@ASolmeRioFieldParameter(parameter = "rest-client-authentication", attribute = "mode")
	public String restClientAuthenticationModeName;

	/** Account identifier for credentials to be used for REST client. */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials")
	public String accountIdentifier;

	/** Index storing the voting records for the uploaded review. */
	@ASolmeRioFieldParameter(parameter = "voting-records", attribute = "r-index")
	public VotingRecordIndex votingRecordIndex;

	/** Processor sub-block for {@link GerritIndexParameters}. */
	@ASolmeRioParameterObject
	public GerritIndexParameters indexes = new GerritIndexParameters();

	/** Processor sub-block for {@link ReviewCommentTriggerParameters}. */
	@ASolmeRioParameterObject
	public ReviewCommentTriggerParameters reviewCommentTriggerParameters = new ReviewCommentTriggerParameters();

	/** For only giving votes on certain code parts. */
	protected final IncludeExcludeAntPatternSupport voteIncludeSupport = new IncludeExcludeAntPatternSupport();

	/** Include pattern to limit the code for which votes are generated. */
	@ASolmeRioParameter(name = "vote-includes", minOccurrences = 0)
	public void addCodeIncludePattern(@ASolmeRioAttribute(name = "pattern") String pattern) {
		// Patterns accumulate across repeated "vote-includes" blocks. With no block configured,
		// the support object keeps its default, which subclasses consult through
		// voteIncludeSupport.
		voteIncludeSupport.addIncludePattern(pattern);
	}

	/**
	 * Retrieves the {@link ExternalCredentials} from the Index using the provided
	 * identifier.
	 */
	protected ExternalCredentials getAccountCredentials() throws StorageException {
		// An unknown or unresolvable account identifier fails the whole processor run with a
		// StorageException, naming the identifier, instead of falling back to anonymous access.
		return AccountBasedRepositoryConnectorBase.getExternalCredentials(accountIdentifier, externalCredentialsIndex)
				.orElseThrow(() -> new StorageException("Account doesn't exist: " + accountIdentifier));
	}

	/** Creates the {@link ReviewCommentEngine}. */
	protected ReviewCommentEngine createReviewCommentEngine(CommitDescriptor commentedCommit,
			MelnevoCommitLinkProvider linkProvider) {
		// The cluster strategy depends on the comment-aggregation flag, so toggling that flag
		// changes how findings are grouped into comments, not whether comments are posted.
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy
				.create(isCommentAggregationEnabled, reviewCommentTriggerParameters);
		return ReviewCommentEngine.create(reviewCommentTriggerParameters, findingClusterStrategy, commentedCommit,
				linkProvider);
	}

	/** Flag indicating whether either voting or commenting is enabled. */
	protected boolean isVotingOrCommentingEnabled() {
		// Only the detailed-line-comments flag counts as commenting here. Comment aggregation
		// alone does not enable processing, and neither do the yellow-finding flags.
		return isVotingEnabled || isDetailedLineCommentsEnabled;
	}
}
