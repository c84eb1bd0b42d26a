/*
 * Runs after a revision's analysis to write finding churn and test gap summaries into the Jira
 * tickets tied to the scheduling commit. execute stops early in shadow mode, when no Jira
 * connector loads, or when no client can be built. Otherwise it collects ticket IDs from the
 * commit's ticket mapping and, for external analysis uploads, from newly covered methods. For each
 * ticket it builds a message from the categories enabled on the connector. A message that is not
 * empty is sent through JiraIssueUpdater under a lock named after the server and the ticket. Jira
 * and I/O failures are logged per ticket so the rest still run, while storage errors end the run.
 */
package com.melnevo.index.issues.jira;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.jira_connector.EJiraIssueUpdateCategory;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Trigger adding test gap and finding churn data to Jira tickets.
 */
public class JiraIssueUpdatePostAnalysisTrigger extends PostRevisionAnalysisTriggerBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Joined with the Jira server URI and the ticket ID to form the lock name, e.g.
	 * jira-update-lock_ plus the URI plus "_" plus PROJ-12.
	 */
	private static final String JIRA_UPDATE_LOCK_PREFIX = "jira-update-lock_";

	/**
	 * Loads the Jira connector of the project and updates all affected tickets
	 * with finding churn and test gap data.
	 */
	@Override
	public void execute() throws StorageException {
		// In shadow mode nothing is sent to Jira; the check comes first, so no connector or client
		// is loaded either.
		if (ShadowModeOption.isShadowModeEnabled(openGlobalStorageSystem())) {
			return;
		}

		// Empty when the connector configuration could not be loaded; loadConnectorDescriptor has
		// already logged the error.
		Optional<JiraBugTrackerConnectorDescriptor> connectorDescriptor = loadConnectorDescriptor();
		if (connectorDescriptor.isEmpty()) {
			return;
		}

		// Empty when the client could not be built, for example when account credentials are
		// missing or the custom field mapping check fails.
		Optional<JiraIssueUpdater> jiraClient = setupJiraClient(connectorDescriptor.get());
		if (jiraClient.isEmpty()) {
			return;
		}

		// The same mapping index serves twice: to find the tickets of the commit, and later to
		// look up finding churn per ticket.
		RepositoryCommitIssueMappingIndex mappingIndex = openIndexInProject(RepositoryCommitIssueMappingIndex.class,
				null);

		Set<EJiraIssueUpdateCategory> categories = connectorDescriptor.get().getIssueUpdateCategories();
		Set<String> issuesToUpdate = getIssuesToUpdate(jobDescriptor.getSchedulingCommit(), mappingIndex, categories);

		updateIssues(jiraClient.get(), issuesToUpdate, mappingIndex, categories);
	}

	/**
	 * Sends one message per ticket. BugTrackerException, URISyntaxException and IOException are
	 * logged and the loop moves on, but a StorageException leaves the method and skips the
	 * remaining tickets.
	 */
	private void updateIssues(JiraIssueUpdater jiraClient, Set<String> issuesToUpdate,
			RepositoryCommitIssueMappingIndex mappingIndex, Set<EJiraIssueUpdateCategory> categories)
			throws StorageException {
		for (String issueId : issuesToUpdate) {
			try {
				MelnevoJiraMessage message = computeMessageForIssue(issueId, categories, mappingIndex);
				// Tickets with nothing to report get neither a lock nor a request.
				if (!message.isEmpty()) {
					updateIssueConcurrent(jiraClient, issueId, message);
				}
			} catch (BugTrackerException | URISyntaxException | IOException ex) {
				LOGGER.error("Unable to send data to Jira server. Skipping to next issue. (" + getClass().getName()
						+ ").", ex);
			}
		}
	}

	/**
	 * Returns the union of tickets touched by the scheduling commit, or an empty set when the
	 * commit has no log entry or no commit types. Tickets from coverage count only for an external
	 * analysis commit with TGA_COVERAGE enabled. Tickets mapped to a code commit count whatever
	 * the categories. A commit of both types yields both sets, with duplicates merged by the
	 * HashSet.
	 */
	@VisibleForTesting
	Set<String> getIssuesToUpdate(CommitDescriptor schedulingCommit, RepositoryCommitIssueMappingIndex mappingIndex,
			Set<EJiraIssueUpdateCategory> categories) throws StorageException {
		RepositoryLogEntry logEntry = openIndexInProject(RepositoryLogIndex.class).getEntry(schedulingCommit);
		if (logEntry == null || logEntry.getCommitTypes() == null) {
			return Collections.emptySet();
		}

		Set<String> issuesToUpdate = new HashSet<>();
		EnumSet<ECommitType> commitTypes = logEntry.getCommitTypes();
		if (commitTypes.contains(ECommitType.EXTERNAL_ANALYSIS) && categories
				.contains(EJiraIssueUpdateCategory.TGA_COVERAGE)) {
			issuesToUpdate.addAll(getIssuesAffectedByCoverageUpload(schedulingCommit));
		}
		if (commitTypes.contains(ECommitType.CODE_COMMIT)) {
			List<String> issuesForCommit = mappingIndex.getIssuesForCommit(schedulingCommit);
			// The mapping may return null for a commit without tickets.
			if (issuesForCommit != null) {
				issuesToUpdate.addAll(issuesForCommit);
			}
		}
		return issuesToUpdate;
	}

	/**
	 * Returns the IDs of all tickets with coverage changes from the changed
	 * coverage for the given scheduling commit.
	 */
	@VisibleForTesting
	Set<String> getIssuesAffectedByCoverageUpload(CommitDescriptor schedulingCommit) throws StorageException {
		// Newly covered methods are looked up across every external analysis partition, not just
		// one.
		List<ExternalAnalysisPartitionInfo> partitions = openIndexInProject(ExternalAnalysisStatusIndex.class, null)
				.getPartitionInfos();
		List<String> partitionNames = partitions.stream().map(ExternalAnalysisPartitionInfo::getName)
				.collect(Collectors.toList());
		Set<MethodLocation> newlyCoveredMethods = openIndexInProject(NewlyCoveredMethodsIndex.class, null)
				.getNewlyCoveredMethodLocations(schedulingCommit, partitionNames);
		// The method-to-ticket mapping is read as it stood at the scheduling commit's branch and
		// timestamp.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(),
				schedulingCommit.getTimestamp());
		return openIndexInProject(MethodIssueIndex.class, historyAccessOption).getIssuesFromPathBasedMappings(
				Lists.newArrayList(newlyCoveredMethods));
	}

	/**
	 * Updates a Jira ticket with the given summary content, guarded by a lock
	 * against concurrent updates of the same ticket.
	 */
	private void updateIssueConcurrent(JiraIssueUpdater jiraClient, String issueId, MelnevoJiraMessage message)
			throws BugTrackerException, URISyntaxException, IOException, StorageException {
		// updateIssue reads the ticket's current fields and then writes merged content back.
		// Keying the lock by server and ticket serializes such read-then-write cycles for the same
		// ticket, so one run does not overwrite rows written by another.
		String lockName = JIRA_UPDATE_LOCK_PREFIX + jiraClient.getJiraServerUri() + "_" + issueId;
		Lock jiraUpdateLock = lockProvider.obtainLock(lockName);
		try {
			jiraUpdateLock.lock();
			jiraClient.updateIssue(issueId, message, getProjectAlias());
		} finally {
			jiraUpdateLock.unlock();
		}
	}

	/**
	 * Computes the content to be added to the Jira ticket for the given ID.
	 */
	@VisibleForTesting
	MelnevoJiraMessage computeMessageForIssue(String issueId, Set<EJiraIssueUpdateCategory> categories,
			RepositoryCommitIssueMappingIndex mappingIndex) throws StorageException {
		// Each part stays empty unless its category is enabled. A missing part is logged and
		// passed on as null, so the message holds only the data that is available.
		Optional<FindingChurnList> issueFindingChurn = Optional.empty();
		if (categories.contains(EJiraIssueUpdateCategory.FINDINGS_BALANCE)) {
			@SuppressWarnings("deprecation")
			FindingChurnListIndex findingChurnListIndex = openIndexInProject(FindingChurnListIndex.class);
			issueFindingChurn = FindingsServiceUtils.getFindingChurnForIssue(issueId, findingChurnListIndex,
					mappingIndex);
			if (issueFindingChurn.isEmpty()) {
				LOGGER.info("Finding churn data for issue " + issueId + " not available. Skipping. ("
						+ getClass().getName() + ").");
			}
		}

		Optional<Double> issueTestGapRatio = Optional.empty();
		if (categories.contains(EJiraIssueUpdateCategory.TGA_COVERAGE)) {
			issueTestGapRatio = TgaRequestUtils.calculateTestGapRatioForIssue(issueId, getIndexLayer(),
					getProjectId());
			if (issueTestGapRatio.isEmpty()) {
				LOGGER.info("Test gap data for issue " + issueId + " not available. Skipping. (" + getClass().getName()
						+ ").");
			}
		}

		return buildMessageForIssue(issueId, issueFindingChurn.orElse(null), issueTestGapRatio.orElse(null));
	}

	/**
	 * Builds the summary content to be added to the Jira ticket for the individual
	 * parts (e.g., test gap ratio) that are available and can be converted into a
	 * readable format.
	 */
	private MelnevoJiraMessage buildMessageForIssue(String issueId, FindingChurnList issueFindingChurn,
			Double issueTestGapRatio) throws StorageException {
		MelnevoJiraMessage message = new MelnevoJiraMessage();
		String projectAlias = getProjectAlias();
		String baseUrl = BaseUrlOption.getBaseUrl(openGlobalIndex(ServerOptionIndex.class));
		String projectName = openGlobalIndex(ProjectIndex.class).findProjectName(projectAlias);
		// The project name is added whichever parts are present; the finding churn and test gap
		// parts follow.
		message.addProjectName(projectName);

		// Either value may be null here, when its category is disabled or its data is missing.
		message.addFindingChurn(projectAlias, baseUrl, issueId, issueFindingChurn);
		message.addTgaRatio(projectAlias, baseUrl, issueId, issueTestGapRatio);
		// Called last, after both parts, so the message ends on a fresh line.
		message.skipToNextLine();

		return message;
	}

	/**
	 * Retrieves the descriptor for the Jira connector setup for the current
	 * project.
	 */
	@VisibleForTesting
	Optional<JiraBugTrackerConnectorDescriptor> loadConnectorDescriptor() throws StorageException {
		JiraBugTrackerConnectorDescriptor connectorDescriptor;
		try {
			// The cast relies on the loader returning a Jira descriptor when asked for
			// EIssueTracker.JIRA.
			connectorDescriptor = (JiraBugTrackerConnectorDescriptor) ConnectorUtils
					.loadIssueTrackerConnectorFromStorage(getProjectId(), getIndexLayer(), EIssueTracker.JIRA);
		} catch (ProjectConfigurationException ex) {
			// A configuration error yields an empty result, so execute ends without contacting
			// Jira instead of failing the trigger.
			LOGGER.error(
					"Could not load Jira connector configuration. Updating Jira issues not possible. ("
							+ getClass().getName() + ").", ex);
			return Optional.empty();
		}
		return Optional.of(connectorDescriptor);
	}

	/**
	 * Sets up the authentication for the Jira server of the configured Jira
	 * connector
	 */
	@VisibleForTesting
	Optional<JiraIssueUpdater> setupJiraClient(JiraBugTrackerConnectorDescriptor connectorDescriptor)
			throws StorageException {
		JiraIssueUpdater client;
		try {
			// The factory reads the account credentials, destination fields and cookies from the
			// descriptor and checks the custom field mapping against the server. A broken setup
			// therefore fails here once, not once for every ticket.
			client = JiraIssueUpdater.clientFromConnectorFactory(connectorDescriptor,
					openGlobalIndex(ExternalCredentialsIndex.class));
		} catch (BugTrackerException ex) {
			LOGGER.error("Jira issue tracker client setup error. (" + getClass().getName() + ").", ex);
			return Optional.empty();
		}
		return Optional.of(client);
	}
}
