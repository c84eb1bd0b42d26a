package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.JiraJsonIssue.ChangeLog;
import com.melnevo.index.issues.jira.JiraJsonIssue.HistoryChangeItem;
import com.melnevo.index.issues.jira.JiraJsonIssue.HistoryEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses the Jira data to create a list of {@link MelnevoIssue}. This needs to handle various oddities of Jira
 * information.
 */
public class JiraIssueParser {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String TOTAL_ISSUES_KEY = "total";
	private static final String ISSUES_KEY = "issues";
	private static final String NAME_KEY = "name";
	private static final String VALUE_KEY = "value";
	private static final String DEV_STATUS_PREFIX = "{summaryBean=com.atlassian.jira.plugin.devstatus";
	private static final String NOT_SUPPORTED_VALUE = "Unsupported value";
	private static final String FIELDS_KEY = "fields";
	private static final String COMMA = ",";

	/** Sprint custom jira field name handled specially via JIRA API. */
	private static final String CUSTOM_FIELD_SPRINT_NAME = "Sprint";

	/**
	 * Limits the amount of data retrieved from the request to the specified set of fields. Without this we would receive
	 * a lot of superfluous data that we are're not actually interested in.
	 */
	public static final List<String> FIELDS = Arrays.asList("summary", "assignee", "reporter", "description", "created",
			"updated", "status", "resolution", "priority", "issuetype", "issuelinks", "components", "fixVersions",
			"labels");

	private final String detailsUrl;
	private final List<CustomJiraField> customFields;
	private final Map<String, CustomJiraField> customJiraFieldsById;
	private final JiraSynchronizer jiraSynchronizer;

	public JiraIssueParser(String detailsUrl, List<CustomJiraField> customFields, JiraSynchronizer jiraSynchronizer) {
		this.detailsUrl = detailsUrl;
		this.customFields = customFields;
		this.jiraSynchronizer = jiraSynchronizer;
		// Collectors.toMap throws on duplicate field ids, so every configured custom field must
		// have a distinct id.
		customJiraFieldsById = customFields.stream().collect(Collectors.toMap(CustomJiraField::getFieldId, x -> x));
	}

	/**
	 * Parses the json string as issue data (i.e. the main entry point)
	 *
	 * @param json                The JSON string.
	 * @param faultTolerant       Whether to be fault tolerant to failures of individual issues.
	 * @param startTimestamp      Timestamp used as lower bound for the history of new issues.
	 * @param lastScanTimestamp   Timestamp of the last scan.
	 * @return  Count of all issues and a list of current issues.
	 * @throws BugTrackerException Thrown if the JSON cannot be handled.
	 */
	public Pair<Integer, List<MelnevoIssue>> parseJson(String json, boolean faultTolerant, long startTimestamp,
			long lastScanTimestamp) throws BugTrackerException {
		try {
			JsonNode parseResult = JsonUtils.deserializeFromJson(json);
			if (parseResult == null) {
				throw new SolmeRioException(
						"Could not deserialize json (truncated): " + StringUtils.truncate(json, 20, "..."));
			}

			return parseIssuesWithHistory(faultTolerant, parseResult, startTimestamp, lastScanTimestamp, json);

		} catch (SolmeRioException e) {
			throw new BugTrackerException("Could not parse json object from " + json, e);
		}
	}

	/**
	 * Parses issues and their history if a change log is available.
	 *
	 * @return Count of all issues and a list of current issues.
	 */
	private Pair<Integer, List<MelnevoIssue>> parseIssuesWithHistory(boolean faultTolerant, JsonNode jsonNode,
			long startTimestamp, long lastScanTimestamp, String json) throws BugTrackerException, StorageException {
		JsonNode totalIssuesElement = jsonNode.get(TOTAL_ISSUES_KEY);
		List<MelnevoIssue> issues = new ArrayList<>();
		int totalIssues;
		if (totalIssuesElement == null) {
			// A missing "total" yields zero issues and an empty list rather than an exception. The
			// logged response is cut to at most 200 characters.
			LOGGER.error("Total issues information not available. Response was " + json.substring(0, Math.min(json.length(),
					200)) + "...");
			totalIssues = 0;
		} else {
			totalIssues = jsonNode.get(TOTAL_ISSUES_KEY).asInt();
			// This assumes "issues" is present and is an array whenever "total" is present;
			// otherwise the cast or the call on null fails.
			List<JsonNode> issuesJsonNodes = convertToJsonNodes((ArrayNode) jsonNode.get(ISSUES_KEY));

			// Create set of previously known issue keys and build a fast-lookup datastructure
			List<String> includedKeys = CollectionUtils.filterAndMap(issuesJsonNodes, object -> object.get("key") != null, object -> object.get("key").asText());
			// Issues the synchronizer has not seen yet get their full history back to
			// startTimestamp; known issues only get history back to lastScanTimestamp.
			Set<String> newIssues = jiraSynchronizer.filterToUnknownIssues(includedKeys);

			for (JsonNode jiraIssue : issuesJsonNodes) {
				issues.addAll(
						parseIssueWithHistory(jiraIssue, faultTolerant, startTimestamp, lastScanTimestamp, newIssues));
			}
		}
		return new Pair<>(totalIssues, issues);
	}

