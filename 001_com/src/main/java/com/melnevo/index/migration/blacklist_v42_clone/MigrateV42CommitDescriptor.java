package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;
import java.util.Objects;

/**
 * A commit as storage version 42 serialized it: branch name and timestamp.
 * <p>
 * <i>Do not modify this class!</i> It is required for migrating blacklist infos.
 */
public class MigrateV42CommitDescriptor implements Serializable {

	/**
	 * Changing this value makes already stored objects of this class and its subclasses fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** The name of the branch. */
	private final String branchName;

	/** The timestamp of the commit. */
	private final long timestamp;

	/** Constructor. */
	public MigrateV42CommitDescriptor(String branchName, long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Returns the name of the branch. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean equals(Object other) {
		// Because this uses instanceof, null is rejected and subclass instances can compare equal
		// to this class.
		if (!(other instanceof MigrateV42CommitDescriptor)) {
			return false;
		}
		MigrateV42CommitDescriptor otherCommit = (MigrateV42CommitDescriptor) other;
		// Two null branch names are equal here through Objects.equals.
		return timestamp == otherCommit.timestamp && Objects.equals(branchName, otherCommit.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	@Override
	public String toString() {
		// For example, branch "main" with timestamp 1700 gives "main:1700", and a null branch
		// prints as "null:1700".
		return branchName + ":" + timestamp;
	}
}
