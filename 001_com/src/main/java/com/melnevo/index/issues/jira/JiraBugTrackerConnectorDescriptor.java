/*
 * Configures the Jira connector: the tracker type and credentials go to the base descriptor,
 * JiraSynchronizer is named as the synchronizing processor, and two expert options are exposed,
 * the issue update configuration and raw cookie lines. The cookie lines are forwarded to the
 * trigger as a block parameter and to each Jira HTTP call made during validation and custom field
 * fetching. Project configuration adds the issue update post-analysis trigger only when that
 * option is fully set. Validation runs its checks in a fixed order, stopping at the first failure:
 * project lookup, double references, empty project list, missing projects, update options, then
 * the custom field mapping on the server.
 */
package com.melnevo.index.issues.jira;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueCustomField;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.ParseException;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.jira_connector.EJiraIssueUpdateCategory;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Descriptor class for the Jira connector.
 */
public class JiraBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** Parameters controlling {@link JiraIssueUpdate}s. */
	@ConfigExposed(name = "Add to Jira issues", visibility = EConfigVisibility.EXPERT, description = "Allows to add "
			+ "information from Melnevo to Jira.", changeRequiresReAnalysis = false)
	private final JiraIssueUpdateConfiguration issueUpdateConfig = new JiraIssueUpdateConfiguration();

	/** Name of the configuration option {@link #issueUpdateConfig}. */
	public static final String JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME = "Add to Jira issues";

	/** Constructor. */
	public JiraBugTrackerConnectorDescriptor() {
		// Delegates with null credentials.
		this(null);
	}

	/** Constructor. */
	public JiraBugTrackerConnectorDescriptor(AccountCredentials credentials) {
		super(EIssueTracker.JIRA, credentials);
		autoExpose();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return JiraSynchronizer.class;
	}

	/**
	 * Lines are passed on unchanged; the pattern and the '##' rule are described for the user here
	 * but are not applied in this class.
	 */
	@ConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, description = "Pattern: (<domain>:)?<name>=<value>\n"
			+ "Lines starting with '##' are ignored.", multilineText = true, changeRequiresReAnalysis = false)
	private final List<String> cookies = new ArrayList<>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		super.configureAdditionalParameters(triggerBuilder);
		// Base parameters are added first, then the cookie lines are added as one block parameter
		// under "cookie.cookie-string".
		triggerBuilder.addBlockParameters("cookie.cookie-string", cookies);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);
		// If either set is empty, no trigger is added. For example, with one category and no
		// destination, only the base configuration happens. Validation rejects such half-filled
		// settings earlier.
		if (issueUpdateConfig.getCategories().isEmpty() || issueUpdateConfig.getDestinations().isEmpty()) {
			return;
		}
		proxy.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS, JiraIssueUpdatePostAnalysisTrigger.class);
		proxy.addPostRevisionAnalysisTrigger(EAnalysisState.CATCHUP_LIVE_ANALYSIS,
				JiraIssueUpdatePostAnalysisTrigger.class);
	}

	/**
	 * Validates the given account details against the Jira server and the
	 * configured projects and issue update options.
	 */
	public void validateAccountDetails(String url, String userName, String password)
			throws ConnectorValidationException {
		try {
			// Keys act as Jira project keys and values as project names. Configured entries may
			// use either form.
			Map<String, String> jiraProjectNamesByJiraKey = JiraHttpUtils.getProjectNamesByKey(cookies, url, userName,
					password);
			ensureJiraProjectIsNotReferencedTwice(getProjects(), jiraProjectNamesByJiraKey);
			// An empty map cannot yield double references, so running the duplicate check first
			// does not hide this error.
			if (jiraProjectNamesByJiraKey.isEmpty()) {
				throw new ConnectorValidationException("Jira returned an empty project list (\"[]\").");
			}
			// Entries are compared against both keys and names, so either form counts as found.
			Set<String> missingProjects = CollectionUtils.differenceSet(getProjects(),
					jiraProjectNamesByJiraKey.keySet(), jiraProjectNamesByJiraKey.values());
			if (!missingProjects.isEmpty()) {
				throw new ConnectorValidationException(
						"Some projects couldn't be found in Jira: " + StringUtils.concat(missingProjects, ", "));
			}
			validateIssueUpdateOptions(issueUpdateConfig);
			JiraHttpUtils.validateCustomFieldMapping(issueUpdateConfig.getDestinations(), url, userName, password,
					cookies);
		} catch (BugTrackerException e) {
			// The check depends on this exact message prefix; a 404 on the project endpoint gets a
			// hint about the required API version.
			if (e.getMessage().startsWith("Jira server returned error code 404/not found")) {
				throw new ConnectorValidationException(
						"No Jira server found or Jira version too old. We need the /api/2 endpoints introduced with Jira 5.0! "
								+ "Specifically, we tried to access rest/api/2/project",
						e);
			}
			throw new ConnectorValidationException(e);
		} catch (ParseException | IOException | URISyntaxException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Throws an exception if the same project is specified twice, i.e. by key and by name. */
	@VisibleForTesting
	/* package */ static void ensureJiraProjectIsNotReferencedTwice(Collection<String> projects,
			Map<String, String> jiraProjectNamesByKey) throws ConnectorValidationException {
		// The HashSet collapses identical strings, so listing the same entry twice is not
		// reported. For example, with projects ["ABC", "Alpha"] and the map {ABC=Alpha}, "ABC" is
		// a key, its name differs, and "Alpha" is also listed, so "ABC" is reported. A key whose
		// name equals the key is never reported. Only the key form appears in the message.
		HashSet<String> userSpecifiedProjects = new HashSet<>(projects);
		Set<String> projectSpecifiedMoreThanOnce = userSpecifiedProjects.stream()
				.filter(project -> jiraProjectNamesByKey.containsKey(project)
						&& !project.equals(jiraProjectNamesByKey.get(project))
						&& userSpecifiedProjects.contains(jiraProjectNamesByKey.get(project)))
				.collect(Collectors.toSet());
		if (!projectSpecifiedMoreThanOnce.isEmpty()) {
			throw new ConnectorValidationException(
					"The following projects were specified both by Jira project key *and* by name. "
							+ "Please remove one of those entries : "
							+ StringUtils.concat(projectSpecifiedMoreThanOnce, ", "));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<IssueCustomField> fetchCustomFields(String url, String userName, String password)
			throws URISyntaxException, BugTrackerException, IOException {
		Map<String, String> customFieldMapping = JiraHttpUtils.getCustomFieldMapping(url, userName, password, cookies);
		// Each map entry becomes one field, with the value as first argument, the key as second
		// and the flag always false.
		return CollectionUtils.map(customFieldMapping.entrySet(),
				entry -> new IssueCustomField(entry.getValue(), entry.getKey(), false));
	}

	/**
	 * Validates the given options and throws an exception in case of
	 * misconfigured parameters, i.e. if only one of destinations and
	 * categories is selected.
	 */
	private static void validateIssueUpdateOptions(JiraIssueUpdateConfiguration issueUpdateConfig)
			throws ConnectorValidationException {
		Set<String> destinations = issueUpdateConfig.getDestinations();
		Set<EJiraIssueUpdateCategory> categories = issueUpdateConfig.getCategories();

		// Both sets empty means the feature is off, and both non-empty means it is usable. Only
		// the mixed case, exactly one empty, reaches the exception.
		if (destinations.isEmpty() && categories.isEmpty()) {
			return;
		}
		if (!categories.isEmpty() && !destinations.isEmpty()) {
			return;
		}
		throw new ConnectorValidationException(
				"Misconfigured option: at least one destination and at least one category have to be selected");
	}

	/**
	 * Retrieves the value of the given configuration option. If no such option
	 * exists, null-value is returned. Option name should exactly correspond to
	 * the option label.
	 */
	public Object retrieveOptionValue(String optionName) {
		ConfigOptionDescriptorBase optionDescriptor = getOptionByName(optionName);
		if (optionDescriptor != null) {
			return optionDescriptor.retrieveValue();
		}
		return null;
	}

	/**
	 * Gets categories for Jira issue updates, if the respective options are
	 * configured.
	 */
	public Set<EJiraIssueUpdateCategory> getIssueUpdateCategories() {
		// The lookup name must match the @ConfigExposed name of issueUpdateConfig; both are
		// currently the same literal. If they diverge, the lookup returns null and no categories
		// are reported.
		JiraIssueUpdateConfiguration jiraIssueUpdateConfiguration = (JiraIssueUpdateConfiguration) retrieveOptionValue(
				JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME);
		if (jiraIssueUpdateConfiguration == null) {
			return Collections.emptySet();
		}

		return jiraIssueUpdateConfiguration.getCategories();
	}

}
