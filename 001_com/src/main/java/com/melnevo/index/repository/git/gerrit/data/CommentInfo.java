package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Contains information for a comment */
public class CommentInfo {

	/** The comment id */
	@JsonProperty("id")
	private String id;

	/** The file path for inline comments */
	@JsonProperty("path")
	private String path;

	/** The comment message */
	@JsonProperty("message")
	private String message;

	/** The range of the comment */
	@JsonProperty("range")
	private CommentRange range;

	/**
	 * The flag indicating whether the comment represents an unresolved comment or
	 * not
	 */
	@JsonProperty("unresolved")
	private boolean unresolved;

	/** Returns the {@link #id} field. */
	public String getId() {
		// Only id and message are exposed. The path, range and unresolved flag are read from JSON
		// but stay private.
		return id;
	}

	/** Returns the {@link #message} field. */
	public String getMessage() {
		return message;
	}
}
