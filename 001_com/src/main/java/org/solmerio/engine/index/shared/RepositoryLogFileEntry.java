package org.solmerio.engine.index.shared;

import java.util.Objects;

/** Records that a commit touched a file (changed, added or deleted it). */
public class RepositoryLogFileEntry extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** Whether the file was deleted by the commit. */
	private final boolean deleted;

	/** Constructor. */
	public RepositoryLogFileEntry(CommitDescriptor commit, String uniformPath, boolean deleted) {
		super(commit);
		this.uniformPath = uniformPath;
		this.deleted = deleted;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns whether the file was deleted by the commit. */
	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public boolean equals(Object other) {
		// The commit part of equality is left to super.equals, while hashCode hashes getCommit()
		// directly, so both must agree on the commit.
		if (!(other instanceof RepositoryLogFileEntry) || !super.equals(other)) {
			return false;
		}
		RepositoryLogFileEntry entry = (RepositoryLogFileEntry) other;
		return deleted == entry.deleted && Objects.equals(uniformPath, entry.uniformPath);
	}

	@Override
	public int hashCode() {
		// Must hash the same fields that equals compares: commit, path and deleted flag.
		return Objects.hash(getCommit(), uniformPath, deleted);
	}

	@Override
	public String toString() {
		// Example: "<commit> src/A.java (deleted)".
		return getCommit() + " " + uniformPath + (deleted ? " (deleted)" : "");
	}
}
