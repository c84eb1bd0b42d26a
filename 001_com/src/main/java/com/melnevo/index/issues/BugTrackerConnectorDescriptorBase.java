package com.melnevo.index.issues;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.CredentialsBasedConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Base class for Bug Trackers */
public abstract class BugTrackerConnectorDescriptorBase extends CredentialsBasedConnectorDescriptorBase {

	/** Name of setting to configure the issue id pattern */
	public static final String ISSUE_ID_PATTERN = "Issue ID pattern";

	/** Name of setting for transformations on the issue ids */
	public static final String ISSUE_ID_TRANSFORMATION = "Issue ID transformation";

	/** The interval to use for polling the bug tracker server in seconds. */
	@ConfigExposed(name = "Polling interval (seconds)", visibility = EConfigVisibility.ADVANCED, description = "The interval used for polling the server (default: 600).", changeRequiresReAnalysis = false)
	private int pollingIntervalSeconds = 600;

	/** Pattern to extract issue IDs from commit messages. */
	@ConfigExposed(name = ISSUE_ID_PATTERN, visibility = EConfigVisibility.ADVANCED, description = "The pattern used to recognize issue IDs in a commit message. "
			+ "This is a regular expression that must contain one or more capturing groups (enclosed in parentheses). "
			+ "Each capturing group matched in a commit message will be considered an issue linked to that commit. "
			+ "An example would be 'CR#[ :]*(\\d+)' which would link the issue '42' to the commit 'CR#42 fixed build'. "
			+ "Use '(?:...)' to write non-capturing groups. "
			+ "Leave this empty to deactivate the mapping feature.")
	protected String crIssuePattern = null;

