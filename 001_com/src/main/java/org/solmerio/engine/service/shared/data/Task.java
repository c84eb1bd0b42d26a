package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A task of a project: something to do (e.g. fixing findings), with author, assignee, status,
 * tags, the findings it refers to and a history of comments.
 */
public class Task implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the task within its project. */
	@JsonProperty("id")
	private final int id;

	/** The name of the user who created the task. */
	@JsonProperty("author")
	private final String author;

	/** The time the task was created. */
	@JsonProperty("created")
	private final long created;

	/** The short subject. */
	@JsonProperty("subject")
	private String subject = "";

	/** The description. */
	@JsonProperty("description")
	private String description = "";

	/** The name of the user the task is assigned to (may be {@code null}). */
	@JsonProperty("assignee")
	private String assignee;

	/** The status. */
	@JsonProperty("status")
	private ETaskStatus status = ETaskStatus.OPEN;

	/** The resolution. */
	@JsonProperty("resolution")
	private ETaskResolution resolution = ETaskResolution.NONE;

	/** The tags. */
	@JsonProperty("tags")
	private final List<String> tags = new ArrayList<>();

	/** The ids of the findings the task refers to. */
	@JsonProperty("findingIds")
	private final List<String> findingIds = new ArrayList<>();

	/** The comments, oldest first. */
	@JsonProperty("comments")
	private final List<Comment> comments = new ArrayList<>();

	/** The time of the last update. */
	@JsonProperty("updated")
	private long updated;

	/** The name of the user who made the last update. */
	@JsonProperty("updatedBy")
	private String updatedBy;

	/** Constructor. */
	@JsonCreator
	public Task(@JsonProperty("id") int id, @JsonProperty("author") String author, @JsonProperty("created") long created) {
		// Jackson builds tasks through this constructor; the remaining properties are set
		// afterwards by name.
		this.id = id;
		this.author = author;
		this.created = created;
		// A new task reports its creation as its last update, made by its author.
		this.updated = created;
		this.updatedBy = author;
	}

	/** @see #id */
	public int getId() {
		return id;
	}

	/** @see #author */
	public String getAuthor() {
		return author;
	}

	/** @see #created */
	public long getCreated() {
		return created;
	}

	/** @see #subject */
	public String getSubject() {
		return subject;
	}

	/** @see #subject */
	public void setSubject(String subject) {
		// Setters leave updated and updatedBy alone; callers must set both themselves.
		this.subject = subject;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}

	/** @see #description */
	public void setDescription(String description) {
		this.description = description;
	}

	/** @see #assignee */
	public String getAssignee() {
		return assignee;
	}

	/** @see #assignee */
	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	/** @see #status */
	public ETaskStatus getStatus() {
		return status;
	}

	/** @see #status */
	public void setStatus(ETaskStatus status) {
		this.status = status;
	}

	/** @see #resolution */
	public ETaskResolution getResolution() {
		return resolution;
	}

	/** @see #resolution */
	public void setResolution(ETaskResolution resolution) {
		this.resolution = resolution;
	}

	/** @see #tags */
	public List<String> getTags() {
		// Returns the live list; tags are changed by modifying it directly.
		return tags;
	}

	/** @see #findingIds */
	public List<String> getFindingIds() {
		// Returns the live list; finding references are changed by modifying it directly.
		return findingIds;
	}

	/** @see #comments */
	public List<Comment> getComments() {
		// Read-only view; comments are only added through addComment.
		return Collections.unmodifiableList(comments);
	}

	/**
	 * Adds a comment.
	 *
	 * @param isChangeComment
	 *            whether the comment was generated to document changes of the task.
	 */
	public void addComment(String author, long date, String text, boolean isChangeComment) {
		// Appended at the end, so "oldest first" holds only if callers add comments in time order.
		// The update fields are not changed.
		comments.add(new Comment(author, date, text, isChangeComment));
	}

	/** @see #updated */
	public long getUpdated() {
		return updated;
	}

	/** @see #updated */
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/** @see #updatedBy */
	public String getUpdatedBy() {
		return updatedBy;
	}

	/** @see #updatedBy */
	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	/** A comment on a task. */
	public static class Comment implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The name of the user who wrote the comment. */
		@JsonProperty("author")
		public final String author;

		/** The time of the comment. */
		@JsonProperty("date")
		public final long date;

		/** The text. */
		@JsonProperty("text")
		public final String text;

		/** Whether the comment documents changes of the task. */
		@JsonProperty("changeComment")
		public final boolean changeComment;

		/** Constructor. */
		@JsonCreator
		public Comment(@JsonProperty("author") String author, @JsonProperty("date") long date,
				@JsonProperty("text") String text, @JsonProperty("changeComment") boolean changeComment) {
			// changeComment tells generated change notes apart from comments written by users.
			this.author = author;
			this.date = date;
			this.text = text;
			this.changeComment = changeComment;
		}
	}
}
