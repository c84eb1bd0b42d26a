package org.solmerio.engine.persistence.store.branched;

import java.io.Serializable;

/**
 * Information on a commit of a branched store: its name (branch and timestamp, see
 * {@link BranchCommitInfoBasedBranchingLayerBase#createCommitName(String, long)}), its parent, and
 * the names of all commits whose data layers are visible from it.
 */
public class BranchCommitInfo implements Serializable {

	/**
	 * Commit infos are serialized into the raw store by writeCommit. Changing fields or this id
	 * can make stored infos unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Whether more data may be written to a commit. */
	public enum EStatus {

		/** Data may still be written to the commit. */
		UNSEALED,

		/** A later commit builds on this one; it should not change any more. */
		SEALED
	}

	/** The name of the commit. */
	private final byte[] commitName;

	/** The name of the parent commit or null for a first commit. */
	private final byte[] parentCommitName;

	/**
	 * The names of all predecessors whose layers are visible from this commit, nearest first
	 * (i.e. the parent chain). Null is treated as empty.
	 */
	private final byte[][] allDeltaPredecessorCommitNames;

	/** The number of predecessors. */
	private final int depth;

	/** The status. */
	private final EStatus status;

	/** Constructor. */
	public BranchCommitInfo(byte[] commitName, byte[] parentCommitName, byte[][] allDeltaPredecessorCommitNames,
			int depth, EStatus status) {
		// The arrays are stored as given, not copied, so callers must not modify them afterwards.
		this.commitName = commitName;
		this.parentCommitName = parentCommitName;
		this.allDeltaPredecessorCommitNames = allDeltaPredecessorCommitNames;
		this.depth = depth;
		this.status = status;
	}

	/** Returns the name of the commit. */
	public byte[] getCommitName() {
		return commitName;
	}

	/** Returns the name of the parent commit or null. */
	public byte[] getParentCommitName() {
		return parentCommitName;
	}

	/** Returns the names of all visible predecessors, nearest first (may be null). */
	public byte[][] getAllDeltaPredecessorCommitNames() {
		return allDeltaPredecessorCommitNames;
	}

	/** Returns the number of predecessors. */
	public int getDepth() {
		return depth;
	}

	/** Returns the status. */
	public EStatus getStatus() {
		return status;
	}

	/** Returns the branch of the commit. */
	public String getBranchName() {
		// The commit name is parsed on every call. A name not in commit name format throws
		// IllegalArgumentException.
		return BranchCommitInfoBasedBranchingLayerBase.parseCommitName(commitName).getFirst();
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return BranchCommitInfoBasedBranchingLayerBase.parseCommitName(commitName).getSecond();
	}

	/** Returns a copy of this info with the given status. */
	public BranchCommitInfo withStatus(EStatus newStatus) {
		// The new info shares the name and predecessor arrays with this one; only the status
		// differs. It is used to seal a parent commit.
		return new BranchCommitInfo(commitName, parentCommitName, allDeltaPredecessorCommitNames, depth, newStatus);
	}
}
