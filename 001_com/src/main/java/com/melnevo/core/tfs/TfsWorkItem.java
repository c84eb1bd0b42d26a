package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A work item (or a revision of one) as returned by the Azure DevOps (TFS)
 * REST API: its ID, its fields by reference name and its relations.
 */
public class TfsWorkItem {

	/** Relation type pointing from a child to its parent. */
	public static final String PARENT_RELATION = "System.LinkTypes.Hierarchy-Reverse";

	/** Reference name of the title field. */
	public static final String TITLE_FIELD = "System.Title";

	/** Reference name of the description field. */
	public static final String DESCRIPTION_FIELD = "System.Description";

	/** Reference name of the field with the steps to reproduce a bug. */
	public static final String REPRO_STEPS_FIELD = "Microsoft.VSTS.TCM.ReproSteps";

	/** Reference name of the state field. */
	public static final String STATE_FIELD = "System.State";

	/** Reference name of the assignee field. */
	public static final String ASSIGNED_TO_FIELD = "System.AssignedTo";

	/** Reference name of the creator field. */
	public static final String CREATED_BY_FIELD = "System.CreatedBy";

	/** Reference name of the creation date field. */
	public static final String CREATED_DATE_FIELD = "System.CreatedDate";

	/** Reference name of the change date field. */
	public static final String CHANGED_DATE_FIELD = "System.ChangedDate";

	/** Reference name of the project field. */
	public static final String TEAM_PROJECT_FIELD = "System.TeamProject";

	/** ID of the work item. */
	@JsonProperty("id")
	private long id;

	/** Number of the revision. */
	@JsonProperty("rev")
	private int revision;

	/** The raw field values by reference name. */
	@JsonProperty("fields")
	private Map<String, JsonNode> fields = new HashMap<>();

	/** The relations (only filled if requested). */
	@JsonProperty("relations")
	private List<Relation> relations = new ArrayList<>();

	/** Returns the ID of the work item. */
	public String getId() {
		// The ID is exposed as decimal text, the same form getParentId takes from relation URLs.
		return String.valueOf(id);
	}

	/** @see #revision */
	public int getRevision() {
		return revision;
	}

	/** Returns the title. */
	public String getTitle() {
		return getField(TITLE_FIELD);
	}

	/**
	 * Returns the description or, if there is none (as for bugs), the steps to
	 * reproduce.
	 */
	public String getDescriptionOrStepsToReproduce() {
		String description = getField(DESCRIPTION_FIELD);
		// An empty description counts as missing, so a bug with an empty description field still
		// shows its repro steps.
		if (description == null || description.isEmpty()) {
			return getField(REPRO_STEPS_FIELD);
		}
		return description;
	}

	/** Returns the state, e.g. "Active". */
	public String getStatus() {
		return getField(STATE_FIELD);
	}

	/** Returns the assigned user or null. */
	public String getAssignee() {
		return getField(ASSIGNED_TO_FIELD);
	}

	/** Returns the user who created the work item. */
	public String getAuthor() {
		return getField(CREATED_BY_FIELD);
	}

	/** Returns the name of the project. */
	public String getProjectName() {
		return getField(TEAM_PROJECT_FIELD);
	}

	/** Returns the creation time (milliseconds since the epoch) or 0 if unknown. */
	public long getCreatedTimestamp() {
		return parseTimestamp(getField(CREATED_DATE_FIELD));
	}

	/** Returns the time of the (last) change (milliseconds since the epoch) or 0 if unknown. */
	public long getUpdatedOnTimestamp() {
		return parseTimestamp(getField(CHANGED_DATE_FIELD));
	}

	/** Returns the ID of the parent work item or null if there is none (or relations were not fetched). */
	public String getParentId() {
		// An explicit null in the response replaces the initial empty list. Either way, no parent
		// is known.
		if (relations == null) {
			return null;
		}
		for (Relation relation : relations) {
			// Only the first parent relation with a URL is used.
			if (PARENT_RELATION.equals(relation.type) && relation.url != null) {
				String url = relation.url;
				// A trailing slash is dropped first so that the last segment is the ID, for
				// example ".../workItems/42/" gives "42".
				if (url.endsWith("/")) {
					url = url.substring(0, url.length() - 1);
				}
				// If the URL has no slash, lastIndexOf returns -1 and the whole URL is returned.
				return url.substring(url.lastIndexOf('/') + 1);
			}
		}
		return null;
	}

	/**
	 * Returns the values of all fields by reference name as text. A user (identity)
	 * is given by its unique name, or its display name if there is no unique name.
	 */
	public Map<String, String> getFields() {
		// A new map is built on each call, so changing it does not affect the work item.
		Map<String, String> result = new LinkedHashMap<>();
		if (fields != null) {
			fields.forEach((name, value) -> result.put(name, toText(value)));
		}
		return result;
	}

	/** Returns the value of the field with the given reference name as text or null. */
	public String getField(String referenceName) {
		if (fields == null) {
			return null;
		}
		return toText(fields.get(referenceName));
	}

	/** Converts a raw field value to text. */
	private static String toText(JsonNode value) {
		// An absent field, a JSON null and a missing node all give null, so callers cannot tell
		// them apart.
		if (value == null || value.isNull() || value.isMissingNode()) {
			return null;
		}
		if (value.isValueNode()) {
			// Numbers and booleans become their text, for example 3 gives "3" and true gives
			// "true".
			return value.asText();
		}
		if (value.isObject()) {
			JsonNode uniqueName = value.get("uniqueName");
			// An empty unique name falls back to the display name.
			if (uniqueName != null && uniqueName.isTextual() && !uniqueName.asText().isEmpty()) {
				return uniqueName.asText();
			}
			JsonNode displayName = value.get("displayName");
			if (displayName != null && displayName.isTextual()) {
				return displayName.asText();
			}
		}
		// Arrays, and objects without usable names, are returned as their JSON text.
		return value.toString();
	}

	/** Parses an ISO-8601 date, returning 0 for null or invalid ones. */
	private static long parseTimestamp(String date) {
		if (date == null) {
			return 0;
		}
		try {
			// Parsing requires an offset or "Z". A local date-time without an offset fails like
			// any other unparseable text and yields 0.
			return OffsetDateTime.parse(date).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			return 0;
		}
	}

	/** A relation to another work item or artifact. */
	private static class Relation {

		/** Type of the relation. */
		@JsonProperty("rel")
		private String type;

		/** URL of the related item. */
		@JsonProperty("url")
		private String url;
	}
}