	/** Converts the given array to JSON nodes. */
	private List<JsonNode> convertToJsonNodes(ArrayNode issuesArray) {
		List<JsonNode> issuesJsonNodes = new ArrayList<>();
		for (int i = 0; i < issuesArray.size(); ++i) {
			JsonNode jiraIssue = issuesArray.get(i);
			if (!jiraIssue.isObject()) {
				LOGGER.warn("Expected json object but found " + jiraIssue.toString() + ". Ignoring this issue.");
				continue;
			}
			issuesJsonNodes.add(jiraIssue);
		}
		return issuesJsonNodes;
	}

	private List<MelnevoIssue> parseIssueWithHistory(JsonNode jsonNode, boolean faultTolerant, long startTimestamp,
			long lastScanTimestamp, Set<String> newIssues) throws BugTrackerException {
		try {
			JiraJsonIssue jiraIssue = JsonUtils.deserializeFromJson(jsonNode.toString(), JiraJsonIssue.class);
			String key = jiraIssue.key;

			// getObject returns null when "fields" is a JSON null; parseCustomFieldValues would
			// then fail on has().
			ArrayList<String> customFieldValues = parseCustomFieldValues(getObject(jsonNode, FIELDS_KEY), key);
			MelnevoIssue melnevoIssue = jiraIssue.toIssue(detailsUrl + key,
					(ArrayList<String>) CustomJiraField.getNames(customFields), customFieldValues);

			// Without a change log, only the current state is returned and no history is built.
			if (jiraIssue.changeLog == null) {
				return Collections.singletonList(melnevoIssue);
			}

			boolean isNew = newIssues.contains(jiraIssue.key);
			long notBeforeTimestamp = lastScanTimestamp;
			if (isNew) {
				notBeforeTimestamp = startTimestamp;
			}
			return processIssueHistory(melnevoIssue, jiraIssue.changeLog, notBeforeTimestamp, !isNew);
		} catch (SolmeRioException e) {
			// In fault-tolerant mode a broken issue is dropped and the rest of the batch
			// continues.
			if (faultTolerant) {
				LOGGER.warn("Skip issue", e);
				LOGGER.debug("JSON object is: " + jsonNode);
				return Collections.emptyList();
			}

			throw new BugTrackerException("Problem when parsing: " + e.getMessage(), e);
		}
	}

