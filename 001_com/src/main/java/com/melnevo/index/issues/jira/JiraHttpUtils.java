package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility class with helper methods to query Jira. */
public class JiraHttpUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Container key for Jira issue fields. */
	public static final String JIRA_ISSUE_FIELDS_KEY = "fields";

	/** Jira REST API base address for issues. */
	public static final String JIRA_REST_API_ISSUE_URL_PREFIX = "rest/api/2/issue";

	/** Jira REST API address for field information. */
	public static final String JIRA_REST_API_FIELDS_URL = "rest/api/2/field";

	/* package */ static final String HTTP_RESPONSE_USERNAME_HEADER = "X-AUSERNAME";

	/** Endpoint to list all projects. */
	public static final String JIRA_REST_API_PROJECT_URL = "rest/api/2/project";

	/** Jira REST API address for project specific permissions. */
	public static final String JIRA_REST_API_MY_PERMISSIONS_URL = "rest/api/2/mypermissions";
	private static final String JIRA_PERMISSIONS_ATTRIBUTE = "permissions";

	/** 
	 * Gets a resource as JSON GET request from Jira. The provided username is validated against the response.
	 */
	public static String getEntityAsJsonString(String jiraUrl, String username, String password, String path, List<String> cookies) throws BugTrackerException {
		// Same request with no query parameters.
		return getEntityAsJsonString(jiraUrl, username, password, path, cookies, CollectionUtils.emptyList());
	}

	private static String getEntityAsJsonString(String jiraUrl, String username, String password, String path, List<String> cookies, List<NameValuePair> parameters)
			throws BugTrackerException {
		// Each call builds a new client with a one-minute timeout, closed when the call ends.
		try (CloseableHttpClient httpclient = HttpClientUtils.createHttpClientBuilder(DateUtils.minutesToMilliseconds(1)).build()) {
			URI uri = buildUri(jiraUrl, path, parameters);
			HttpClientContext context = HttpClientUtils.getContext(jiraUrl, username, password, cookies);
			CloseableHttpResponse response = HttpClientUtils.executeGet(httpclient, uri, context);
			HttpClientUtils.checkStatusCode(response.getStatusLine(), "Jira", uri, BugTrackerException::new);
			// Runs after the status check, so an error status is reported as such before any
			// username mismatch.
			validateJiraResponseUsername(username, response);
			if (response.getEntity() != null) {
				return EntityUtils.toString(response.getEntity());
			} else {
				// A successful response without a body is treated as a failure rather than
				// returning null.
				throw new BugTrackerException("Jira response did not contain a message entity.");
			}
		} catch (IOException | URISyntaxException e) {
			throw new BugTrackerException("Unable to retrieve entity as JSON string for Jira URL: " + jiraUrl, e);
		}
	}

	/** Sends the given JSON message as PUT request to Jira. */
	public static void putEntity(String jiraUrl, String username, String password, String path, List<String> cookies, String message, List<NameValuePair> parameters) throws IOException, URISyntaxException, BugTrackerException {
		URI uri = buildUri(jiraUrl, path, parameters);
		HttpClientContext httpClientContext = HttpClientUtils.getContext(jiraUrl, username, password, cookies);
		try (CloseableHttpClient httpClient = HttpClientUtils.createHttpClientBuilder(DateUtils.minutesToMilliseconds(1)).build()) {
			CloseableHttpResponse response = HttpClientUtils.executePut(httpClient, uri, httpClientContext, message,
					ContentType.APPLICATION_JSON);
			checkResponseSuccessfulOrThrowError(response, uri);
		}
	}

	/**
	 * Checks if the response shows an error code and throws an http exception.
	 * 
	 * @param response the http response
	 * @param uri      the uri, that was tried
	 * @throws IOException        when the response body cannot be read
	 * @throws BugTrackerException if the status code indicates an error
	 */
	private static void checkResponseSuccessfulOrThrowError(CloseableHttpResponse response, URI uri) throws IOException, BugTrackerException {
		HttpEntity responseEntity = response.getEntity();
		try {
			// On an error status the response body becomes the message, and the status error is
			// kept as the cause.
			HttpClientUtils.checkStatusCode(response.getStatusLine(), "Jira", uri, BugTrackerException::new);
		} catch (BugTrackerException ex) {
			if (responseEntity != null) {
				String responseBodyMessage = EntityUtils.toString(responseEntity);
				throw new BugTrackerException(responseBodyMessage, ex);
			} else {
				throw ex;
			}
		}
	}

	private static URI buildUri(String jiraUrl, String path, List<NameValuePair> parameters) throws URISyntaxException {
		URIBuilder uriBuilder = new URIBuilder(jiraUrl);
		// Base path gets a trailing slash before the relative path is appended. A base path
		// "/jira" and "rest/api/2/field" give "/jira/rest/api/2/field". A URL without a path gives
		// "/rest/api/2/field".
		uriBuilder.setPath(StringUtils.ensureEndsWith(StringUtils.emptyIfNull(uriBuilder.getPath()), "/") + path);
		// setParameters clears any query already in jiraUrl, so only the given parameters reach
		// Jira.
		uriBuilder.setParameters(parameters);
		return uriBuilder.build();
	}

	/** Validates that the username returned in the Jira response matches the request username. */
	/* package */ static void validateJiraResponseUsername(String username, CloseableHttpResponse response) throws BugTrackerException {
		Header responseUsername = response.getFirstHeader(HTTP_RESPONSE_USERNAME_HEADER);
		try {
			// The check is skipped for an empty username or when Jira sends no username header.
			// Otherwise the header is URL-decoded as UTF-8 and compared ignoring case.
			if (!username.isEmpty() && responseUsername != null
					&& !username.equalsIgnoreCase(URLDecoder.decode(responseUsername.getValue(), FileSystemUtils.UTF8_ENCODING))) {
				throw new BugTrackerException("Jira response contains " + responseUsername.getValue() + " instead of request username "
						+ username + ". Maybe credentials are wrong or HTTP basic auth did not reach the jira server.");
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			CCSMAssert.fail("UTF-8 encoding not supported. This should not be possible!");
		}
	}

	/** Extracts the fields mapping for custom fields from the server. Optionally filters for textareas only. */
	private static Map<String, String> getCustomFieldMapping(String url, String username, String password, List<String> cookies, boolean textAreaOnly) throws BugTrackerException {
		String json = getEntityAsJsonString(url, username, password, JIRA_REST_API_FIELDS_URL, cookies);
		checkJsonResponseForErrors("retrieving custom fields", json);
		try {
			// The fields endpoint is expected to return a top-level JSON array.
			ArrayNode array = (ArrayNode) JsonUtils.deserializeFromJson(json);
			Map<String, String> mapping = new HashMap<>();
			for (JsonNode jsonElement : array) {
				String fieldId = jsonElement.get("id").asText();
				String fieldName = jsonElement.get("name").asText();
				JsonNode schema = jsonElement.get("schema");
				// In textarea mode a field is kept only if its schema has type "string" and a
				// "custom" value containing "textarea". A missing schema or attribute drops the
				// field.
				if (textAreaOnly && (schema == null || !schema.has("type") || !schema.has("custom") || !schema.get("type").asText().equals("string") || !schema.get("custom").asText().contains("textarea"))) {
					continue;
				}
				// Fields not flagged as custom are never mapped, even if they pass the textarea
				// filter. Keys are field names, so a repeated name keeps the id seen last.
				boolean isCustomField = jsonElement.get("custom").asBoolean();
				if (isCustomField) {
					mapping.put(fieldName, fieldId);
				}
			}
			return mapping;
		} catch (SolmeRioException e) {
			throw new BugTrackerException("Failed to deserialize Jira response!", e);
		}
	}

	/** Checks a JSON response for errors and throws them as exceptions. */
	public static void checkJsonResponseForErrors(String contextAction, String jsonResponse) throws BugTrackerException {
		// Error handling depends on how the body starts. Any other body, including other JSON,
		// passes unchanged.
		if (jsonResponse.startsWith("<")) {
			// responses starting with '<' are treated as HTML error pages
			throw new BugTrackerException("Failed to " + contextAction + ": " + jsonResponse.replaceAll("<.*?>", " "));
		} else if (jsonResponse.startsWith("{\"errorMessages\":")) {
			try {
				JiraErrorMessages errorMessages = JsonUtils
						.deserializeFromJson(jsonResponse, JiraErrorMessages.class);
				throw new BugTrackerException(
						"Failed to " + contextAction + ": " + StringUtils.concat(errorMessages.errorMessages, " "));
			} catch (SolmeRioException e) {
				// If the error object cannot be parsed, the first 100 characters of the raw body
				// are reported instead.
				throw new BugTrackerException(
						"Failed to " + contextAction + ": " + StringUtils.abbreviate(jsonResponse, 100));
			}
		}
	}

	/** Container for Jira errors messages, used for deserialization. */
	private static class JiraErrorMessages {
		/** Error messages. */
		@JsonProperty("errorMessages")
		private String[] errorMessages;
	}

	/** Returns the names of all Jira projects by their project keys. */
	public static Map<String, String> getProjectNamesByKey(List<String> cookies, String url, String username, String password)
			throws BugTrackerException {
		String json = getEntityAsJsonString(url, username, password, JIRA_REST_API_PROJECT_URL, cookies);
		checkJsonResponseForErrors("retrieving projects", json);
		try {
			List<JiraProject> jiraProjects = JsonUtils.deserializeFromJson(json, new TypeReference<List<JiraProject>>() {
			});

			Map<String, String> projectNameByKey = new HashMap<>();
			// A project key that appears twice keeps the name seen last.
			jiraProjects.forEach(jiraProject -> projectNameByKey.put(jiraProject.getKey(), jiraProject.getName()));

			return projectNameByKey;
		} catch (SolmeRioException e) {
			String message = "Invalid JSON when loading projects from Jira: " + StringUtils.truncate(json, 100, "...");

			LOGGER.error(message);
			throw new BugTrackerException(message, e);
		}
	}

	/** 
	 * Returns whether the user {@code username} has admin permission in the given project.
	 * Admin permissions are ADMINISTER, ADMINISTER_PROJECTS or PROJECT_ADMIN.
	 */
	public static boolean hasProjectAdminPermission(List<String> cookies, String url, String username, String password, String projectKey) throws BugTrackerException {
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("projectKey", projectKey));
		List<String>permissionsToCheckFor = Arrays.asList("ADMINISTER", "ADMINISTER_PROJECTS", "PROJECT_ADMIN");
		// The "permissions" parameter is repeated once per permission, so all three are queried in
		// one request.
		permissionsToCheckFor.forEach( permission -> parameters.add(new BasicNameValuePair("permissions", permission)));
		String json = getEntityAsJsonString(url, username, password, JIRA_REST_API_MY_PERMISSIONS_URL, cookies, parameters);
		
		checkJsonResponseForErrors("retrieving projects", json);
		try {
			Map<String, Map<String, JiraPermission>> permissions = JsonUtils.deserializeFromJson(json, new TypeReference<Map<String, Map<String, JiraPermission>>>(){});
			// A response without a "permissions" object means no admin rights, not an error.
			if (!permissions.containsKey(JIRA_PERMISSIONS_ATTRIBUTE)) {
				return false;
			}
			
			Map<String, JiraPermission> jiraPermissions = permissions.get(JIRA_PERMISSIONS_ATTRIBUTE);
			for (String permission : permissionsToCheckFor) {
				// Holding any one of the three permissions is enough. Permissions missing from the
				// response count as not held.
				if (jiraPermissions.containsKey(permission) && jiraPermissions.get(permission).isHavePermission()) {
					return true;
				}
			}
			return false;
		} catch (SolmeRioException e) {
			String message = "Invalid JSON when loading projects from Jira: " + StringUtils.truncate(json, 100, "...");

			LOGGER.error(message);
			throw new BugTrackerException(message, e);
		}
	}

	/** Equivalent to {@link JiraHttpUtils#getCustomFieldMapping(String, String, String, List, boolean)} with {@code textAreaOnly=false} */
	/* package */ static Map<String, String> getCustomFieldMapping(String url, String username, String password, List<String> cookies)
			throws IOException, URISyntaxException, BugTrackerException {
		return getCustomFieldMapping(url, username, password, cookies, false);
	}

	/**
	 * Given the config for destination fields, validates them against the jira server and returns the 
	 * custom field mapping (field names to custom ids) of textarea fields. A configured "description"
	 * destination is not validated.
	 */
	public static Map<String, String> validateCustomFieldMapping(Set<String> destinationConfig, String url, String username, String password, List<String> cookies)
			throws IOException, URISyntaxException, BugTrackerException {
		// All arguments are required. An empty cookie list is allowed, null is not.
		if (destinationConfig == null || url == null || username == null || password == null || cookies == null) {
			CCSMAssert.fail("Invalid method arguments.");
		}

		// Copy, so the caller's set is not modified by the removal below.
		Set<String> destinations = new HashSet<>(destinationConfig);
		// "description" is a standard Jira field, not a custom one, so it is never checked.
		destinations.remove("description");
		// Strips the prefix so "customfield_123" and "123" are both checked as "123".
		destinations = destinations.stream().map(destination -> destination.replace("customfield_", "")).collect(Collectors.toSet()); // allow both "customfield_123" and "123"

		Map<String, String> customFieldMapping = getCustomFieldMapping(url, username, password, cookies, true);
		for (String destination : destinations) {
			// Each remaining destination must be a field name or a custom field id of the textarea
			// mapping. The first one missing aborts the validation.
			if (customFieldMapping.get(destination) == null && !customFieldMapping.containsValue("customfield_" + destination)) {
				throw new BugTrackerException("Could not find requested custom field '" + destination + "' in Jira server, or provided custom field is not a textarea. Please check provided custom field names.");
			}
		}
		// Returns the whole textarea mapping, not only the requested destinations.
		return customFieldMapping;
	}

}
