package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Identifies a commit of a repository in the {@link CommitTree}: the revision (e.g. a commit hash) and the branch the
 * commit belongs to. Two revisions are equal if revision and branch are equal (subclasses may carry more data).
 */
public class CommitTreeRevision implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Separator between branch and revision in storage keys. */
	private static final char KEY_SEPARATOR = 0;

	/** The revision. */
	private final String revision;

	/** The branch name. */
	private final String branchName;

	/** Constructor. */
	public CommitTreeRevision(String revision, String branchName) {
		this.revision = revision;
		this.branchName = branchName;
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the branch name. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns a key for stores that identifies this revision (branch name and revision). */
	public byte[] toStorageKey() {
		// Because a String is on the left, the NUL separator is appended as a character, not as
		// its number. For example, branch "main" and revision "r1" give the UTF-8 bytes of "main",
		// a zero byte, then "r1". A null field is written as "null".
		return (branchName + KEY_SEPARATOR + revision).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof CommitTreeRevision)) {
			return false;
		}
		CommitTreeRevision otherRevision = (CommitTreeRevision) other;
		// Fields may be null, so Objects.equals is used; hashCode uses the same two fields to stay
		// consistent with equals.
		return Objects.equals(revision, otherRevision.revision) && Objects.equals(branchName, otherRevision.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(revision, branchName);
	}

	@Override
	public String toString() {
		return revision + " on " + branchName;
	}
}
