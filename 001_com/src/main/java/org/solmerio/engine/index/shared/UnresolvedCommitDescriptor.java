package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A commit as given by a user, e.g. in a query parameter: the branch may be missing (meaning the default branch)
 * and the timestamp may denote the head of the branch ({@link Long#MAX_VALUE}). It becomes a
 * {@link CommitDescriptor} once the branch is resolved. The string form is "[branch:]timestamp", where the
 * timestamp may be "HEAD".
 */
public class UnresolvedCommitDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Separator between branch and timestamp. */
	private static final char SEPARATOR = ':';

	/** Text that stands for the head commit. */
	private static final String HEAD = "HEAD";

	/** The branch name (null for the default branch). */
	@JsonProperty("branchName")
	private final String branchName;

	/** The timestamp ({@link Long#MAX_VALUE} for the head commit). */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public UnresolvedCommitDescriptor(@JsonProperty("branchName") String branchName,
			@JsonProperty("timestamp") long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Parses the string form "[branch:]timestamp" (used for query parameters). */
	public static UnresolvedCommitDescriptor valueOf(String representation) {
		// A null representation throws NullPointerException at lastIndexOf.
		String branch = null;
		String timestampPart = representation;
		// Splits at the last colon, so branch names may contain colons: "feature:x:123" gives
		// branch "feature:x" and timestamp 123.
		int index = representation.lastIndexOf(SEPARATOR);
		if (index >= 0) {
			branch = representation.substring(0, index);
			timestampPart = representation.substring(index + 1);
		}
		// HEAD is matched case-insensitively: "head" and "dev:Head" both mean Long.MAX_VALUE.
		if (HEAD.equalsIgnoreCase(timestampPart)) {
			return new UnresolvedCommitDescriptor(branch, Long.MAX_VALUE);
		}
		try {
			return new UnresolvedCommitDescriptor(branch, Long.parseLong(timestampPart));
		} catch (NumberFormatException e) {
			// Wraps the parse error so that bad input such as "dev:abc" always surfaces as
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid commit: " + representation, e);
		}
	}

	/** Returns the branch name (null for the default branch). */
	public String getBranchName() {
		return branchName;
	}

	/** Returns whether a branch is given. */
	public boolean hasBranchName() {
		return branchName != null;
	}

	/** Returns the timestamp ({@link Long#MAX_VALUE} for the head commit). */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns whether this denotes the head of the branch. */
	public boolean isHeadCommit() {
		// A literal timestamp of Long.MAX_VALUE also counts as head.
		return timestamp == Long.MAX_VALUE;
	}

	/** Returns the commit on the given branch if no branch was given, else on the given one. */
	public CommitDescriptor resolve(String defaultBranchName) {
		// Without a branch the given default is used; the timestamp, including Long.MAX_VALUE for
		// head, is passed on unchanged.
		if (branchName == null) {
			return new CommitDescriptor(defaultBranchName, timestamp);
		}
		return new CommitDescriptor(branchName, timestamp);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof UnresolvedCommitDescriptor)) {
			return false;
		}
		UnresolvedCommitDescriptor commit = (UnresolvedCommitDescriptor) other;
		return timestamp == commit.timestamp && Objects.equals(branchName, commit.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	/** Returns the string form (see {@link #valueOf(String)}). */
	@Override
	public String toString() {
		String timestampPart;
		// Head prints as HEAD, so valueOf("dev:HEAD").toString() gives "dev:HEAD" again.
		if (isHeadCommit()) {
			timestampPart = HEAD;
		} else {
			timestampPart = Long.toString(timestamp);
		}
		if (branchName == null) {
			return timestampPart;
		}
		return branchName + SEPARATOR + timestampPart;
	}
}
