/*
 * Connects Gerrit to the template steps of CommitVotingTriggerBase for a scheduled commit.
 * calculateVotingInput reads the Gerrit connector options and stored credentials, builds a
 * GerritAnalysisResultUploader, and returns it paired with the voting input it computed.
 * persistVotingInput and performVoting take that Pair and hand the input back to the same
 * uploader, so all three steps share one uploader instance. The relevance checks admit only
 * commits on Gerrit branches, and only log entries whose repository identifier matches a Gerrit
 * connector configured in the project.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.comments.IFindingClusterStrategy;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Triggers analysis result uploads into Gerrit.
 */
public class GerritAnalysisResultUploadTrigger
		extends CommitVotingTriggerBase<Pair<GerritAnalysisResultUploader, GerritVotingInput>> {

	/**
	 * Credentials are checked before any review comment machinery is built, so a missing account
	 * fails fast with a VotingException rather than after index setup.
	 */
	@Override
	protected Pair<GerritAnalysisResultUploader, GerritVotingInput> calculateVotingInput(
			SchedulingParameters schedulingParams) throws StorageException, VotingException {
		GerritIndexParameters indexes = createGerritIndexParameters(schedulingParams);

		ConnectorConfiguration connector = schedulingParams.connector;
		// The credential lookup returns an empty Optional if no credentials are stored for the
		// configured account.
		Optional<ExternalCredentials> accountCredentialsOptional = getGerritAccountCredentials(connector, indexLayer);
		// A missing credential entry is turned into VotingException.Error, so no upload is
		// attempted without an account.
		if (!accountCredentialsOptional.isPresent()) {
			throw new VotingException.Error("Gerrit account credentials not found");
		}
		ExternalCredentials externalCredentials = accountCredentialsOptional.get();

		// isVotingEnabled is read here and again for the cluster strategy, so both see the same
		// connector setting.
		GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
				isIgnoreYellowFindingsForVotesEnabled(connector),
				isIgnoreYellowFindingsForCommentsEnabled(connector),
				isDetailedLineCommentsEnabled(connector),
				isVotingEnabled(connector)
		);

		// One parameter object built for the scheduling commit feeds the cluster strategy, the
		// comment engine and, through its trackedFindingsByIdIndex, the uploader, so all of them
		// work from the same findings.
		ReviewCommentTriggerParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(schedulingParams.schedulingCommit);
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(
				isVotingEnabled(connector),
				reviewCommentTriggerParameters
		);
		ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(
				reviewCommentTriggerParameters,
				findingClusterStrategy,
				schedulingParams.schedulingCommit,
				schedulingParams.linkProvider
		);

		GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
				schedulingParams.schedulingCommit, jobDescriptor.getParameter(),
				getReviewLabel(connector), getRestClientAuthenticationMode(connector),
				indexes, reviewCommentTriggerParameters.trackedFindingsByIdIndex,
				gerritConfigurationParameters, schedulingParams.linkProvider,
				externalCredentials, getVoteIncludePatterns(connector),
				connector.getIdentifier(), reviewCommentEngine
		);
		// The uploader travels with its input in the Pair so the later persist and upload steps
		// reuse the instance that computed it.
		return Pair.createPair(
				gerritAnalysisResultUploader,
				gerritAnalysisResultUploader.calculateVotingInput()
		);
	}

	@Override
	protected void persistVotingInput(
			SchedulingParameters schedulingParams,
			Pair<GerritAnalysisResultUploader, GerritVotingInput> input
	) throws StorageException {
		// The first element of the Pair is the uploader built in calculateVotingInput, and it
		// stores its own second element.
		GerritAnalysisResultUploader gerritAnalysisResultUploader = input.getFirst();
		gerritAnalysisResultUploader.persistVotingInput(input.getSecond());
	}

	@Override
	protected void performVoting(
			SchedulingParameters schedulingParams,
			Pair<GerritAnalysisResultUploader, GerritVotingInput> input) throws VotingException, StorageException {
		// Uploading goes through the same uploader that computed and persisted this input.
		GerritAnalysisResultUploader gerritAnalysisResultUploader = input.getFirst();
		gerritAnalysisResultUploader.uploadVotingInput(input.getSecond());
	}

	private GerritIndexParameters createGerritIndexParameters(SchedulingParameters schedulingParams) throws StorageException {
		// The storage system is opened for the job's project name, and the history access option
		// comes from the scheduling parameters.
		SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getProjectName());
		return new GerritIndexParameters(projectStorageSystem, schedulingParams.getHistoryAccessOption());
	}

	@Override
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		// A commit counts only if its branch is a Gerrit branch and its log entry's repository
		// identifier does not begin with "Finding blacklist uploads"; StringUtils.startsWith
		// returns false for a null identifier, so such entries are not excluded.
		return GerritUtils.isGerritBranch(commit.getBranchName()) &&
				!StringUtils.startsWith(repositoryLogIndex.getEntry(commit).getRepositoryIdentifier(), "Finding blacklist uploads");
	}

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		// A log entry is relevant exactly when its repository identifier names one of the
		// project's Gerrit connectors.
		return getGerritConnector(repositoryLogEntry.getRepositoryIdentifier()).isPresent();
	}

	@Override
	protected Optional<ConnectorConfiguration> getConnector(String repositoryIdentifier) throws StorageException {
		return getGerritConnector(repositoryIdentifier);
	}

	/**
	 * Returns the Gerrit account credentials. The Gerrit connector configuration is required as parameter since there
	 * might be multiple Gerrit connectors.
	 */
	public static Optional<ExternalCredentials> getGerritAccountCredentials(
			ConnectorConfiguration gerritConnector,
			IndexLayer indexLayer) throws StorageException {
		// An empty Optional is returned if no credentials are stored under this account.
		String accountId = gerritConnector.getOptionValue("Account");
		// The "Account" option value is the key into the global credentials index; a null lookup
		// result becomes an empty Optional.
		ExternalCredentialsIndex externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		return Optional.ofNullable(externalCredentialsIndex.getExternalCredentials(accountId));
	}

	/**
	 * Returns the authentication mode for the Gerrit REST client.
	 */
	public static ERestClientAuthenticationMode getRestClientAuthenticationMode(ConnectorConfiguration gerritConnector) {
		// The raw "Authentication Mode" option string is converted by
		// ERestClientAuthenticationMode.fromId.
		return ERestClientAuthenticationMode.fromId(gerritConnector.getOptionValue("Authentication Mode"));
	}

	private static String getReviewLabel(ConnectorConfiguration gerritConnector) {
		String reviewLabel = gerritConnector.getOptionValue("Review Label");

		// Only a null option falls back to "Code-Review"; an empty string is passed on unchanged
		// because Optional.ofNullable only treats null as absent.
		return Optional.ofNullable(reviewLabel).orElse("Code-Review");
	}

	private static IncludeExcludeAntPatternSupport getVoteIncludePatterns(ConnectorConfiguration gerritConnectorConfiguration) {
		String includeListString = gerritConnectorConfiguration.getOptionValue("Vote Include Patterns");

		IncludeExcludeAntPatternSupport includePatterns = new IncludeExcludeAntPatternSupport();
		// A null or empty option returns a pattern support with no include patterns added.
		if (StringUtils.isEmpty(includeListString)) {
			return includePatterns;
		}

		// Each entry parsed from the option string is added as an include pattern, in list order.
		CollectionOptionDescriptorBase.parseStringToListOfStrings(includeListString).forEach(includePatterns::addIncludePattern);
		return includePatterns;
	}

	/**
	 * Returns the {@link ConnectorConfiguration} for the Gerrit repository for which the given repository identifier was
	 * used when creating the log entry.
	 */
	private Optional<ConnectorConfiguration> getGerritConnector(String repositoryIdentifier) throws StorageException {
		List<ConnectorConfiguration> gerritConnectors = getAllGerritConnectors(metaIndex);
		// Matching uses exact equality of connector identifiers; findAny returns some match if
		// several connectors share an identifier, and empty if none do.
		return gerritConnectors.stream().filter(
				connector -> connector.getIdentifier().equals(repositoryIdentifier)
		).findAny();
	}

	/** Returns all configured Gerrit connectors in the project. */
	public static List<ConnectorConfiguration> getAllGerritConnectors(MetaIndex projectMetaIndex) throws StorageException {
		// Connectors are picked from the project configuration by the readable name of the GERRIT
		// connector type.
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);
		return config.getConnectorsByName(ERepositoryConnector.GERRIT.getReadableName());
	}
}
