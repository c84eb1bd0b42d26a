/*
 * Base descriptor for git connectors that vote on merge requests. It exposes the voting and
 * commenting options, requires branch analysis whenever voting is on, and rejects a voting setup
 * that overlaps with a voting connector in any other project. init stores the initialization
 * context, and validate later uses that context to open the global project index and load every
 * other project's connectors, so init must run before validate. configureProject registers the
 * subclass's annotation trigger, and createIndexes adds the voting record index plus the merge
 * request indexes when they are not yet present.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for all connectors for repositories we can vote on via a suitable REST API or similar.
 */
public abstract class VoteSupportingGitRepositoryConnectorDescriptorBase extends GitRepositoryConnectorDescriptor {

	/**
	 * Each option name is the label of the ConfigExposed field below that uses it, and each
	 * default constant is that field's initial value.
	 */
	public static final String ENABLE_VOTING_OPTION_NAME = "Enable Voting";
	public static final boolean ENABLE_VOTING_DEFAULT = true;

	public static final String ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME = "Enable Detailed Line Comments";
	public static final boolean ENABLE_DETAILED_LINE_COMMENTS_DEFAULT = true;
	public static final String ENABLE_COMMENT_AGGREGATION_OPTION_NAME = "Aggregate Findings in Single Comment";
	public static final boolean ENABLE_COMMENT_AGGREGATION_DEFAULT = true;
	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME = "Ignore Yellow Findings For Votes";
	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME = "Ignore Yellow Findings For Comments";
	/**
	 * Both yellow-finding defaults are false, so red and yellow findings both count for votes and
	 * comments until an option is enabled.
	 */
	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT = false;
	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT = false;
	public static final String VOTE_REQUIRED_UPLOADS_OPTION_NAME = "Partitions Required for Voting";

	/** All analysis states for which voting and commenting should be performed. */
	public static final EnumSet<EAnalysisState> VOTING_OR_COMMENTING_RELEVANT_STATES = EnumSet
			.of(EAnalysisState.CATCHUP_LIVE_ANALYSIS, EAnalysisState.LIVE_ANALYSIS, EAnalysisState.ROLLBACK_ANALYSIS);

	/**
	 * None of the voting options below is marked as requiring re-analysis when it changes.
	 */
	@ConfigExposed(name = ENABLE_VOTING_OPTION_NAME, visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "Enables Melnevo voting.")
	protected boolean votingEnabled = ENABLE_VOTING_DEFAULT;

