package org.solmerio.engine.index.shared;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base class of objects that belong to a commit. Two such objects are equal if their commits are, and they are
 * ordered by their commits (see {@link CommitDescriptor#compareTo(CommitDescriptor)}). Implementing classes must
 * ensure to be {@link Serializable}.
 */
public abstract class CommitAssociatedObjectBase implements Serializable, Comparable<CommitAssociatedObjectBase> {

	private static final long serialVersionUID = 1L;

	/** The commit with which this object is associated. */
	@JsonProperty("commit")
	public CommitDescriptor commit;

	/** Constructor. */
	protected CommitAssociatedObjectBase(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the commit with which this object is associated. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Orders by commit. */
	@Override
	public int compareTo(CommitAssociatedObjectBase other) {
		// Objects of different subclasses with the same commit compare as 0.
		return commit.compareTo(other.commit);
	}

	@Override
	public int hashCode() {
		// A null commit throws NullPointerException here.
		return commit.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is used rather than a class check, so objects of different subclasses with
		// the same commit are equal.
		if (!(obj instanceof CommitAssociatedObjectBase)) {
			return false;
		}
		CommitAssociatedObjectBase other = (CommitAssociatedObjectBase) obj;
		// An object whose commit is null is never equal to anything.
		return other.commit != null && other.commit.equals(commit);
	}
}
