/*
 * Carries one repository log entry together with the user resolved as its commit author. It can be
 * built in two ways: by copying every field of an existing entry through its getters and adding
 * the author, or by Jackson from JSON, where the author is read from the "resolvedAuthor" property
 * and the base fields from their own named properties. Both paths hand the same nine base values,
 * in the same order, to the base constructor. The author is then kept in a final field.
 */
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A {@link RepositoryLogEntry} extended by the identity of the commit author.
 */
@ExportToTypeScript
public class UserResolvedRepositoryLogEntry extends RepositoryLogEntry {

	/** The sUID */
	private static final long serialVersionUID = 1L;

	/** JSON name of {@link #resolvedAuthor}. */
	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";

	/** The resolved author of the log entry. */
	@JsonProperty(RESOLVED_AUTHOR_PROPERTY)
	private final User resolvedAuthor;

	/**
	 * Wraps an existing repository log entry by the resolved author information.
	 */
	public UserResolvedRepositoryLogEntry(RepositoryLogEntry repositoryLogEntry, User resolvedAuthor) {
		// Every base value is copied through the source entry's getters, so the new object keeps
		// the source's data apart from the added author. A null source entry throws a
		// NullPointerException on the first getter call.
		super(repositoryLogEntry.getRevision(), repositoryLogEntry.getCommit(), repositoryLogEntry.getMessage(),
				repositoryLogEntry.getAuthor(), repositoryLogEntry.getNumAddedFiles(),
				repositoryLogEntry.getNumChangedFiles(), repositoryLogEntry.getNumDeletedFiles(),
				repositoryLogEntry.getRepositoryIdentifier(), repositoryLogEntry.getCommitTypes());
		// No null check is made here, so an entry whose author could not be resolved can still be
		// wrapped.
		this.resolvedAuthor = resolvedAuthor;
	}

	/**
	 * Deserialization constructor.
	 */
	@JsonCreator
	public UserResolvedRepositoryLogEntry(
			@JsonProperty(RESOLVED_AUTHOR_PROPERTY) User resolvedAuthor,
			@JsonProperty("revision") String revision,
			@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("message") String message,
			@JsonProperty("author") String author,
			@JsonProperty("numAddedFiles") int numAddedFiles,
			@JsonProperty("numChangedFiles") int numChangedFiles,
			@JsonProperty("numDeletedFiles") int numDeletedFiles,
			@JsonProperty("repositoryIdentifier") String repositoryIdentifier,
			@JsonProperty("commitTypes") EnumSet<ECommitType> commitTypes) {
		// The base values go to the base constructor in the same order as in the copying
		// constructor, so both construction paths fill the same fields.
		super(revision, commit, message, author, numAddedFiles, numChangedFiles, numDeletedFiles, repositoryIdentifier,
				commitTypes
		);
		// Null is stored as given when the JSON lacks the resolved author.
		this.resolvedAuthor = resolvedAuthor;
	}

	/**
	 * @see #resolvedAuthor
	 */
	public User getResolvedAuthor() {
		// Returns the stored reference itself.
		return resolvedAuthor;
	}

}
