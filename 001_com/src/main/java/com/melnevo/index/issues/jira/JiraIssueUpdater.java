package com.melnevo.index.issues.jira;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfiguration;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates issues on a Jira server. This handles query building and parsing of
 * the content added to the issues.
 */
public class JiraIssueUpdater {

	/** Destination fields for text that will be added to Jira Tickets. */
	private final Set<String> destinations;

	/** External credentials for the associated Jira account. */
	private final ExternalCredentials externalCredentials;

	/** Cookies for Jira */
	private final List<String> cookies;

	/**
	 * Maps the names of all the customfields included in the Jira connector to
	 * their ID.
	 */
	private Map<String, String> customFieldNameToIdMapping;

	/** The logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Caches whether the Jira user has project admin permissions in a Jira project */
	private final Map<String, Boolean> jiraUserHasProjectAdminPermissionsByProjectCache = new HashMap<>();

	/**
	 * Internal constructor, use static setup methods instead please.
	 */
	private JiraIssueUpdater(Set<String> destinations,
							 ExternalCredentials externalCredentials, List<String> cookies) {
		this.destinations = destinations;
		this.externalCredentials = externalCredentials;
		this.cookies = cookies;
	}

	/**
	 * Checks validity of the custom field mapping and throws a
	 * {@link BugTrackerException} in case it cannot be verified or is invalid.
	 */
	private void initializeCustomFieldMapping() throws BugTrackerException {
		try {
			customFieldNameToIdMapping = JiraHttpUtils.validateCustomFieldMapping(destinations,
					externalCredentials.uri, externalCredentials.username,
					externalCredentials.password, cookies);
		} catch (IOException | URISyntaxException | BugTrackerException ex) {
			throw new BugTrackerException(
					"Custom field mapping does not exist although connector had been validated.", ex);
		}
	}

	/**
	 * Updates the destination fields of the given Jira ticket with the given
	 * content using the Jira API.
	 */
	public void updateIssue(String issueId, MelnevoJiraMessage message, String melnevoProject)
			throws IOException, BugTrackerException, URISyntaxException {
		// The body is built before the PUT because it merges the new data into the current field
		// contents. It is not a blind overwrite.
		String jiraProjectKey = StringUtils.getFirstPart(issueId, "-");
		String finalDataToSend = buildRequestBody(issueId, message, melnevoProject);

		List<NameValuePair> parameters = CollectionUtils.emptyList();
		// The admin-permission check costs a request to Jira, so its result is cached per Jira
		// project key for the life of this client. The key is the part of the issue ID before the
		// first "-", for example "ABC" for "ABC-123".
		if (!jiraUserHasProjectAdminPermissionsByProjectCache.containsKey(jiraProjectKey)) {
			jiraUserHasProjectAdminPermissionsByProjectCache.put(jiraProjectKey,
					JiraHttpUtils.hasProjectAdminPermission(cookies, externalCredentials.uri,
							externalCredentials.username, externalCredentials.password,
							jiraProjectKey));
		}
		if (jiraUserHasProjectAdminPermissionsByProjectCache.get(jiraProjectKey)) {
			// Populate parameters with the notifyUsers field only if user has project
			// administration permissions to avoid an exception thrown by Jira when updating
			// an issue because the field cannot be set.
			parameters = Collections.singletonList(new BasicNameValuePair("notifyUsers", "false"));
		}
		JiraHttpUtils.putEntity(externalCredentials.uri, externalCredentials.username,
				externalCredentials.password,
				StringUtils.ensureEndsWith("rest/api/2/issue", "/") + issueId, cookies,
				finalDataToSend, parameters);
	}

	/**
	 * Runs the factory for the given Jira connector and returns a new
	 * {@link JiraIssueUpdater} instance.
	 */
	public static JiraIssueUpdater clientFromConnectorFactory(JiraBugTrackerConnectorDescriptor connectorDescriptor,
			ExternalCredentialsIndex index) throws StorageException, BugTrackerException {
		CCSMAssert.isNotNull(connectorDescriptor, "Can not create Jira client without connector descriptor.");
		CCSMAssert.isNotNull(index, "Can not create Jira client without external credentials index.");

		ExternalCredentials credentials = getExternalCredentialsFromConnector(connectorDescriptor, index);
		Set<String> destinations = getDestinationsFromConnector(connectorDescriptor);
		List<String> cookies = getCookiesFromConnector(connectorDescriptor);

		JiraIssueUpdater jiraIssueUpdater = new JiraIssueUpdater(destinations,
				credentials, cookies);
		// The mapping is loaded eagerly, so a client is only returned when the custom field names
		// can be resolved on the server. Otherwise construction fails with a BugTrackerException.
		jiraIssueUpdater.initializeCustomFieldMapping();
		return jiraIssueUpdater;
	}

