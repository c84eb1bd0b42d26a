package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The commits of a repository (or of uploads) as a tree of nodes with their processing state. Connectors add the
 * commits they find; the change retriever hands them out for processing, parents before children and one commit per
 * branch at a time.
 */
public interface ICommitTree {

	/** Adds a node for a new commit. The parents that are in the tree must have been added before. */
	void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions);

	/**
	 * Like {@link #addNode(CommitTreeRevision, long, List)}, but an existing node for the revision is reported to the
	 * warning consumer and kept as it is.
	 */
	void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> warningConsumer);

	/**
	 * Like {@link #addNode(CommitTreeRevision, long, List, Consumer)}, and links the node to the commit (e.g. of
	 * another repository) it is based on.
	 */
	void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> warningConsumer, CommitDescriptor linkedCommit);

	/** Returns whether the tree contains a node for the revision. */
	boolean nodeExists(CommitTreeRevision revision);

	/** Returns the node for the revision or <code>null</code>. */
	ICommitTreeNode getNodeByRevision(CommitTreeRevision revision);

	/** Returns all nodes in the order they were added. */
	List<? extends ICommitTreeNode> getAllNodes();

	/** Returns for each branch the revision of the node added last on it. */
	Map<String, String> getLatestContainedRevisionByBranch();

	/** Sets the names of the branches that (still) exist in the repository. */
	void setLiveBranchNames(List<String> liveBranchNames);

	/** Returns whether an expansion of the tree was requested regardless of changes in the repository. */
	boolean isForceExpansionPending();

	/** Requests a complete expansion of the tree (see {@link #isForceExpansionPending()}). */
	void resetLastExpandedTimestamp();

	/**
	 * Hands out the commits that can be processed next: per branch the scheduled commit or else the first
	 * unprocessed one whose parents are done and that the filter accepts (it becomes scheduled). Their (modified)
	 * commits are added to the scheduling hints; for branches with further unprocessed commits, the (modified) commit
	 * that comes next is added to the pre-announcements.
	 */
	void extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitModifier, List<CommitDescriptor> schedulingHints,
			List<CommitDescriptor> schedulingPreAnnouncements);

	/** Returns whether a scheduled node has the given adjusted commit. */
	boolean hasScheduledAdjustedCommit(CommitDescriptor commit);

	/** Stores the tree. */
	void persist() throws StorageException;
}
