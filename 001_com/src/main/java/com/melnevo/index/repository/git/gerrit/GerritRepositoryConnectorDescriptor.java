package com.melnevo.index.repository.git.gerrit;

import com.google.common.net.UrlEscapers;
import com.melnevo.index.repository.git.LsRemoteGitProxy;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;

/** {@link IRepositoryConnectorDescriptor} for Gerrit repositories. */
public class GerritRepositoryConnectorDescriptor extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	/** Human readable name for the patterns included in votes option. */
	/* package */ static final String VOTE_INCLUDE_PATTERNS_OPTIONS_NAME = "Vote Include Patterns";
	/** Identifier for the patterns included in votes in the blocks. */
	/* package */ static final String VOTE_INCLUDE_PATTERNS_PARAMETER_NAME = "vote-includes";

	/** Human readable name for the number of ref batches. */
	private static final String NUMBER_OF_REF_BATCHES_FOR_UPDATES_OPTION_NAME = "Number of Ref Batches For Updates";
	/** Identifier for the number of ref batches in blocks. */
	public static final String NUMBER_OF_REF_BATCHES_PARAMETER_NAME = "ref-batches";
	/** The default number of ref batches. */
	private static final int NUMBER_OF_REF_BATCHES_DEFAULT = 1;

	/** The identifier for the Gerrit Rest Client authentication mode parameter. */
	public static final String REST_CLIENT_AUTHENTICATION_MODE_PARAMETER = "rest-client-authentication";

	/** The identifier for the Gerrit Rest Client authentication attribute. */
	public static final String REST_CLIENT_AUTHENTICATION_MODE_ATTRIBUTE = "mode";

	/** The identifier for the review label parameter. */
	public static final String REVIEW_LABEL_PARAMETER = "review";

	/** The identifier for the review label attribute. */
	public static final String REVIEW_LABEL_ATTRIBUTE = "label";

	/** The identifier for the voting enabled parameter. */
	public static final String ENABLE_VOTING_PARAMETER = "enable-voting";

	/** The identifier for the enabled attribute in the voting enabled parameter. */
	public static final String ENABLE_VOTING_ATTRIBUTE = "enabled";

	/** The identifier for the detailed line comments enabled parameter. */
	public static final String DETAILED_LINE_COMMENTS_ENABLED_PARAMETER = "detailed-line-comments";

	/** The identifier for the enabled attribute in the detailed line comments enabled parameter. */
	public static final String DETAILED_LINE_COMMENTS_ENABLED_ATTRIBUTE = "enabled";

	/** The identifier for the comment aggregation enabled parameter. */
	public static final String COMMENT_AGGREGATION_ENABLED_PARAMETER = "comment-aggregation";

	/** The identifier for the enabled attribute in the comment aggregation parameter. */
	public static final String COMMENT_AGGREGATION_ENABLED_ATTRIBUTE = "enabled";

	/** The identifier for the ignore yellow findings for votes enabled parameter. */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER = "ignore-yellow-findings-for-votes";

	/**
	 * The identifier for the enabled attribute in the 'ignore yellow findings for votes' enabled parameter.
	 */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_ATTRIBUTE = "enabled";

	/** The identifier for the ignore yellow findings for comments enabled parameter. */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER = "ignore-yellow-findings-for-comments";

	/**
	 * The identifier for the enabled attribute in the 'ignore yellow findings for comments' enabled parameter.
	 */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_ATTRIBUTE = "enabled";

	/** Configuration option for the Gerrit project name. */
	public static final String GERRIT_PROJECT_NAME = "Project Name";

	/** The parameter for the Gerrit project name. */
	private static final String GERRIT_PROJECT_PARAMETER = "gerrit.project";

	/** The default Gerrit code review label. */
	public static final String REVIEW_LABEL_DEFAULT = "Code-Review";

	/** Configuration option for the Gerrit code review label. */
	public static final String REVIEW_LABEL_OPTION_NAME = "Review Label";

	/** Name of the minimum creation date option. */
	public static final String MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME = "Minimum Change Creation Date";

	/** The Gerrit project. */
	@ConfigExposed(name = GERRIT_PROJECT_NAME, visibility = EConfigVisibility.DEFAULT, description = "The Gerrit project that should be analysed")
	private String project;

	/** The optional cookies for the Gerrit connection. */
	@ConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Pattern: (<domain>:)?<name>=<value>", multilineText = true)
	private final List<String> cookies = new ArrayList<>();

	/** Optional read timeout in seconds for the Gerrit connection. */
	@ConfigExposed(name = "Read Timeout", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The timeout (in seconds) used for reading data from Gerrit.")
	private int readTimeoutSeconds = 360;

	/** The Gerrit Rest Client authentication mode to use. */
	@ConfigExposed(name = "Authentication Mode", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The mode to use for authentication (choose basic fallback mode if regular basic mode does not work)")
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/** The number of ref batches fetched from Gerrit for each update run. */
	@ConfigExposed(name = NUMBER_OF_REF_BATCHES_FOR_UPDATES_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Defines the number of separate parts the refs are fetched "
			+ "from Gerrit. Can be between 1-100, but 100 must be cleanly dividable by the given number. "
			+ "DO NOT CHANGE THIS, unless you know exactly what you are doing.")
	private int numberOfRefSplits = NUMBER_OF_REF_BATCHES_DEFAULT;

	/** The Gerrit code review label used to upload feedback to Gerrit. */
	@ConfigExposed(name = REVIEW_LABEL_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The review label used to upload feedback to Gerrit.")
	private String reviewLabel = REVIEW_LABEL_DEFAULT;

	/** The regular expressions a file path has to match at least one of to be included in votes. */
	@ConfigExposed(name = VOTE_INCLUDE_PATTERNS_OPTIONS_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Only patchsets that added/changed/deleted files that match one of"
			+ " these include patterns will be voted on.", multilineText = true)
	private final List<String> voteIncludePatterns = new ArrayList<>();

	/** The minimum creation date for changes to be considered. */
	@ConfigExposed(name = MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME, visibility = EConfigVisibility.EXPERT, description =
			"If this is set, the first analysis run will only consider open changes created after the "
					+ "given date. Changes that have been closed before the time of the first analysis "
					+ "run will be discarded completely.")
	private String minimumCreationDate;

	/** Constructor. */
	public GerritRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GERRIT);
		autoExpose();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GerritChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return GerritContentUpdater.class.getName();
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.addBlockParameter(GERRIT_PROJECT_PARAMETER, project);
		trigger.addBlockParameters("cookie." + "cookie-string", cookies);
		trigger.addBlockParameter("read", "timeout", String.valueOf(readTimeoutSeconds));
		trigger.addBlockParameter(NUMBER_OF_REF_BATCHES_PARAMETER_NAME,
				"value", Integer.toString(numberOfRefSplits));

		// The parameter is emitted only when a date is configured. Leaving it out means no lower
		// bound is applied to changes.
		if (minimumCreationDate != null) {
			trigger.addBlockParameter("minimum-creation-date-and-revision",
					"value", minimumCreationDate);
		}

		// The Gerrit-specific parameters are added before the shared ones from the base class.
		super.setCommonParameters(trigger);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		// Fix project names starting with "a/"
		// Ensure that the project does not start with a/a/ after fixing it
		if (StringUtils.startsWithIgnoreCase(project, "a/") && !StringUtils.startsWithIgnoreCase(project, "a/a/")) {
			project = "a/" + project;
		}
	}

	@Override
	protected void validateRemoteRepository(String url, LsRemoteGitProxy proxy) throws GitAPIException,
			InvalidRemoteException, TransportException, IOException, MalformedURLException, RepositoryException,
			URISyntaxException, ConnectorValidationException {

		// The project must be non-empty before any remote call. Otherwise existsProject would
		// compare against an empty or null name.
		if (org.solmerio.lib.commons.string.StringUtils.isEmpty(project)) {
			throw new ConnectorValidationException("No Gerrit project was specified");
		}

		// The project's existence is checked through the REST API first, so a wrong project name
		// gets its own message instead of a generic git transport error.
		if (!existsProject(url)) {
			throw new ConnectorValidationException("The specified project '" + project + "' is not a valid Gerrit " +
					"project");
		}

		String projectUrl = org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(url, "/") + project;
		super.validateRemoteRepository(projectUrl, proxy);
	}

	/** Returns whether the configured Gerrit project exists in the Gerrit instance at the given URL. */
	protected boolean existsProject(String url) throws URISyntaxException, ConnectorValidationException {
		// The existence check runs with the credentials, the configured cookies, the timeout and
		// the authentication mode.
		GerritRestClient gerritRestClient = new GerritRestClient(
				url,
				username,
				password,
				cookies,
				readTimeoutSeconds,
				authenticationMode);
		for (ProjectInfo projectInfo : gerritRestClient.getProjects()) {
			if (projectInfo.id.equals(UrlEscapers.urlPathSegmentEscaper()
					.escape(org.solmerio.lib.commons.string.StringUtils.stripPrefix(project, "a/")))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);

		TriggerBuilder emptyCommitResultUploadTrigger = buildTrigger(GerritEmptyCommitResultUploadTrigger.class);
		// The generic "commit-tree" index is renamed to this repository's own commit tree index,
		// so the trigger reads this connector's history.
		emptyCommitResultUploadTrigger.renameIndex("commit-tree",
				CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier));
		// This upload trigger is created once for each repository, unlike the blacklist trigger
		// below.
		proxy.createTrigger(emptyCommitResultUploadTrigger, repositoryIdentifier);

		TriggerBuilder blackListFindingTriggerBuilder = buildTrigger(GerritFindingBlacklistTrigger.class);
		blackListFindingTriggerBuilder.renameIndex("commit-tree",
				CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier));
		// The blacklist trigger is created without a repository identifier and only once per
		// project. Repeated connectors of this kind reuse the trigger that already exists.
		if (!proxy.isTriggerAlreadyCreated(blackListFindingTriggerBuilder.getSimpleBlockName())) {
			proxy.createTrigger(blackListFindingTriggerBuilder);
		}
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GerritAnalysisResultUploadTrigger.class;
	}

	private TriggerBuilder buildTrigger(Class<? extends GerritTriggerBase> clazz) {
		// A raw cast is needed because TriggerBuilder's constructor type does not accept the
		// wildcard class directly. All Gerrit triggers run with parallel concurrency.
		TriggerBuilder trigger = new TriggerBuilder((Class) clazz,
				ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameter(IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER,
				IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_ATTRIBUTE,
				Boolean.toString(ignoreYellowFindingsForVotesEnabled));
		trigger.addBlockParameter(IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER,
				IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_ATTRIBUTE,
				Boolean.toString(ignoreYellowFindingsForCommentsEnabled));
		trigger.addBlockParameter(ENABLE_VOTING_PARAMETER, ENABLE_VOTING_ATTRIBUTE,
				Boolean.toString(votingEnabled));
		trigger.addBlockParameter(DETAILED_LINE_COMMENTS_ENABLED_PARAMETER, DETAILED_LINE_COMMENTS_ENABLED_ATTRIBUTE,
				Boolean.toString(detailedLineCommentsEnabled));
		trigger.addBlockParameter(COMMENT_AGGREGATION_ENABLED_PARAMETER, COMMENT_AGGREGATION_ENABLED_ATTRIBUTE,
				Boolean.toString(commentAggregationEnabled));
		trigger.addBlockParameter(REVIEW_LABEL_PARAMETER, REVIEW_LABEL_ATTRIBUTE, reviewLabel);
		trigger.addBlockParameter(REST_CLIENT_AUTHENTICATION_MODE_PARAMETER,
				REST_CLIENT_AUTHENTICATION_MODE_ATTRIBUTE, authenticationMode.toString());
		// The trigger receives the account identifier rather than the raw username and password.
		trigger.addBlockParameter("auth.account-credentials", accountIdentifier.getAccountIdentifier());
		trigger.addBlockParameters(VOTE_INCLUDE_PATTERNS_PARAMETER_NAME, "pattern", voteIncludePatterns);
		return trigger;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// The batch count must lie in 1..100 and divide 100 exactly. For example, 4 and 25 pass,
		// while 3 fails because 100 % 3 is 1. The range check comes first so that a zero never
		// reaches the modulo.
		if (numberOfRefSplits > 100 || numberOfRefSplits < 1) {
			throw new ConnectorValidationException(
					NUMBER_OF_REF_BATCHES_FOR_UPDATES_OPTION_NAME + " must be in the range 1 - 100.");
		} else if (100 % numberOfRefSplits != 0) {
			throw new ConnectorValidationException(
					NUMBER_OF_REF_BATCHES_FOR_UPDATES_OPTION_NAME + " invalid. 100 must be "
							+ "divisible without remainder by the configured number!");
		}

		// A minimum creation date, if one is set, must pass the same revision-or-date validation
		// as the block parameter it feeds.
		validateRevisionOrDate(minimumCreationDate, "minimum-creation-date-and-revision");
	}

	@Override
	public String getRepositoryUrl() {
		// Empty parts are skipped, so a missing path suffix does not produce a double separator.
		return concatenateAllNonEmpty(url, pathSuffix, project);
	}

	/** Retrieve the Project name of a Gerrit Repository Connector configdesc from its {@link ConnectorConfiguration}. */
	public static String getGerritProjectName(ConnectorConfiguration connectorConfiguration) {
		return connectorConfiguration.getOptionValue(GERRIT_PROJECT_NAME);
	}

}
