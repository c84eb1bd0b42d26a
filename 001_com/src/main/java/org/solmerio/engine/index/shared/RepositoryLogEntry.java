package org.solmerio.engine.index.shared;

import java.util.EnumSet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An entry of the repository log: one commit with its message, author and the number of changed files. */
public class RepositoryLogEntry extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The revision in the repository. */
	@JsonProperty("revision")
	private final String revision;

	/** The commit message. */
	@JsonProperty("message")
	private final String message;

	/** The author. */
	@JsonProperty("author")
	private final String author;

	/** The number of added files. */
	@JsonProperty("numAddedFiles")
	private final int numAddedFiles;

	/** The number of changed files. */
	@JsonProperty("numChangedFiles")
	private final int numChangedFiles;

	/** The number of deleted files. */
	@JsonProperty("numDeletedFiles")
	private final int numDeletedFiles;

	/** Identifies the repository (connector) the commit comes from. */
	@JsonProperty("repositoryIdentifier")
	private final String repositoryIdentifier;

	/** The kinds of the commit. */
	@JsonProperty("commitTypes")
	private final EnumSet<ECommitType> commitTypes;

	/** Constructor for a commit of a single type. */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
			int numAddedFiles, int numChangedFiles, int numDeletedFiles, String repositoryIdentifier,
			ECommitType commitType) {
		// EnumSet.of throws NullPointerException for a null type, so this constructor needs a
		// non-null commit type.
		this(revision, commit, message, author, numAddedFiles, numChangedFiles, numDeletedFiles, repositoryIdentifier,
				EnumSet.of(commitType));
	}

	/** Constructor. */
	@JsonCreator
	public RepositoryLogEntry(@JsonProperty("revision") String revision,
			@JsonProperty("commit") CommitDescriptor commit, @JsonProperty("message") String message,
			@JsonProperty("author") String author, @JsonProperty("numAddedFiles") int numAddedFiles,
			@JsonProperty("numChangedFiles") int numChangedFiles,
			@JsonProperty("numDeletedFiles") int numDeletedFiles,
			@JsonProperty("repositoryIdentifier") String repositoryIdentifier,
			@JsonProperty("commitTypes") EnumSet<ECommitType> commitTypes) {
		super(commit);
		this.revision = revision;
		this.message = message;
		this.author = author;
		// The file counts are stored as given; no range check is made here.
		this.numAddedFiles = numAddedFiles;
		this.numChangedFiles = numChangedFiles;
		this.numDeletedFiles = numDeletedFiles;
		this.repositoryIdentifier = repositoryIdentifier;
		// The set is stored as passed in, not copied, so a caller that changes it later also
		// changes this entry.
		this.commitTypes = commitTypes;
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the commit message. */
	public String getMessage() {
		return message;
	}

	/** Returns the author. */
	public String getAuthor() {
		return author;
	}

	/** Returns the number of added files. */
	public int getNumAddedFiles() {
		return numAddedFiles;
	}

	/** Returns the number of changed files. */
	public int getNumChangedFiles() {
		return numChangedFiles;
	}

	/** Returns the number of deleted files. */
	public int getNumDeletedFiles() {
		return numDeletedFiles;
	}

	/** Returns the repository identifier. */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/** Returns the kinds of the commit (may be null for old entries). */
	public EnumSet<ECommitType> getCommitTypes() {
		// Null when the entry was read from JSON without commitTypes, so callers must check before
		// iterating.
		return commitTypes;
	}

	@Override
	public String toString() {
		// Gives "<revision> <commit> by <author>: <message>"; null fields print as "null".
		return revision + " " + getCommit() + " by " + author + ": " + message;
	}
}