	/**
	 * Build the history of the issue from change log. The list of MelnevoIssues will contain one entry per status change.
	 * Each status change omits all other modifications that happened during the same timestamp! Modifications at the
	 * same timestamp will still be a single entry though with the latest state prevailing across all modifications.
	 *
	 * @param issue                     the most up-t0-date issue information.
	 * @param notBeforeTimestamp        only consider history entries that have not been recorded before this time.
	 * @param addEntryAtBoundaryTimestamp whether be pessimistic and add an entry as last boundary adequately
	 *                                    representing the last status while it is guaranteed that it was until
	 *                                    notBeforeTimestamp. This is necessary if we do not fully rescan the issue (so
	 *                                    a boundary will be set) and we have no history entry at the boundary (e.g.
	 *                                    the state during this historical time). If this is actually a new issue
	 *                                    that has all of its history we must set this to false, otherwise we would
	 *                                    create an entry with an older state which is incorrect. Also if there are
	 *                                    already entries at the boundary than this is not necessary.
	 */
	private List<MelnevoIssue> processIssueHistory(MelnevoIssue issue, ChangeLog changeLog, long notBeforeTimestamp,
			boolean addEntryAtBoundaryTimestamp) {
		List<MelnevoIssue> result = new ArrayList<>();
		MelnevoIssue issueCopy = issue;
		MelnevoIssue previous = null;
		Optional<HistoryEntry> boundaryEntry = Optional.empty();
		if (changeLog.histories != null) {
			List<HistoryEntry> histories = sortAndMergeChangeLog(changeLog);
			for (HistoryEntry historyEntry : histories) {
				// Histories are sorted newest first, so the first entry older than the window ends
				// the walk; it is kept only to reconstruct the state at the boundary.
				if (historyEntry.created.getTime() < notBeforeTimestamp) {
					boundaryEntry = Optional.of(historyEntry);
					break;
				}
				// Do not share any data structures so we do need to clone here but since
				// an issue is minimal complexity, we just cheat here with serialization.
				issueCopy.setUpdated(historyEntry.created.getTime());
				result.add(issueCopy);
				previous = issueCopy;
				// applyHistoryEntry returns a fresh clone, so the issue just added to the result
				// is never mutated by later steps.
				issueCopy = applyHistoryEntry(issueCopy, historyEntry);
			}
		}
		// The boundary entry is only added for issues already known, when at least one change lies
		// inside the window and at least one lies before it. For a new issue, startTimestamp
		// already covers its whole history.
		if (addEntryAtBoundaryTimestamp && previous != null && boundaryEntry.isPresent()) {
			// There are older entries than the look-back window. Let's be a bit pessimistic and add an entry that
			// represents the whole state since notBeforeTimestamp. The previous information was then *possibly* more
			// accurate, we have no way of knowing. And by adding the entry at notBeforeTimestamp we will not destroy
			// old entries. Any newer state would shorten the guaranteed coverage.
			issueCopy = applyHistoryEntry(issueCopy, boundaryEntry.get());
			issueCopy.setUpdated(notBeforeTimestamp);
			result.add(issueCopy);
		} else if (issueCopy.getCreated() >= notBeforeTimestamp &&
				(previous == null || previous.getUpdated() > issueCopy.getCreated())) {
			// There can be no entry in the history for the creation (e.g. if the issue was created by import)
			issueCopy.setUpdated(issueCopy.getCreated());
			result.add(issueCopy);
		}
		return result;
	}

	private static List<HistoryEntry> sortAndMergeChangeLog(ChangeLog changeLog) {
		List<HistoryEntry> histories = CollectionUtils.sort(Arrays.asList(changeLog.histories),
				Comparator.<HistoryEntry, Date>comparing((entry) -> entry.created).reversed());
		List<HistoryEntry> result = new ArrayList<>();
		for (HistoryEntry history : histories) {
			// Entries with equal timestamps are merged into one, so each timestamp yields at most
			// one issue state.
			if (result.isEmpty() || CollectionUtils.getLast(result).created.after(history.created)) {
				result.add(history);
			} else {
				// Seems that JIRA issue histories are split for each field of the issue
				CollectionUtils.getLast(result).mergeIn(history);
			}
		}
		return result;
	}

	/** Applies the operation that happened to the issue and returns the inverse operation from the items. */
	private MelnevoIssue applyHistoryEntry(MelnevoIssue issue, HistoryEntry historyEntry) {
		// The clone keeps every returned state independent; the input issue is left unchanged.
		MelnevoIssue result = SerializationUtils.cloneBySerialization(issue);
		for (HistoryChangeItem item : historyEntry.items) {
			// Changes are undone by writing the "from" side of each item, turning a newer state
			// into the one before the change.
			String value = item.fromString;
			switch (item.field) {
				case "summary":
					result.setSubject(value);
					break;
				case "assignee":
					// For user fields the raw "from" id is used rather than the display string;
					// the same applies to the reporter.
					result.setAssignee(item.from);
					break;
				case "reporter":
					result.setAuthor(item.from);
					break;
				case "status":
					result.setStatus(value);
					break;
				case "resolution":
					// we assume that we only get null (=no resolution) or
					// an
					// non-null value
					result.setClosed(value != null);
					break;
				default:
					if ("custom".equals(item.fieldType)) {
						applyCustomFieldEntry(result, item);
					}
					// we ignore potential change log entries for links etc.
			}
		}
		return result;
	}

