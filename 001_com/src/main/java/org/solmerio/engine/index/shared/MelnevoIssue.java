package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.persistence.index.keyed.IKeyedObject;
import org.solmerio.lib.commons.assertion.CCSMAssert;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An issue (ticket, work item) of an issue tracker as stored by the index. Besides the common fields it holds
 * tracker specific fields as parallel lists of names and values.
 */
public class MelnevoIssue implements Serializable, IKeyedObject {

	private static final long serialVersionUID = 1L;

	/** The ID of the issue. */
	@JsonProperty("id")
	private final String id;

	/** The subject (title). */
	@JsonProperty("subject")
	private String subject;

	/** The assignee. */
	@JsonProperty("assignee")
	private String assignee;

	/** The author. */
	@JsonProperty("author")
	private String author;

	/** The description. */
	@JsonProperty("description")
	private final String description;

	/** Creation time. */
	@JsonProperty("created")
	private final long created;

	/** Time of the last update. */
	@JsonProperty("updated")
	private long updated;

	/** The status. */
	@JsonProperty("status")
	private String status;

	/** Whether the issue is closed. */
	@JsonProperty("closed")
	private boolean closed;

	/** The URL of the issue in the issue tracker. */
	@JsonProperty("url")
	private final String url;

	/** The names of the additional (tracker specific) fields. */
	@JsonProperty("additionalFieldNames")
	private final List<String> additionalFieldNames;

	/** The values of the additional fields, parallel to the names. */
	@JsonProperty("additionalFieldValues")
	private final List<String> additionalFieldValues;

	/** The ID of the parent issue (may be null). */
	@JsonProperty("parentId")
	private final String parentId;

	/** Constructor. */
	@JsonCreator
	public MelnevoIssue(@JsonProperty("id") String id, @JsonProperty("subject") String subject,
			@JsonProperty("assignee") String assignee, @JsonProperty("author") String author,
			@JsonProperty("description") String description, @JsonProperty("created") long created,
			@JsonProperty("updated") long updated, @JsonProperty("status") String status,
			@JsonProperty("closed") boolean closed, @JsonProperty("url") String url,
			@JsonProperty("additionalFieldNames") List<String> additionalFieldNames,
			@JsonProperty("additionalFieldValues") List<String> additionalFieldValues,
			@JsonProperty("parentId") String parentId) {
		// The name and value lists are parallel: position i of one belongs to position i of the
		// other. Both must be non-null, or size() throws.
		CCSMAssert.isTrue(additionalFieldNames.size() == additionalFieldValues.size(),
				"Additional field names and values must have the same size");
		this.id = id;
		this.subject = subject;
		this.assignee = assignee;
		this.author = author;
		this.description = description;
		this.created = created;
		this.updated = updated;
		this.status = status;
		this.closed = closed;
		this.url = url;
		// Copies, so the caller's lists are not shared. The getters return these lists themselves,
		// so any change made through them must keep both lengths equal.
		this.additionalFieldNames = new ArrayList<>(additionalFieldNames);
		this.additionalFieldValues = new ArrayList<>(additionalFieldValues);
		this.parentId = parentId;
	}

	/** Constructor for an issue known only by ID, created at the given time. */
	public MelnevoIssue(String id, long created) {
		// Text fields start empty, url and parentId start null, and updated equals created.
		this(id, "", "", "", "", created, created, "", false, null, new ArrayList<>(), new ArrayList<>(), null);
	}

	/** Returns the ID. */
	@Override
	public String getId() {
		return id;
	}

	/** Returns the subject. */
	public String getSubject() {
		return subject;
	}

	/** Sets the subject. */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/** Returns the assignee. */
	public String getAssignee() {
		return assignee;
	}

	/** Sets the assignee. */
	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	/** Returns the author. */
	public String getAuthor() {
		return author;
	}

	/** Sets the author. */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the creation time. */
	public long getCreated() {
		return created;
	}

	/** Returns the time of the last update. */
	public long getUpdated() {
		return updated;
	}

	/** Sets the time of the last update. */
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/** Returns the status. */
	public String getStatus() {
		return status;
	}

	/** Sets the status. */
	public void setStatus(String status) {
		this.status = status;
	}

	/** Returns whether the issue is closed. */
	public boolean isClosed() {
		return closed;
	}

	/** Sets whether the issue is closed. */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/** Returns the URL. */
	public String getUrl() {
		return url;
	}

	/** Returns the ID of the parent issue (may be null). */
	public String getParentId() {
		return parentId;
	}

	/** Returns the names of the additional fields. */
	public List<String> getAdditionalFieldNames() {
		return additionalFieldNames;
	}

	/** Returns the values of the additional fields (parallel to the names). */
	public List<String> getAdditionalFieldValues() {
		return additionalFieldValues;
	}

	/** Returns the value of the additional field or <code>null</code> if the issue has no such field. */
	public String getCustomField(String name) {
		// indexOf returns the first match, so with duplicate names only the first value can be
		// reached.
		int index = additionalFieldNames.indexOf(name);
		if (index < 0) {
			return null;
		}
		return additionalFieldValues.get(index);
	}

	/** Sets the value of the additional field, adding the field if it is new. */
	public void setCustomField(String name, String value) {
		int index = additionalFieldNames.indexOf(name);
		// A new field is appended to both lists together so that names and values stay at the same
		// positions.
		if (index < 0) {
			additionalFieldNames.add(name);
			additionalFieldValues.add(value);
		} else {
			additionalFieldValues.set(index, value);
		}
	}

	/**
	 * Returns the value of the field for queries: the common fields by their names (id, subject, assignee, author,
	 * description, created, updated, status, closed, url, parent) and else the additional field of that name.
	 */
	@Override
	public Object getFieldValue(String fieldName) {
		// A query for "parent" returns parentId. An additional field that has the name of a common
		// field (e.g. "status") is never returned here.
		switch (fieldName) {
		case "id":
			return id;
		case "subject":
			return subject;
		case "assignee":
			return assignee;
		case "author":
			return author;
		case "description":
			return description;
		case "created":
			return created;
		case "updated":
			return updated;
		case "status":
			return status;
		case "closed":
			return closed;
		case "url":
			return url;
		case "parent":
			return parentId;
		default:
			return getCustomField(fieldName);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MelnevoIssue)) {
			return false;
		}
		MelnevoIssue issue = (MelnevoIssue) other;
		// Compares every field, including the order of the additional fields. Two issues with the
		// same fields in a different order are not equal.
		return created == issue.created && updated == issue.updated && closed == issue.closed
				&& Objects.equals(id, issue.id) && Objects.equals(subject, issue.subject)
				&& Objects.equals(assignee, issue.assignee) && Objects.equals(author, issue.author)
				&& Objects.equals(description, issue.description) && Objects.equals(status, issue.status)
				&& Objects.equals(url, issue.url) && Objects.equals(additionalFieldNames, issue.additionalFieldNames)
				&& Objects.equals(additionalFieldValues, issue.additionalFieldValues)
				&& Objects.equals(parentId, issue.parentId);
	}

	@Override
	public int hashCode() {
		// Hashes a subset of the fields compared in equals, so equal issues hash alike. The hash
		// changes with setUpdated and setStatus, so an issue must not be changed while it is a key
		// in a hash-based collection.
		return Objects.hash(id, updated, status);
	}

	@Override
	public String toString() {
		return id + ": " + subject;
	}
}
