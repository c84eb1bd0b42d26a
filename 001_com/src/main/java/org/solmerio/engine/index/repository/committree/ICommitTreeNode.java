package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** A commit in the {@link ICommitTree}. */
public interface ICommitTreeNode {

	/** Returns the revision of the commit. */
	CommitTreeRevision getRevision();

	/** Returns the branch name of the commit. */
	String getBranchName();

	/** Returns the timestamp of the commit in the repository. */
	long getOriginalTimestamp();

	/**
	 * Returns the timestamp under which the commit is processed. It is unique on the branch and later than those of
	 * the parents; empty until the commit was handed out for processing.
	 */
	OptionalLong getAdjustedTimestamp();

	/** Returns the commit on the branch at the adjusted timestamp (which must be set). */
	CommitDescriptor getAdjustedCommitDescriptor();

	/** Returns the revisions of the parent commits (the first parent first). */
	List<CommitTreeRevision> getParentRevisions();

	/** Returns the processing state. */
	ECommitTreeNodeState getState();
}
