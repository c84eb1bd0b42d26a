package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/** A single note on a line inside a file. */
public class GitLabNote {

	/** Note id */
	@JsonProperty("id")
	private int id;

	/** Note body */
	@JsonProperty("body")
	private String body;

	/** The username of the user that created this note */
	private String username;

	/** The position this note is pinned to */
	@JsonProperty("position")
	private GitLabPosition position;

	/** The time the note was last updated */
	@JsonProperty("updated_at")
	private String updatedAt;

	/** Whether this note has been marked as resolved. */
	@JsonProperty("resolved")
	private boolean resolved;

	/** Constructor for serialization */
	public GitLabNote() {
	}

	/**
	 * Creates a note from a body and a position
	 *
	 * @param body     Note body
	 * @param position Position of the comment
	 */
	public GitLabNote(String body, GitLabPosition position) {
		this.body = body;
		this.position = position;
	}

	/**
	 * Setter for the author. The author object from GitLab's API is nested and we only really care about the inner
	 * "username" field, so that's the only field's value we'll be storing here.
	 */
	@JsonProperty("author")
	private void unpackNameFromNestedObject(Map<String, String> author) {
		// Only the nested "username" is kept; other author fields are dropped. A null author
		// object would throw here.
		username = author.get("username");
	}

	/** Returns the note id */
	public int getId() {
		return id;
	}

	/** Returns the message body */
	public String getBody() {
		return body;
	}

	/** Returns the author */
	public String getUsername() {
		return username;
	}

	/** Returns the position */
	public GitLabPosition getPosition() {
		return position;
	}

	/** Returns the time this note was last updated at. */
	public LocalDateTime getUpdatedAt() {
		// Parses the ISO offset string and drops the offset, so the local time is kept as sent. It
		// throws if updatedAt is null or has no offset.
		return LocalDateTime.parse(updatedAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	/** Returns whether the note was marked as resolved. */
	public boolean isResolved() {
		return resolved;
	}

	@Override
	public String toString() {
		// Username, update time and resolved state are not included.
		return "GitLabNote{" + "id=" + id + ", body='" + body + '\'' + ", position=" + position + '}';
	}
}