	/** Transformation of the matched issue IDs. */
	@ConfigExposed(name = ISSUE_ID_TRANSFORMATION, visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the issue IDs. Example: 'FOO-(\\d+) -> BAR-$1'")
	private PairList<String, String> issueIdTransformation = new PairList<>();

	/** The projects to include */
	@ConfigExposed(name = "Projects", visibility = EConfigVisibility.ADVANCED, description = "The projects (or products) in the issue tracker "
			+ "that issues are extracted from.\n"
			+ "For Jira, it is possible to specify the project key or the project name.")
	private List<String> projects = CollectionUtils.emptyList();

	/** Custom fields to include */
	@ConfigExposed(name = "Custom Fields", visibility = EConfigVisibility.EXPERT, description = "Custom fields to be included. This is a pair list "
			+ "of option name and a boolean indicating whether the content of the field should be "
			+ "interpreted as a username. Example: 'release-relevant -> false, reviewer -> true'")
	private PairList<String, Boolean> customFields = new PairList<>();

	/** The earliest timestamp for which to retrieve items. */
	@ConfigExposed(name = "Start Timestamp", visibility = EConfigVisibility.EXPERT, description = "The change timestamp of the oldest item to retrieve.")
	private String changedSince = "1970-01-01";

	/**
	 * Constructor
	 *
	 * @param issueTrackerType
	 *            the issue tracker type
	 * @param accountIdentifier
	 *            the identifier of the credentials holding the url, username
	 *            and apikey
	 */
	public BugTrackerConnectorDescriptorBase(
			EIssueTracker issueTrackerType, AccountCredentials accountIdentifier) {
		super(issueTrackerType, EConnectorType.ISSUE_TRACKER, accountIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The issue synchronizer is created for every tracker, independent of whether
		// commit-to-issue mapping is configured.
		proxy.createTrigger(createIssueSynchronizer());

		// Only a non-empty pattern gets a mapping trigger; validation accepts an empty one without
		// compiling it, and null or empty skips the trigger entirely.
		if (crIssuePattern != null && !crIssuePattern.isEmpty()) {
			TriggerBuilder issueMappingSynchronizer = new TriggerBuilder(
					RepositoryCommitIssueMappingSynchronizer.class,
					ETriggerConcurrency.PARALLEL);
			// The pattern is handed on as-is; it was compiled only in validate(), so a descriptor
			// used without validation passes its raw text through.
			issueMappingSynchronizer.addBlockParameter("issue-pattern.regex",
					crIssuePattern);
			// Each transformation pair becomes one rename pattern and replacement parameter, so
			// the two lists stay aligned by index.
			issueMappingSynchronizer.addPairListBlockParameter(
					"issue-id-rename.pattern", "issue-id-rename.replacement",
					issueIdTransformation);
			proxy.createTrigger(issueMappingSynchronizer);
		}
	}

	/**
	 * Detects issues for a repository
	 *
	 * @return the trigger builder
	 * @throws ProjectConfigurationException
	 *             up to subclasses
	 */
	private TriggerBuilder createIssueSynchronizer()
			throws ProjectConfigurationException {
		// OUTPUT_ISOLATED concurrency is used for the reader, while the mapping synchronizer runs
		// PARALLEL.
		TriggerBuilder issueSynchronizer = new TriggerBuilder(
				getIssueSynchronizerClass(),
				ETriggerConcurrency.OUTPUT_ISOLATED);

		issueSynchronizer.addBlockParameter("auth.account-credentials",
				accountIdentifier.getAccountIdentifier());
		// Each custom field adds a name parameter and then an is-user parameter, one block per
		// field, so the synchronizer sees them as pairs; a null Boolean here would throw on
		// toString().
		for (int i = 0; i < customFields.size(); i++) {
			issueSynchronizer.addBlockParameter("custom-field.name",
					customFields.getFirst(i));
			issueSynchronizer.addBlockParameter("custom-field.is-user",
					customFields.getSecond(i).toString());
		}
		// An empty project list adds no parameter, which the synchronizer treats as reading all
		// projects.
		for (String project : projects) {
			issueSynchronizer.addBlockParameter("project.name", project);
		}

		// Throws for a value that is neither a date nor a number, so a descriptor that skipped
		// validate() fails here instead.
		long startTimestamp = extractStartTimestamp(changedSince);
		// Only positive start timestamps are passed on to the synchronizer.
		if (startTimestamp > 0) {
			// The default "1970-01-01" resolves to epoch 0 if parsed as UTC and is therefore not
			// passed, leaving the synchronizer at its read-everything default of -1.
			issueSynchronizer.addBlockParameter(
					IssueTrackerSynchronizerBase.INITIAL_TIMESTAMP_PARAMETER_NAME,
					IssueTrackerSynchronizerBase.INITIAL_TIMESTAMP_ATTRIBUTE_NAME,
					String.valueOf(startTimestamp));
		}

		issueSynchronizer.setSchedulingParameter(
				ESchedulingParameter.PERIOD_SECONDS, String.valueOf(pollingIntervalSeconds));
		// Marked to be ignored on rollback, matching the NO_ROLLBACK storage of the issue index.
		issueSynchronizer.setSchedulingParameter(
				ESchedulingParameter.IGNORE_FOR_ROLLBACK, Boolean.toString(true));

		// Subclasses add tracker-specific parameters last, after the shared ones are in place.
		configureAdditionalParameters(issueSynchronizer);
		return issueSynchronizer;
	}

	/**
	 * @return the class for the issue synchronizer
	 */
	protected abstract Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass();

	/** Hook to configure additional parameters */
	protected void configureAdditionalParameters(
			TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		// do nothing
	}

	/** @return the names of all projects that will be scanned for issues. */
	public List<String> getProjects() {
		return this.projects;
	}

	/**
	 * Fetches the custom fields from the remote endpoint.
	 *
	 * @return list of custom fields
	 * @throws URISyntaxException
	 * @throws BugTrackerException
	 *             when invalid request data is detected
	 * @throws IOException
	 */
	public final List<IssueCustomField> fetchCustomFields() throws ConnectorValidationException, BugTrackerException, URISyntaxException, IOException {
		String url = getUrlFromCredentials();
		ExternalCredentials externalCredentials = getExternalCredentials();

		// The connection is checked before any fetch so an unreachable URL is reported as a
		// validation error.
		validateHttpConnection(url);

		return fetchCustomFields(url, externalCredentials.username, externalCredentials.password);
	}

	/**
	 * Fetches custom fields from the remote API.
	 *
	 * @param url       the url of the remote repository
	 * @param username  username used for the remote connection
	 * @param password  password used for the remote connection
	 * @return list of custom fields.
	 * @throws URISyntaxException
	 * @throws ConnectorValidationException
	 * @throws BugTrackerException
	 *             when invalid request data is detected
	 * @throws IOException
	 */
	protected List<IssueCustomField> fetchCustomFields(String url, String username, String password) throws URISyntaxException, ConnectorValidationException, BugTrackerException, IOException {
		// Default for trackers without custom field support; callers get a validation error rather
		// than an empty list.
		throw new ConnectorValidationException(
			"Custom field synchronization not yet implemented for this issue tracker");
	}

	/**
	 * Validates the start timestamp and the issue ID pattern.
	 *
	 * @throws ConnectorValidationException
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Called only for its exception; the parsed value is discarded.
		extractStartTimestamp(changedSince);
		validateIssueIdPattern(crIssuePattern);
	}

	/** Throws an exception if the pattern is not valid. */
	public static void validateIssueIdPattern(String crIssuePattern)
			throws ConnectorValidationException {
		if (crIssuePattern == null || crIssuePattern.isEmpty()) {
			return;
		}
		try {
			Pattern pattern = Pattern.compile(crIssuePattern);
			// groupCount() reflects the compiled pattern, so matching the empty string is enough
			// to count groups; 'CR#[ :]*(\d+)' has one, '(?:CR)#\d+' has none and is rejected.
			if (pattern.matcher("").groupCount() == 0) {
				throw new ConnectorValidationException("Issue ID pattern must contain at least one capturing group");
			}
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException("Syntax error in Issue ID pattern: " + e.getMessage(), e);
		}
	}

	/**
	 * Extracts a start timestamp from the given string.
	 *
	 * @param changedSince
	 *            a user-provided definition of the oldest changed time such as
	 *            an ISO-conform date, a legacy date in the form YYYY-MM-DD or a
	 *            timestamp ("unix epoch" in ms)
	 * @throws ConnectorValidationException
	 *             when the timestamp could not be extracted
	 */
	private static long extractStartTimestamp(String changedSince) throws ConnectorValidationException {
		// Date forms are tried first, so a plain number is read as epoch milliseconds only if it
		// is not a recognized date.
		Optional<Long> changedSinceTimestamp = ConnectorUtils
				.getTimestampForDate(changedSince);
		if (changedSinceTimestamp.isPresent()) {
			return changedSinceTimestamp.get();
		}

		try {
			// For example "1500000000000" yields that many milliseconds since the epoch; negative
			// numbers are also accepted here.
			return Long.parseLong(changedSince);
		} catch (NumberFormatException e) {
			throw new ConnectorValidationException(
					"Start Timestamp is not a valid date or timestamp");
		}
	}

}