	/** Parses the content for all destination fields from the given Jira ticket. */
	@VisibleForTesting
	String buildRequestBody(String issueId, MelnevoJiraMessage message, String melnevoProjectName) throws BugTrackerException {
		String fullIssueContent = JiraHttpUtils.getEntityAsJsonString(externalCredentials.uri,
				externalCredentials.username, externalCredentials.password,
				StringUtils.ensureEndsWith("rest/api/2/issue", "/") + issueId, cookies);

		JiraIssueUpdatePayloadBuilder payloadBuilder = new JiraIssueUpdatePayloadBuilder();
		for (String destination : destinations) {
			// Each destination gets its own copy, because building the content changes the message
			// by prepending the header. Without the copy, a second field would get the header
			// twice.
			MelnevoJiraMessage fieldMessage = message.copy();
			if (destination.equals("description")) {
				buildFieldContent(issueId, fieldMessage, destination, melnevoProjectName, fullIssueContent)
						.ifPresent(payloadBuilder::withIssueDescription);
			} else {
				// Destinations are looked up without the "customfield_" prefix. If no ID is
				// mapped, the field is left out of the payload.
				String customFieldId = customFieldNameToIdMapping
						.get(StringUtils.stripPrefix(destination, "customfield_"));
				// A destination given as custom field id, with or without the prefix, is that id.
				String destinationId = "customfield_" + StringUtils.stripPrefix(destination, "customfield_");
				if (customFieldId == null && customFieldNameToIdMapping.containsValue(destinationId)) {
					customFieldId = destinationId;
				}
				Optional<String> customFieldData = buildFieldContent(issueId, fieldMessage, customFieldId,
						melnevoProjectName, fullIssueContent);
				if (customFieldData.isPresent() && customFieldId != null) {
					payloadBuilder = payloadBuilder.withCustomField(customFieldId, customFieldData.get());
				}
			}
		}
		return payloadBuilder.build();
	}

	/**
	 * Generates the content that will be stored in the destination fields based on
	 * the existing content in the Jira ticket (if any)
	 */
	private Optional<String> buildFieldContent(String issueId, MelnevoJiraMessage message, String destinationField,
			String melnevoProjectName, String fullIssueContent) throws BugTrackerException {
		JSONObject fields;
		try {
			// The issue is fetched once per update and parsed again for each destination field. If
			// the JSON has no "fields" object, the whole update for this issue fails.
			fields = new JSONObject(fullIssueContent).getJSONObject("fields");
		} catch (JSONException ex) {
			throw new BugTrackerException("No fields in a Jira issue " + issueId + ", or issue does not exist.", ex);
		}

		if (!fields.has(destinationField)) {
			LOGGER.info("Issue " + issueId + " does not contain requested field " + destinationField + " ("
					+ getClass().getName() + ").");
			return Optional.empty();
		} else if (fields.isNull(destinationField)) {
			message.prependStandardHeader();
			return Optional.of(message.toJiraMessage(true));
		} else {
			return Optional.of(appendNewContent(message, fields.getString(destinationField), melnevoProjectName));
		}
	}

	/** Adds new findings to the given old content of a destination field. */
	private static String appendNewContent(MelnevoJiraMessage newMessage, String destinationFieldOldContent,
			String projectName) {
		// The marker must match exactly, including the "\r\n" line breaks. If a field was edited
		// so it no longer matches, a new header and section are appended instead of the old one
		// being replaced.
		int melnevoInfoStartIndex = destinationFieldOldContent.indexOf("Melnevo Info\r\n----\r\n");
		if (melnevoInfoStartIndex != -1) {
			return updateJiraMessageContent(newMessage, destinationFieldOldContent, projectName, melnevoInfoStartIndex);
		}
		newMessage.prependStandardHeader();
		// With no earlier content, no separating line break is added, so the field does not start
		// with an empty line.
		if (StringUtils.isEmpty(destinationFieldOldContent)) {
			return destinationFieldOldContent.concat(newMessage.toJiraMessage(true));
		} else {
			return destinationFieldOldContent.concat("\r\n").concat(newMessage.toJiraMessage(true));
		}
	}

