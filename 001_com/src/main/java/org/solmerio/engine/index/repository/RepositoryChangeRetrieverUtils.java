package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Utility methods for change retrievers that hand out the commits of a {@link CommitTree} for processing: parents
 * before children and one commit per branch at a time, each under a timestamp that is unique on its branch.
 */
public class RepositoryChangeRetrieverUtils {

	/** Upper bound of expansion steps per run, which guards against connectors that never report exhaustion. */
	private static final int MAX_EXPANSION_STEPS = 1000;

	/** Adds new commits to a commit tree. */
	@FunctionalInterface
	public interface ICommitTreeExpander<X extends Exception> {

		/** Adds new commits to the tree and returns whether all commits are contained now. */
		boolean expand(ICommitTree commitTree) throws StorageException, X;
	}

	/**
	 * Returns the node to process. Without input commit (a run that only schedules), the tree is expanded first
	 * and the next node that can be scheduled is returned (with its adjusted timestamp set), or <code>null</code>.
	 * With input commit, the scheduled node with that adjusted commit is returned, or <code>null</code> if it is
	 * done already; if the tree has no node for the commit, a rollback to before the commit is requested.
	 */
	public static <X extends Exception> CommitTreeNode extractNextCommitTreeNode(CommitTree commitTree,
			CommitDescriptor inputCommit, ICommitTreeExpander<X> expander,
			TimestampAdjustmentIndex timestampAdjustmentIndex, Predicate<CommitTreeNode> isSchedulableFilter)
			throws StorageException, RepositoryNeedsRollbackException, X {
		if (inputCommit != null) {
			CommitTreeNode node = commitTree.getNodeByBranchAndAdjustedTimestamp(inputCommit.getBranchName(),
					inputCommit.getTimestamp());
			if (node == null) {
				// One less than the commit timestamp rolls back to just before it, e.g. commit at
				// 1000 on its branch gives 999.
				throw new RepositoryNeedsRollbackException("Commit tree contains no node for commit " + inputCommit,
						Collections.singletonMap(inputCommit.getBranchName(), inputCommit.getTimestamp() - 1));
			}
			// A node already done yields null, so running the same commit again does nothing.
			if (node.getState().isDone()) {
				return null;
			}
			return node;
		}

		// Expanded first, so commits added to the repository since the last run can be scheduled.
		expandCompletely(commitTree, expander);
		CommitTreeNode node = commitTree.findNextSchedulableNode(isSchedulableFilter);
		if (node != null) {
			// Set before returning, so the node already has its timestamp that is unique on its
			// branch when it is scheduled.
			ensureAdjustedTimestamp(node, commitTree, timestampAdjustmentIndex);
		}
		return node;
	}

	/**
	 * Creates the result commit of the processed node (its adjusted commit with the adjusted commits of its parents)
	 * together with the commits to schedule next, and stores the tree. The tree is expanded before, so that new
	 * commits are scheduled as well.
	 */
	public static <X extends Exception> CommitDescriptor extractResultCommitAndPersist(CommitTreeNode node,
			CommitTree commitTree, TimestampAdjustmentIndex timestampAdjustmentIndex, ICommitTreeExpander<X> expander,
			Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitModifier) throws StorageException, X {
		// Ensured before getAdjustedCommitDescriptor is used below, as a node from an input commit
		// may reach here without it.
		ensureAdjustedTimestamp(node, commitTree, timestampAdjustmentIndex);
		List<CommitDescriptor> parentCommits = new ArrayList<>();
		for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
			CommitTreeNode parent = commitTree.getNodeByRevision(parentRevision);
			// Parents without a node or without an adjusted timestamp are left out, so the list
			// may be shorter than the parent revisions.
			if (parent != null && parent.getAdjustedTimestamp().isPresent()) {
				parentCommits.add(parent.getAdjustedCommitDescriptor());
			}
		}

		// Expanded after the node is handled, so commits that arrived during processing are
		// scheduled too.
		expandCompletely(commitTree, expander);
		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
		commitTree.extractAndUpdateSchedulableCommits(isSchedulableFilter, schedulingCommitModifier, schedulingHints,
				schedulingPreAnnouncements);
		commitTree.persist();
		return new RichCommitDescriptor(node.getAdjustedCommitDescriptor(), parentCommits, schedulingHints,
				schedulingPreAnnouncements);
	}

	/**
	 * Resets the stored commit tree after a run failed because a rollback is needed: the nodes that are not done are
	 * removed (the next expansion adds those that still exist in the repository). If the node of the input commit
	 * is done already, the data of that commit is outdated as well and a rollback to before it is requested.
	 */
	public static void resetCommitTree(CommitDescriptor inputCommit, CommitTreeIndex commitTreeIndex)
			throws StorageException, RepositoryNeedsRollbackException {
		CommitTree commitTree = commitTreeIndex.loadTree();
		CommitTreeNode inputNode = null;
		if (inputCommit != null) {
			inputNode = commitTree.getNodeByBranchAndAdjustedTimestamp(inputCommit.getBranchName(),
					inputCommit.getTimestamp());
		}
		// The input node is looked up before this removal, so its done state is read from the tree
		// as stored.
		commitTree.removeUnfinishedNodes();
		commitTree.persist();
		// Thrown after persisting, so the reset tree is stored even when a further rollback is
		// requested.
		if (inputNode != null && inputNode.getState().isDone()) {
			throw new RepositoryNeedsRollbackException("Commit " + inputCommit + " was processed before the reset",
					Collections.singletonMap(inputCommit.getBranchName(), inputCommit.getTimestamp() - 1));
		}
	}

	/** Expands the tree until the expander reports that it is complete. */
	private static <X extends Exception> void expandCompletely(CommitTree commitTree, ICommitTreeExpander<X> expander)
			throws StorageException, X {
		// Stops after MAX_EXPANSION_STEPS calls even if the expander never reports completion; the
		// tree is marked expanded either way.
		for (int i = 0; i < MAX_EXPANSION_STEPS; ++i) {
			if (expander.expand(commitTree)) {
				break;
			}
		}
		commitTree.markExpanded();
	}

	/** Sets the adjusted timestamp of the node if it has none yet (recording it if it differs from the original). */
	private static void ensureAdjustedTimestamp(CommitTreeNode node, CommitTree commitTree,
			TimestampAdjustmentIndex timestampAdjustmentIndex) throws StorageException {
		if (node.getAdjustedTimestamp().isPresent()) {
			return;
		}
		long adjustedTimestamp = commitTree.computeAdjustedTimestamp(node);
		// An unchanged timestamp, or a missing index, is set on the node directly; otherwise it
		// goes to the adjustment index together with the node.
		if (adjustedTimestamp == node.getOriginalTimestamp() || timestampAdjustmentIndex == null) {
			node.setAdjustedTimestamp(adjustedTimestamp);
		} else {
			timestampAdjustmentIndex.adjustTimestamp(adjustedTimestamp, node);
		}
	}
}
