/*
 * Holds a serializable copy of one repository log entry's resolved user, author name, message and
 * commit, so the entry can be stored or sent as JSON. It is built either from a log entry or by
 * Jackson. It has no getters, so its values are read only through serialization.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Serializable copy of a user-resolved repository log entry, holding only its author, message and commit.
 */
@ExportToTypeScript
public class WrappedLogEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String COMMIT_PROPERTY = "commit";
	/**
	 * The plain author is written under the key "username", not "author", so renaming this
	 * constant changes the JSON shape.
	 */
	private static final String AUTHOR_PROPERTY = "username";

	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	@JsonProperty(COMMIT_PROPERTY)
	private final CommitDescriptor commit;

	/**
	 * Nullable, while the plain author string is stored separately either way.
	 */
	@Nullable
	@JsonProperty(RESOLVED_AUTHOR_PROPERTY)
	private final User resolvedAuthor;

	@JsonProperty(AUTHOR_PROPERTY)
	private final String author;

	/**
	 * Copies the four values from the given entry; a null entry throws a NullPointerException on
	 * the first getter call.
	 */
	public WrappedLogEntry(UserResolvedRepositoryLogEntry entry) {
		this(entry.getResolvedAuthor(), entry.getAuthor(), entry.getMessage(), entry.getCommit());
	}

	@JsonCreator
	public WrappedLogEntry(@Nullable @JsonProperty(RESOLVED_AUTHOR_PROPERTY) User resolvedAuthor,
			@JsonProperty(AUTHOR_PROPERTY) String author,
			@JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit) {
		this.resolvedAuthor = resolvedAuthor;
		this.author = author;
		this.message = message;
		this.commit = commit;
	}

}