	/**
	 * Rewrites an existing Melnevo section so that each Melnevo project has one row, and keeps
	 * the text in front of the section. The section is assumed to run to the end of the field.
	 */
	private static String updateJiraMessageContent(MelnevoJiraMessage newMessage,
			String destinationFieldOldContent, String melnevoProject, int melnevoInfoStartIndex) {
		String nonMelnevoRelatedFieldContent = destinationFieldOldContent.substring(0, melnevoInfoStartIndex);
		String melnevoGeneratedFieldContent = destinationFieldOldContent.substring(melnevoInfoStartIndex);
		List<String> result = new ArrayList<>();

		// sort the table such that Melnevo Info rows correspond to the Project names
		String[] lines = StringUtils.splitLines(melnevoGeneratedFieldContent);
		// Rows after the header block (the header lines plus the one line right after them) are
		// kept only when they do not start with "|" followed by this project's alias. The old row
		// for this project is dropped and replaced by the new message below.
		for (int i = StringUtils.splitLines("Melnevo Info\r\n----\r\n").length + 1; i < lines.length; i++) {
			if (!lines[i].startsWith("|" + melnevoProject)) { // project name
				result.add(lines[i] + "\r\n");
			}
		}
		result.add(newMessage.toJiraMessage(false));
		// Sorting keeps the rows of several projects in a stable order, so each project's row sits
		// in the same place no matter which project wrote last. The header lines are reinserted
		// only after the sort, so they are never sorted among the rows.
		Collections.sort(result);
		// Walks from the last header line back to index 0 and inserts each one at position 0. This
		// restores the original header lines in their original order above the sorted rows.
		for (int i = StringUtils.splitLines("Melnevo Info\r\n----\r\n").length; i >= 0; i--) {
			result.add(0, lines[i] + "\r\n");
		}

		// Text before the "Melnevo Info" marker is put back unchanged, so content not written by
		// Melnevo is kept.
		result.add(0, nonMelnevoRelatedFieldContent); // non-Melnevo related field content

		return StringUtils.concat(result, null);
	}

	/**
	 * Retrieves the destination fields from the given Jira connector descriptor.
	 */
	private static Set<String> getDestinationsFromConnector(JiraBugTrackerConnectorDescriptor connectorDescriptor) {
		JiraIssueUpdateConfiguration jiraIssueUpdateConfiguration = (JiraIssueUpdateConfiguration) connectorDescriptor
				.retrieveOptionValue("Add to Jira issues");
		// A connector without the update option yields no destinations, so the request body has no
		// fields.
		if (jiraIssueUpdateConfiguration == null) {
			return Collections.emptySet();
		}
		return jiraIssueUpdateConfiguration.getDestinations();
	}

	/** Retrieves the saved Jira cookies for the Jira user. */
	@SuppressWarnings("unchecked")
	private static List<String> getCookiesFromConnector(JiraBugTrackerConnectorDescriptor connectorDescriptor) {
		Object cookies = connectorDescriptor.retrieveOptionValue("Cookies");
		// A missing cookie option is treated as having no cookies, not as an error.
		if (cookies == null) {
			return Collections.emptyList();
		}
		return (List<String>) cookies;
	}

	/**
	 * Retrieves the external credentials index element associated with the account
	 * specified in the given connector descriptor.
	 */
	private static ExternalCredentials getExternalCredentialsFromConnector(
			JiraBugTrackerConnectorDescriptor connectorDescriptor, ExternalCredentialsIndex index)
			throws BugTrackerException, StorageException {
		AccountCredentials accountCredentials = (AccountCredentials) connectorDescriptor
				.retrieveOptionValue("Account");
		// A connector without an account cannot authenticate, so client setup fails instead of
		// sending requests without credentials.
		if (accountCredentials == null) {
			throw new BugTrackerException("Jira connector without credentials encountered.");
		}

		ExternalCredentials result = index.getExternalCredentials(
				accountCredentials.getAccountIdentifier());
		if (result == null) {
			throw new BugTrackerException("Requested credentials do not exist.");
		}
		return result;
	}

	/** Returns the used Jira server URi */
	public String getJiraServerUri() {
		return externalCredentials.uri;
	}

	/** Helper method to allow unit testing. */
	@VisibleForTesting
	Set<String> getDestinations() {
		return destinations;
	}

	/** Helper method to allow unit testing. */
	@VisibleForTesting
	List<String> getCookies() {
		return cookies;
	}

	/** Helper method to allow unit testing. */
	@VisibleForTesting
	Map<String, String> getCustomFieldNameToIdMapping() {
		return customFieldNameToIdMapping;
	}
}
