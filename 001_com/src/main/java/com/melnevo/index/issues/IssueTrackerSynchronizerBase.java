package com.melnevo.index.issues;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configurable retrieval of issues from an issue tracker.
 */
public abstract class IssueTrackerSynchronizerBase extends SolmeRioProcessorBase {

	/** The name of the parameter for the timestamp scan. */
	public static final String INITIAL_TIMESTAMP_PARAMETER_NAME = "initial";

	/** The name of the attribute for the timestamp scan. */
	public static final String INITIAL_TIMESTAMP_ATTRIBUTE_NAME = "timestamp";

	/** The default value for the initial timestamp (retrieve everything). */
	protected static final long INITIAL_TIMESTAMP_VALUE = -1L;

	/**
	 * A branch name prefix that must not collide with any other branch names.
	 * It must also not start with a forbidden value like 'trunk'.
	 */
	private static final String BRANCH_NAME_PREFIX = "-ignored-issue-reader-";

	/** The fields to be read from the target system */
	protected final PairList<String, Boolean> customFields = new PairList<>();

	/** The projects for which issues are being read. */
	protected final Set<String> projects = new HashSet<>();

	/** The actual commit data used for scheduling a branch. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true, description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The issue index. */
	@ASolmeRioFieldParameter(parameter = "issues", attribute = "rw-index", description = "The issue index.")
	public IssueIndex issueIndex;

	/** The issue change history index. */
	@ASolmeRioFieldParameter(parameter = "issue-history", attribute = "rw-index", description = "The issue history index.")
	public IssueHistoryIndex issueHistoryIndex;

	/** Adds a custom field to read from the target system */
	@ASolmeRioParameter(name = "custom-field", description = "Adds a custom field to be read and stored in Melnevo.")
	public void addCustomField(@ASolmeRioAttribute(name = "name", description = "The name of the custom field") String fieldName,
			@ASolmeRioAttribute(name = "is-user", defaultValue = "false", description = "Whether the custom field represents a user ID") boolean isUser) {
		customFields.add(fieldName, isUser);
	}

	/** Adds a project to load the issues from. */
	@ASolmeRioParameter(name = "project", description = "Adds a project to load the issues from. If no project is given, issues from all projects are read.")
	public void addProject(@ASolmeRioAttribute(name = "name", description = "The name of the project") String projectName) {
		projects.add(projectName);
	}

	/** The last changed timestamp from which on to retrieve items. */
	@ASolmeRioFieldParameter(optional = true, parameter = INITIAL_TIMESTAMP_PARAMETER_NAME, attribute = INITIAL_TIMESTAMP_ATTRIBUTE_NAME, description = "The last changed timestamp from which on to retrieve items.")
	public long initialTimestamp = -1;

	/** The account identifier */
	protected String accountIdentifier;

	/** The external credentials index */
	@ASolmeRioFieldParameter(parameter = "external-credentials", attribute = "r-global", description = "The external credentials index", optional = false)
	public ExternalCredentialsIndex externalCredentialsIndex;

