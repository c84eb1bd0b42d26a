package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;

/**
 * Implementing classes must ensure to be {@link Serializable}.
 * <p>
 * <i>Do not modify this class!</i> It is required for migrating blacklist infos.
 */
public abstract class MigrateV42CommitAssociatedObjectBase implements Serializable {

	/**
	 * Changing this value makes already stored objects of this class and its subclasses fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** The commit with which this object is associated. */
	public MigrateV42CommitDescriptor commit;

	/** Constructor. */
	protected MigrateV42CommitAssociatedObjectBase(MigrateV42CommitDescriptor commit) {
		this.commit = commit;
	}

	/**
	 * Returns the commit with which this object is associated.
	 */
	public MigrateV42CommitDescriptor getCommit() {
		return commit;
	}

	@Override
	public int hashCode() {
		// Throws a NullPointerException when commit is null, while equals tolerates a null commit
		// on the other side.
		return commit.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof MigrateV42CommitAssociatedObjectBase) {
			MigrateV42CommitAssociatedObjectBase other = (MigrateV42CommitAssociatedObjectBase) obj;
			// Equality rests on the commit alone, so two subclass instances with the same commit
			// compare equal even if their other fields differ.
			return other.commit != null && other.commit.equals(commit);
		}
		return false;
	}

}