	private void applyCustomFieldEntry(MelnevoIssue result, HistoryChangeItem item) {
		// Custom field ids not configured for this parser are ignored.
		CustomJiraField customJiraField = customJiraFieldsById.get(item.field);
		if (customJiraField != null) {
			String value = item.fromString;
			if (customJiraField.isUser()) {
				value = item.from;
			}
			result.setCustomField(customJiraField.getName(), value);
		}
	}

	/** 
	 * Parses the custom field values, but make sure, that default values can
	 * be handled as well. Otherwise the declaration of multiple custom fields
	 * could cause issues, in case one the custom fields have a default value
	 * and the other hasn't
	 */
	private ArrayList<String> parseCustomFieldValues(JsonNode jsonNode, String key) {
		ArrayList<String> customFieldValues = new ArrayList<>();
		for (CustomJiraField customField : customFields) {
			String fieldId = customField.getFieldId();
			if (!jsonNode.has(fieldId)) {
				LOGGER.debug("No custom field '" + fieldId + "' in issue " + key);
				// An empty string keeps a placeholder, so the values stay aligned by index with
				// the names from CustomJiraField.getNames.
				customFieldValues.add("");
				continue;
			}

			String value;
			if (customField.isUser()) {
				value = getName(jsonNode, fieldId);
			} else {
				value = getStringOrEmpty(jsonNode, fieldId);
				//"customfield_11983": {  "key": "15570",  "value": "foo"}
			}

			if (customField.getName().equals(CUSTOM_FIELD_SPRINT_NAME)) {
				// The Sprint field is reduced to sprint names, whatever shape the raw value has.
				String sprintNames = JiraCustomSprintFieldParser.getSprintNamesOrEmpty(value);
				customFieldValues.add(sprintNames);
			} else {
				customFieldValues.add(value);
			}
		}
		return customFieldValues;
	}

	/**
	 * Convenience method for {@link #getStringOrEmpty(JsonNode)} method. Returns an empty string if object or element don't
	 * exist.
	 */
	private static String getStringOrEmpty(JsonNode jsonNode, String element) {
		if (jsonNode == null || jsonNode.isNull()) {
			return "";
		}
		return getStringOrEmpty(jsonNode.get(element));
	}

	/**
	 * Returns an empty string if object is null. If the object is an object or array, return everything that looks like
	 * anything reasonable.
	 */
	/* package */ static String getStringOrEmpty(JsonNode jsonElement) {
		// This assumes a non-null node; a missing element reaches here as null and would throw.
		if (jsonElement.isNull()) {
			return "";
		}

		if (jsonElement.isArray()) {
			StringBuilder builder = new StringBuilder();
			for (JsonNode child : jsonElement) {
				String value = getStringOrEmpty(child);
				// Array items are flattened into a comma-separated string, skipping empty ones;
				// for example ["a", "", " b"] becomes "a, b".
				getValues(builder, value);
			}
			return builder.toString();

		} else if (jsonElement.isObject()) {
			// Objects prefer "name" over "value", and fall back to the raw JSON text.
			if (jsonElement.has(NAME_KEY)) {
				return getStringOrEmpty(jsonElement, NAME_KEY);
			} else if (jsonElement.has(VALUE_KEY)) {
				return getStringOrEmpty(jsonElement, VALUE_KEY);
			} else {
				return jsonElement.toString();
			}
		} else {
			String result = StringUtils.removeDoubleQuotes(jsonElement.toString());

			// Values that only hold a dev-status summary dump are replaced by a fixed marker.
			if (result.startsWith(DEV_STATUS_PREFIX)) {
				return NOT_SUPPORTED_VALUE;
			}
			return result;
		}
	}

	/** Appends the value with a comma separation. */
	private static void getValues(StringBuilder builder, String value) {
		if (StringUtils.isEmpty(value)) {
			return;
		}

		if (builder.length() > 0) {
			builder.append(COMMA + " ");
		}
		builder.append(value.trim());
	}

	/**
	 * Returns null if the element is a JSON null value, otherwise the element.
	 */
	private static JsonNode getObject(JsonNode jsonNode, String element) {
		JsonNode jsonElement = jsonNode.get(element);
		// Throws if the element is absent, because get returns Java null there, not a JSON null
		// node.
		if (jsonElement.isNull()) {
			return null;
		} else {
			return jsonNode.get(element);
		}
	}

	private static String getName(JsonNode jsonNode, String element) {
		return getStringOrEmpty(getObject(jsonNode, element), NAME_KEY);
	}
}