	/** The account identifier */
	@ASolmeRioParameter(name = "auth", maxOccurrences = 1, description = "The authentification information.")
	public void setAuthenticationInformation(
			@ASolmeRioAttribute(name = "account-credentials", description = "The credentials used for this connection.") String accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/**
	 * The url of the interested issue tracker server.<br>
	 * <br>
	 * This value is set from the account credentials in
	 * {@link #initialize()}.
	 */
	protected String url;

	/**
	 * The user name for the interested issue tracker server.<br>
	 * <br>
	 * This value is set from the account credentials in
	 * {@link #initialize()}.
	 */
	protected String userName;

	/**
	 * The password for the interested issue tracker server.<br>
	 * <br>
	 * This value is set from the account credentials in
	 * {@link #initialize()}.
	 */
	protected String password;

	/**
	 * The timestamp from which on issues are retrieved. It is set in
	 * {@link #loadLastScanTimestamp()}.
	 */
	private long originalLastScanTimestamp = -1;

	/**
	 * The update timestamp of the latest reported issue. It is updated in
	 * {@link #reportNewIssues(List)}.
	 */
	private long newLastScanTimestamp = -1;

	/** Whether we had any new information (to cache the outcome) */
	private boolean hadChanges = false;


	/**
	 * Get the external credentials from external credentials index by
	 * account identifier.<br>
	 *
	 * @throws RepositoryException
	 */
	private ExternalCredentials getExternalCredentials() throws RepositoryException {
		try {
			return externalCredentialsIndex.getExternalCredentials(accountIdentifier);
		} catch (StorageException e) {
			throw new RepositoryException("Account '" + accountIdentifier
					+ "' does not exist.", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public CommitDescriptor process() throws SolmeRioException {
		loadLastScanTimestamp();

		// Non-alphanumerics are stripped so the account id fits a branch name; for example
		// "my-jira.1" gives "-ignored-issue-reader-myjira1". Two ids differing only in such
		// characters share a branch.
		String branchName = BRANCH_NAME_PREFIX + accountIdentifier.replaceAll("[^a-zA-Z0-9]","");
		// Without a commit this call only schedules: it returns a hint commit on the pseudo branch
		// and reads nothing.
		if(commit == null) {
			// The hint lies 2 ms past the last scan timestamp, so it is always later than the
			// previous commit on this branch.
			CommitDescriptor schedulingHint = new CommitDescriptor(branchName,
					originalLastScanTimestamp + 2);
			return new RichCommitDescriptor(schedulingHint, Collections.emptyList(),
					Collections.singletonList(schedulingHint),
					Collections.emptyList());
		}

		try {
			initialize();
			retrieveAndReportUpdatedIssues(originalLastScanTimestamp);
		} catch (BugTrackerException | RepositoryException e) {
			// Tracker and credential errors are logged, not rethrown, so issues already reported
			// before the failure are still committed below.
			getLogger().error(
					"Error updating issues: " + e.getMessage(), e);
		}

		// Null signals that no commit is needed because nothing was stored.
		if (!hadChanges) {
			return null;
		}

		// Stored so the next run resumes after the newest update seen.
		issueIndex.setLastChangeTimestamp(newLastScanTimestamp);
		return new CommitDescriptor(branchName, newLastScanTimestamp);
	}

	/**
	 * Loads the last scan time stamp into the originalLastScanTimestamp
	 * member. A one second offset is applied unless the value is the initial
	 * timestamp or -1, which has the special meaning "read all issues".
	 */
	private void loadLastScanTimestamp() throws StorageException {
		// A fresh index falls back to the configured initial timestamp.
		originalLastScanTimestamp = issueIndex.getLastChangeTimestamp().orElse(initialTimestamp);
		if (originalLastScanTimestamp != INITIAL_TIMESTAMP_VALUE && originalLastScanTimestamp != initialTimestamp) {
			// Adds one second (1000 ms) so the issue with the last stored update time is not
			// fetched again; e.g. 10_000 becomes 11_000. Issues updated within that same second
			// may be skipped.
			originalLastScanTimestamp += 1000;
		}
	}

	/**
	 * Stores the given issues in the issue and issue history indexes and
	 * updates the {@link #newLastScanTimestamp}.
	 */
	protected void reportNewIssues(List<MelnevoIssue> issues) throws StorageException {
		// An empty batch leaves hadChanges and the timestamp untouched.
		if (issues.isEmpty()) {
			return;
		}

		Map<String, MelnevoIssue> latestIssueById = new HashMap<>();

		PairList<Long, MelnevoIssue> timestampAndIssues = new PairList<>();
		// issues are processed oldest first, so the latest version of each id wins
		for (MelnevoIssue issue : CollectionUtils.sort(issues,
				Comparator.comparingLong(MelnevoIssue::getUpdated))) {
			// Keeps the maximum across all batches of this run, not only this one.
			newLastScanTimestamp = Math
					.max(issue.getUpdated(), newLastScanTimestamp);
			// Every version goes into the history, including several of one id.
			timestampAndIssues.add(issue.getUpdated(), issue);

			latestIssueById.put(issue.getId(), issue);
		}

		// Only the newest version per id reaches the issue index.
		issueIndex.setValues(new PairList<>(latestIssueById));
		issueHistoryIndex.store(timestampAndIssues);

		this.hadChanges = true;
	}

	/**
	 * Initializes the repository access.
	 *
	 * @throws RepositoryException
	 * @throws SolmeRioException
	 * @throws BugTrackerException
	 */
	private void initialize() throws RepositoryException, SolmeRioException, BugTrackerException {
		ExternalCredentials externalCredentials = getExternalCredentials();

		if (StringUtils.isEmpty(externalCredentials.uri)) {
			throw new SolmeRioException("URL must not be empty in account "
					+ accountIdentifier);
		}
		this.url = externalCredentials.uri;
		this.userName = externalCredentials.username;
		this.password = externalCredentials.password;
		init();
	}

	/**
	 * Hook for subclasses to initialize the connection to issues service.
	 *
	 * @throws BugTrackerException
	 */
	protected abstract void init() throws BugTrackerException;

	/**
	 * Hook for subclasses to retrieve all not yet scanned issue and update
	 * the index.<br>
	 * <br>
	 * Implementation must make sure to call {@link #reportNewIssues(List)}.
	 * 
	 * @param lastScanTimestamp
	 *            the timestamp from which on issues are retrieved
	 * @throws BugTrackerException
	 * @throws StorageException
	 */
	protected abstract void retrieveAndReportUpdatedIssues(long lastScanTimestamp)
			throws BugTrackerException, StorageException;

	/** Returns the subset of ids that are not contained in the index. */
	public Set<String> filterToUnknownIssues(List<String> issueIds) throws StorageException {
		// Ids already in the index are dropped; duplicates in the input collapse into the set.
		return CollectionUtils.differenceSet(issueIds,
				issueIndex.getContainedKeys(issueIds));
	}
}