	@ConfigExposed(name = ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME, visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, a Melnevo vote will carry a detailed comment for each generated finding that is annotated to the relevant line in the reviewed file.")
	protected boolean detailedLineCommentsEnabled = ENABLE_DETAILED_LINE_COMMENTS_DEFAULT;

	@ConfigExposed(name = ENABLE_COMMENT_AGGREGATION_OPTION_NAME, visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, a Melnevo vote will carry a detailed comment for each generated finding that is annotated to the relevant line in the reviewed file.")
	protected boolean commentAggregationEnabled = ENABLE_COMMENT_AGGREGATION_DEFAULT;

	@ConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will only consider red findings when voting.")
	protected boolean ignoreYellowFindingsForVotesEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT;

	@ConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will only consider red findings when commenting.")
	protected boolean ignoreYellowFindingsForCommentsEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT;

	/**
	 * A free-text option holding partition names separated by commas; this class stores it but
	 * does not parse it.
	 */
	@ConfigExposed(name = VOTE_REQUIRED_UPLOADS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Comma separated list of external upload partitions that are expected to be " +
			"present after a code commit to actually vote. This is used to prevent too early voting when further " +
			"external uploads are expected.")
	protected String voteRequiredUploads = "";

	/**
	 * The initialization context, needed for the overlap check. Not exposed, so it is not stored in the
	 * configuration.
	 */
	protected ConfigurationInitializationContext context;

	protected VoteSupportingGitRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		super(connectorType);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		// Kept for validate and checkForOverlappingConnectors, which dereference it; before init
		// has run it is null and validate would fail on it.
		this.context = context;
	}

	/** Default value for branch analysis, which voting requires. */
	protected boolean branchingEnabledDefaultValue() {
		// Defaults branch analysis to on, because validate rejects any configuration that has
		// voting enabled and branching disabled.
		return true;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		IndexLayer indexLayer = context.getIndexLayer();
		// Branching is checked before anything else that depends on voting, so a voting connector
		// without branch analysis fails here and never reaches the overlap scan.
		if (votingEnabled && !branchingEnabled) {
			throw new ConnectorValidationException(
					"Voting will only work if your branches are analyzed as well, so you should enable branch analysis!");
		}

		// A connector with voting disabled can never conflict, so the scan over all projects is
		// skipped.
		if (!votingEnabled) {
			return;
		}

		try {
			ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
			List<ProjectInfo> projectInfos = projectIndex.getAllProjectInfos();
			// Visits every project known to the global project index, comparing project IDs only.
			for (String projectId : CollectionUtils.map(projectInfos, ProjectInfo::getId)) {
				if (projectId.equals(getProjectId())) {
					// don't check for overlaps with our own project
					continue;
				}

				checkForOverlappingConnectors(indexLayer, projectId);
			}
		} catch (StorageException | ProjectConfigurationException e) {
			// Storage and configuration errors raised while reading other projects are reported as
			// validation failures, so the caller only has to handle one exception type.
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Checks that the project with given projectId does not contain a different connector that is also set up to post
	 * votes on the same repository. Throws a {@link ConnectorValidationException} if
	 * that is indeed the case.
	 */
	private void checkForOverlappingConnectors(IndexLayer indexLayer, String projectId)
			throws StorageException, ProjectConfigurationException {
		// Reads the other project's stored ProjectConfiguration from its meta index, then rebuilds
		// each of its connectors so their settings can be compared.
		MetaIndex projectMetaIndex = indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		for (ConnectorConfiguration connectorConfiguration : projectConfiguration
				.getConnectors()) {
			// Connectors of the other project are loaded with this connector's context but under
			// the other project's ID.
			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils
					.loadConnector(connectorConfiguration, context, projectId);

			// Only connectors that can vote are relevant; every other connector type is skipped.
			if (!(connectorDescriptor instanceof VoteSupportingGitRepositoryConnectorDescriptorBase)) {
				continue;
			}
			VoteSupportingGitRepositoryConnectorDescriptorBase voteSupportingConnectorDescriptor = (VoteSupportingGitRepositoryConnectorDescriptorBase) connectorDescriptor;
			// A conflict needs both conditions: the other connector also has voting enabled, and
			// its overlap string is equal to ours. The first conflict found throws, which names
			// the other project and ends the scan.
			if (voteSupportingConnectorDescriptor.votingEnabled && getOverlapCriteria()
					.equals(voteSupportingConnectorDescriptor.getOverlapCriteria())) {
				throw new ConnectorValidationException(
						"The project '" + projectConfiguration.getName()
								+ "' already contains a connector that is configured to vote on the same repository as "
								+ "this connector. This is not supported, please make sure that only one voting connector is "
								+ "configured for any project.");
			}
		}
	}

	/**
	 * Retrieve the criteria that is used to check whether two given git based connectors overlap, i.e. whether they
	 * point to the same repository.
	 * <p>
	 * The criteria consist of the repository url, the code include patterns and the branch include and exclude
	 * patterns. Two connectors with equal criteria are considered to overlap.
	 */
	protected String getOverlapCriteria() {
		// Builds one labelled line per criterion, so two connectors overlap only when all four
		// values match.
		StringBuilder overlapCriteria = new StringBuilder();

		overlapCriteria.append("repositoryUrl: ");
		overlapCriteria.append(getRepositoryUrl());
		overlapCriteria.append("\ncodeIncludePatterns: ");
		// Patterns are sorted before they are appended, so the order of entries does not matter.
		// For example, include patterns [src/b, src/a] and [src/a, src/b] give the same string and
		// are treated as an overlap.
		overlapCriteria.append(CollectionUtils.sort(codeIncludePatterns));
		overlapCriteria.append("\nbranchIncludePatterns: ");
		overlapCriteria.append(CollectionUtils.sort(branchIncludePatterns));
		overlapCriteria.append("\nbranchExcludePatterns: ");
		overlapCriteria.append(CollectionUtils.sort(branchExcludePatterns));

		return overlapCriteria.toString();
	}

	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// The voting record index is always created here. The two merge request indexes are
		// created only if the proxy does not report them as already created, which avoids creating
		// them a second time when another connector has done so.
		proxy.createProjectIndex(VotingRecordIndex.class);
		if (!proxy.isProjectIndexAlreadyCreated(MergeRequestIndex.class)) {
			proxy.createProjectIndex(MergeRequestIndex.class);
		}
		if (!proxy.isProjectIndexAlreadyCreated(MergeRequestDeltaIndex.class)) {
			proxy.createProjectIndex(MergeRequestDeltaIndex.class);
		}
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);
		// The annotation trigger is added for every EAnalysisState value, not only for the states
		// in VOTING_OR_COMMENTING_RELEVANT_STATES.
		for (EAnalysisState state : EAnalysisState.values()) {
			proxy.addPostRevisionAnalysisTrigger(state, getMergeRequestAnnotationTriggerClass());
		}
	}

	/**
	 * Supplies the CommitVotingTriggerBase subtype that configureProject registers as a
	 * post-revision analysis trigger.
	 */
	protected abstract Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass();
}
