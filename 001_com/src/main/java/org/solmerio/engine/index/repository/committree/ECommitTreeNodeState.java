package org.solmerio.engine.index.repository.committree;

/** The processing state of a node of the {@link CommitTree}. */
public enum ECommitTreeNodeState {

	/** The commit was added to the tree and not yet handed out for processing. */
	UNPROCESSED,

	/** The commit was handed out for processing (at most one per branch at a time). */
	SCHEDULED,

	/** The commit was processed. */
	PROCESSED,

	/** The commit was skipped (will never be processed on its own). */
	SKIPPED,

	/** The commit was processed and had no changes. */
	EMPTY;

	/** Returns whether the commit is done, i.e. its children may be processed. */
	public boolean isDone() {
		// UNPROCESSED and SCHEDULED are not done, so the children of such a commit are not handed
		// out yet.
		return this == PROCESSED || this == SKIPPED || this == EMPTY;
	}
}
