package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** JSON Jira issue with only those fields mapped that we are interested in. */
/* package */ class JiraJsonIssue implements Serializable {

	/** Json Property Constant. */
	/* package */ static final String PROJECT_KEY = "project";

	/**
	 * The serial version UID
	 */
	public static final long serialVersionUID = 1L;

	/** Full key, e.g. "POC-1" */
	@JsonProperty("key")
	public String key;

	/** Issue fields */
	@JsonProperty("fields")
	public Fields fields;

	/** Issue changelog */
	@JsonProperty("changelog")
	public ChangeLog changeLog;

	/** The fields of a Jira issue. */
	public static class Fields {

		/** Summary, e.g. "Create Index for Jira" */
		@JsonProperty("summary")
		public String summary;

		/** Assignee of the Jira issue */
		@JsonProperty("assignee")
		public User assignee;

		/** Reporter of the Jira issue */
		@JsonProperty("reporter")
		public User reporter;

		/**
		 * Free-text description of the issue; a null value is exported as an empty string.
		 */
		@JsonProperty("description")
		public String description;

		/** Creation time */
		@JsonProperty("created")
		public Date created;

		/** Latest update time */
		@JsonProperty("updated")
		public Date updated;

		/** Issue type */
		@JsonProperty("issuetype")
		public IssueType issueType;

		/** The list of issue links */
		@JsonProperty("issuelinks")
		public List<IssueLink> issueLinks;

		/** Priority */
		@JsonProperty("priority")
		public Priority priority;

		/** Status */
		@JsonProperty("status")
		public Status status;

		/** Resolution */
		@JsonProperty("resolution")
		public Resolution resolution;

		/** List of fix versions */
		@JsonProperty("fixVersions")
		public List<FixVersion> fixVersions;

		/** List of components */
		@JsonProperty("components")
		public List<Component> components;

		/**
		 * Plain label strings, joined with commas into a single "Labels" value on export.
		 */
		@JsonProperty("labels")
		public List<String> labels;

		/**
		 * Name under which the joined labels appear among the additional fields of the exported
		 * issue.
		 */
		public static final String LABELS_FIELD_NAME = "Labels";
	}

	/** Fields which have a name */
	public static abstract class FieldWithName {

		/**
		 * Display name of the field value; subclasses export it as the value of their FIELD_NAME.
		 */
		@JsonProperty("name")
		public String name;

	}

	/** Resolution type */
	public static class Resolution extends FieldWithName {

		/**
		 * Name under which the resolution appears among the additional fields.
		 */
		public static final String FIELD_NAME = "Resolution";
		/**
		 * Stands in for a missing resolution; an issue counts as closed only when its resolution
		 * name differs from this.
		 */
		public static final String UNRESOLVED = "Unresolved";
	}

	/** Priority type */
	public static class Priority extends FieldWithName {
		/** Static field name for the priority */
		public static final String FIELD_NAME = "Priority";

		/**
		 * Jira id of the priority; toIssue exports only the name.
		 */
		@JsonProperty("id")
		public String id;
	}

	/** Fix Version field type */
	public static class FixVersion extends FieldWithName {

		/** The field name */
		public static final String FIELD_NAME = "Fix Version";
	}

	/** Component type */
	public static class Component extends FieldWithName {
		/** Static field name for the component */
		public static final String FIELD_NAME = "Component";
	}

	/** Issue type */
	public static class IssueType extends FieldWithName {
		/** Static field name for the issue type */
		public static final String FIELD_NAME = "Type";

		/**
		 * Description text of the issue type; toIssue does not export it.
		 */
		@JsonProperty("description")
		public String description;

		/**
		 * Jira id of the issue type; toIssue does not export it.
		 */
		@JsonProperty("id")
		public String id;
	}

	/** Issue link */
	public static class IssueLink extends FieldWithName {

		/** The id of the link */
		@JsonProperty("id")
		public String id;

		/** The link type */
		@JsonProperty("type")
		public IssueLinkType type;

		/** Nested Jira issue object in the inwardIssue field. */
		@JsonProperty("inwardIssue")
		public JiraJsonIssue inwardIssue;
	}

	/** Issue link type */
	public static class IssueLinkType extends FieldWithName {

		/** String describing the parent/child relation */
		@JsonProperty("inward")
		public String inward;
	}

	/** User type */
	public static class User extends FieldWithName {

		/** Display name of the user, e.g. "Peter Parker" */
		@JsonProperty("displayName")
		public String displayName;

		/** Set to true if the user still exists in the Jira instance*/
		@JsonProperty("active")
		public boolean active;
	}

	/** Status type */
	public static class Status extends FieldWithName {

		/** Description of the status, e.g. "Issue has been resolved." */
		@JsonProperty("description")
		public String description;
	}

	/** Change log type: object containing the array of items */
	public static class ChangeLog {

		/** All historical changes */
		@JsonProperty("histories")
		public HistoryEntry[] histories;
	}

	/** History entry: contains value of the issue field at a specific point in time. */
	public static class HistoryEntry {

		/** Timestamp saying when the value was valid */
		@JsonProperty("created")
		public Date created;

		/** The actual items of the history entry */
		@JsonProperty("items")
		public HistoryChangeItem[] items;

		/**
		 * Debug representation that lists all change items.
		 */
		@Override
		public String toString() {
			return "HistoryEntry [created=" + created + ", items=" + Arrays.toString(items) + "]";
		}

		/**
		 * Merges the given history into this one.
		 */
		public void mergeIn(HistoryEntry history) {
			// Appends the other entry's items after this entry's items, so both arrays must be
			// non-null. Example: 2 items merged with 3 gives 5, with the merged ones at indices 2
			// to 4.
			int oldItemsSize = items.length;
			items = Arrays.copyOf(items, oldItemsSize + history.items.length);
			System.arraycopy(history.items, 0, items, oldItemsSize, history.items.length);
		}
	}

	/** Single history change item: e.g. changed Jira field status. */
	public static class HistoryChangeItem {

		/** The field type which was changed */
		@JsonProperty("field")
		public String field;

		/** Field type of the from String */
		@JsonProperty("fieldtype")
		public String fieldType;

		/**
		 * The actual value of the field e.g. '1' which is replaced with the one specified in {@link #fromString}
		 */
		@JsonProperty("from")
		public String from;

		/** The field value prior to this change, e.g. "Resolved" */
		@JsonProperty("fromString")
		public String fromString;

		/**
		 * Debug representation of a single changed field.
		 */
		@Override
		public String toString() {
			return "HistoryChangeItem [field=" + field + ", fieldtype=" + fieldType + ", from=" + from
					+ ", fromString=" + fromString + "]";
		}
	}

	/**
	 * Transforms this Jira issue to a MelnevoIssue instance.
	 * 
	 * @param url
	 *            URL to link the issue with.
	 * @param customFields
	 *            The additional field names to export.
	 * @param customValues
	 *            The current values of all additional fields to export.
	 * @return Melnevo issue which can be sent to the Melnevo server.
	 */
	public MelnevoIssue toIssue(String url, ArrayList<String> customFields, ArrayList<String> customValues) {
		// A missing fields object is treated as an issue with every field empty.
		Fields f = fields;
		if (f == null) {
			f = new Fields();
		}

		// fill arrays for Melnevo additional fields
		List<String> fields = new ArrayList<>();
		List<String> values = new ArrayList<>();

		// The project is always the first additional field, which is why "project" is refused as a
		// custom field name.
		fields.add(PROJECT_KEY);
		// Takes the project key as the text before the first dash, e.g. "POC-1" gives "POC".
		// Requires a non-null key.
		values.add(key.split("-")[0]);

		if (f.issueType != null) {
			fields.add(IssueType.FIELD_NAME);
			values.add(f.issueType.name);
		}
		if (f.priority != null) {
			fields.add(Priority.FIELD_NAME);
			values.add(f.priority.name);
		}

		// Fills in a missing resolution on the parsed object itself, so the resolution field is
		// always exported and the closed check below never sees null.
		if (f.resolution == null) {
			// Workaround for Jira issues with resolution "null" in Jira UI (in Melnevo
			// they will have status "Unresolved")
			f.resolution = new Resolution();
			f.resolution.name = Resolution.UNRESOLVED;
		}
		fields.add(Resolution.FIELD_NAME);
		values.add(f.resolution.name);

		// Multi-valued fields are exported as one comma-joined value, e.g. versions 1.0 and 2.0
		// give "1.0,2.0".
		if (!CollectionUtils.isNullOrEmpty(f.fixVersions)) {
			fields.add(FixVersion.FIELD_NAME);
			values.add(StringUtils.concat(CollectionUtils.map(f.fixVersions, fixVersion -> fixVersion.name), ","));
		}
		if (!CollectionUtils.isNullOrEmpty(f.components)) {
			fields.add(Component.FIELD_NAME);
			values.add(StringUtils.concat(CollectionUtils.map(f.components, component -> component.name), ","));
		}

		if (!CollectionUtils.isNullOrEmpty(f.labels)) {
			fields.add(Fields.LABELS_FIELD_NAME);
			values.add(StringUtils.concat(f.labels, ","));
		}

		// Custom names and values are appended pairwise, so both lists must have equal length and
		// matching order.
		fields.addAll(customFields);
		values.addAll(customValues);

		boolean closed = !f.resolution.name.equals(Resolution.UNRESOLVED);

		return new MelnevoIssue(key, StringUtils.emptyIfNull(f.summary), getUserNameOrEmpty(f.assignee),
				getUserNameOrEmpty(f.reporter), StringUtils.emptyIfNull(f.description), getTimeOrZero(f.created),
				getTimeOrZero(f.updated), getNameOrEmpty(f.status), closed, url, fields, values,
				getParentIdOrNull(f.issueLinks));
	}

	/** Extracts the parent id from the given issue link fields. */
	private static String getParentIdOrNull(List<IssueLink> issueLinks) {
		// Returns the key of the first inward link whose type is named "Parent". Each link must
		// have a type and a type name.
		if (issueLinks == null) {
			return null;
		}
		for (IssueLink issueLink : issueLinks) {
			if (issueLink.type.name.equals("Parent") && issueLink.inwardIssue != null) {
				return issueLink.inwardIssue.key;
			}
		}
		return null;
	}

	/** Returns the user name or empty if null. */
	private static String getUserNameOrEmpty(User user) {
		if (user == null) {
			return "";
		}
		// Prefers the user name and falls back to the display name; the result is empty only when
		// both are empty or null.
		return StringUtils.defaultIfNullOrEmpty(user.name, StringUtils.emptyIfNull(user.displayName));
	}

	/** Returns the field with name or empty if null. */
	private static String getNameOrEmpty(FieldWithName fieldWithName) {
		if (fieldWithName == null) {
			return "";
		}
		return StringUtils.emptyIfNull(fieldWithName.name);
	}

	/** Returns time or 0 if null. */
	private static long getTimeOrZero(Date date) {
		if (date == null) {
			return 0;
		}
		// Epoch milliseconds; a missing date becomes 0.
		return date.getTime();
	}
}
