package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

/** Represents a GitLab discussion object */
public class GitLabDiscussion {

	/** The id of the discussion */
	@JsonProperty("id")
	private String id;

	/** The individual notes in the discussion */
	@JsonProperty("notes")
	private List<GitLabNote> notes;

	/** Constructor for serialization */
	public GitLabDiscussion() {
	}

	/**
	 * Creates a discussion consisting of a single note.
	 * @param note Note to be set.
	 */
	@VisibleForTesting
	public GitLabDiscussion(GitLabNote note) {
		// Builds a fixed one-element list; adding notes to it later throws.
		this.notes = Collections.singletonList(note);
	}

	/** Gets the discussion id */
	public String getId() {
		return id;
	}

	/** Gets the notes */
	public List<GitLabNote> getNotes() {
		return notes;
	}

	/** Gets the id of the first note. Useful for associating a comment with a position */
	public int getFirstNoteId() {
		// An empty discussion yields id 0 instead of failing on get(0).
		if (notes.size() == 0) {
			return 0;
		}

		return notes.get(0).getId();
	}

	/** Gets the body of the first note. Useful for showing the discussion content without parsing all notes */
	public String getFirstNoteBody() {

		// An empty discussion yields an empty body.
		if (notes.size() == 0) {
			return "";
		}

		return notes.get(0).getBody();
	}

	/** Gets the updatedAt timestamp of the first note */
	public LocalDateTime getFirstNoteUpdatedAt() {

		if (notes.size() == 0) {
			// LocalDateTime.MIN sorts before every real timestamp, so empty discussions count as
			// oldest.
			return LocalDateTime.MIN;
		}

		return notes.get(0).getUpdatedAt();
	}

	@Override
	public String toString() {
		return "GitLabDiscussion{" + "id='" + id + '\'' + ", notes=" + notes + '}';
	}

	/** Returns true iff one of the notes has been marked as resolved. */
	public boolean isResolved() {
		// A single resolved note marks the whole discussion resolved; an empty note list yields
		// false.
		for (GitLabNote note : notes) {
			if (note.isResolved()) {
				return true;
			}
		}

		return false;
	}
}
