package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** The commit tree stored in a {@link CommitTreeIndex}. */
public class CommitTree implements ICommitTree, Serializable {

	private static final long serialVersionUID = 1L;

	/** The nodes in the order they were added. */
	private final LinkedHashMap<CommitTreeRevision, CommitTreeNode> nodes = new LinkedHashMap<>();

	/** The revision added last per branch. */
	private final Map<String, String> latestRevisionByBranch = new HashMap<>();

	/** The branches that exist in the repository. */
	private final Set<String> liveBranchNames = new LinkedHashSet<>();

	/** Whether an expansion was requested regardless of changes in the repository. */
	private boolean forceExpansionPending = false;

	/** The index the tree is stored in (not serialized). */
	private transient CommitTreeIndex index;

	/** Sets the index the tree is stored in. */
	/* package */ void setIndex(CommitTreeIndex index) {
		this.index = index;
	}

	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions) {
		// Adding a revision twice fails this assertion; the overloads with a warning consumer skip
		// duplicates instead.
		CCSMAssert.isFalse(nodes.containsKey(revision), "Commit tree already contains " + revision);
		nodes.put(revision, new CommitTreeNode(revision, timestamp, parentRevisions));
		// The latest revision of a branch is the one added last, not the one with the newest
		// timestamp.
		latestRevisionByBranch.put(revision.getBranchName(), revision.getRevision());
	}

	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> warningConsumer) {
		if (nodes.containsKey(revision)) {
			warningConsumer.accept("Commit tree already contains " + revision + ", not adding it again");
			return;
		}
		addNode(revision, timestamp, parentRevisions);
	}

	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> warningConsumer, CommitDescriptor linkedCommit) {
		if (nodes.containsKey(revision)) {
			warningConsumer.accept("Commit tree already contains " + revision + ", not adding it again");
			return;
		}
		addNode(revision, timestamp, parentRevisions);
		// get() cannot return null here because the node was just added.
		nodes.get(revision).setLinkedCommit(linkedCommit);
	}

	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		return nodes.containsKey(revision);
	}

	@Override
	public CommitTreeNode getNodeByRevision(CommitTreeRevision revision) {
		return nodes.get(revision);
	}

	/** Returns the node on the branch with the given adjusted timestamp or <code>null</code>. */
	public CommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long adjustedTimestamp) {
		// This is a linear scan, and the first match in insertion order wins.
		for (CommitTreeNode node : nodes.values()) {
			if (node.getBranchName().equals(branchName) && node.getAdjustedTimestamp().isPresent()
					&& node.getAdjustedTimestamp().getAsLong() == adjustedTimestamp) {
				return node;
			}
		}
		return null;
	}

	@Override
	public List<CommitTreeNode> getAllNodes() {
		// The list is a copy, but the nodes in it are the live ones, so changing a node's state
		// changes the tree.
		return new ArrayList<>(nodes.values());
	}

	@Override
	public Map<String, String> getLatestContainedRevisionByBranch() {
		// This is a read-only view that reflects later changes to the tree.
		return Collections.unmodifiableMap(latestRevisionByBranch);
	}

	@Override
	public void setLiveBranchNames(List<String> liveBranchNames) {
		// The set is replaced rather than merged; duplicates collapse and the first-seen order is
		// kept.
		this.liveBranchNames.clear();
		this.liveBranchNames.addAll(liveBranchNames);
	}

	/** Returns the names of the branches that exist in the repository. */
	public Set<String> getLiveBranchNames() {
		return Collections.unmodifiableSet(liveBranchNames);
	}

	@Override
	public boolean isForceExpansionPending() {
		return forceExpansionPending;
	}

	@Override
	public void resetLastExpandedTimestamp() {
		// This only sets the pending flag; markExpanded clears it again.
		forceExpansionPending = true;
	}

	/**
	 * Removes all nodes that are not done (unprocessed or scheduled), so that they are added anew by the next
	 * expansion, and requests that expansion.
	 */
	public void removeUnfinishedNodes() {
		removeNodes(node -> !node.getState().isDone());
	}

	/**
	 * Removes the nodes that are newer than the timestamp given for their branch (a rollback), so that
	 * they are added anew by the next expansion, and requests that expansion.
	 */
	public void removeNodesAfter(Map<String, Long> timestampByBranch) {
		// Branches missing from the map are untouched. The adjusted timestamp is used if set, else
		// the original one, and the comparison is strict. With a limit of 100, a node at 101 is
		// removed and a node at 100 stays.
		removeNodes(node -> timestampByBranch.containsKey(node.getBranchName()) && node.getAdjustedTimestamp()
				.orElse(node.getOriginalTimestamp()) > timestampByBranch.get(node.getBranchName()));
	}

	/** Removes the nodes matching the predicate and requests an expansion. */
	private void removeNodes(Predicate<CommitTreeNode> predicate) {
		nodes.values().removeIf(predicate);
		// The map is rebuilt from the remaining nodes in insertion order, so each branch maps to
		// its last added surviving node. Branches with no nodes left drop out.
		latestRevisionByBranch.clear();
		for (CommitTreeNode node : nodes.values()) {
			latestRevisionByBranch.put(node.getBranchName(), node.getRevision().getRevision());
		}
		forceExpansionPending = true;
	}

	/** Records that the tree was expanded (which fulfills a pending forced expansion). */
	public void markExpanded() {
		forceExpansionPending = false;
	}

	/** Returns whether all parents of the node that are in the tree are done. */
	public boolean areParentsDone(ICommitTreeNode node) {
		// Parents that are not in the tree count as done.
		for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
			CommitTreeNode parent = nodes.get(parentRevision);
			if (parent != null && !parent.getState().isDone()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the adjusted timestamp for the node: its original timestamp, but at least one after the adjusted
	 * timestamps of its parents and of the other nodes on its branch.
	 */
	public long computeAdjustedTimestamp(ICommitTreeNode node) {
		// Only nodes that already have an adjusted timestamp count. For example, with an original
		// timestamp of 50, same-branch nodes adjusted to 60 and 70, and a parent on another branch
		// adjusted to 80, the result is 81.
		long timestamp = node.getOriginalTimestamp();
		for (CommitTreeNode other : nodes.values()) {
			if (other == node || !other.getAdjustedTimestamp().isPresent()) {
				continue;
			}
			if (other.getBranchName().equals(node.getBranchName())
					|| node.getParentRevisions().contains(other.getRevision())) {
				timestamp = Math.max(timestamp, other.getAdjustedTimestamp().getAsLong() + 1);
			}
		}
		return timestamp;
	}

	/**
	 * Returns the next node that can be processed (see {@link #extractAndUpdateSchedulableCommits}) without changing
	 * its state, or <code>null</code>.
	 */
	public CommitTreeNode findNextSchedulableNode(Predicate<CommitTreeNode> isSchedulableFilter) {
		// This mirrors the scheduling rules of extractAndUpdateSchedulableCommits without changing
		// any state. A branch that already has a scheduled node yields nothing.
		Set<String> branchesWithScheduledNode = new HashSet<>();
		for (CommitTreeNode node : nodes.values()) {
			if (node.getState() == ECommitTreeNodeState.SCHEDULED) {
				branchesWithScheduledNode.add(node.getBranchName());
			}
		}
		Set<String> blockedBranches = new HashSet<>();
		for (CommitTreeNode node : nodes.values()) {
			if (node.getState() != ECommitTreeNodeState.UNPROCESSED || blockedBranches.contains(node.getBranchName())) {
				continue;
			}
			// Only the first unprocessed node of each branch, in insertion order, is considered;
			// later ones wait for it.
			blockedBranches.add(node.getBranchName());
			if (!branchesWithScheduledNode.contains(node.getBranchName()) && areParentsDone(node)
					&& isSchedulableFilter.test(node)) {
				return node;
			}
		}
		return null;
	}

	@Override
	public void extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitModifier, List<CommitDescriptor> schedulingHints,
			List<CommitDescriptor> schedulingPreAnnouncements) {
		// First pass: at most one hint per branch for nodes that are already scheduled. The branch
		// is also marked as handled so that nothing more is scheduled on it in this call.
		Set<String> handledBranches = new HashSet<>();
		for (CommitTreeNode node : nodes.values()) {
			if (node.getState() == ECommitTreeNodeState.SCHEDULED && handledBranches.add(node.getBranchName())) {
				schedulingHints.add(schedulingCommitModifier.apply(node.getAdjustedCommitDescriptor()));
			}
		}
		for (CommitTreeNode node : nodes.values()) {
			// The add() both tests and marks the branch, so at most the first unprocessed node per
			// branch is looked at.
			if (node.getState() != ECommitTreeNodeState.UNPROCESSED || !handledBranches.add(node.getBranchName())) {
				continue;
			}
			if (areParentsDone(node) && isSchedulableFilter.test(node)) {
				// An adjusted timestamp that is already set is kept, so scheduling the same node
				// again does not move it.
				if (!node.getAdjustedTimestamp().isPresent()) {
					node.setAdjustedTimestamp(computeAdjustedTimestamp(node));
				}
				node.setState(ECommitTreeNodeState.SCHEDULED);
				schedulingHints.add(schedulingCommitModifier.apply(node.getAdjustedCommitDescriptor()));
			} else {
				// The pre-announced timestamp is computed but not stored, and the node stays
				// unprocessed.
				schedulingPreAnnouncements.add(schedulingCommitModifier
						.apply(new CommitDescriptor(node.getBranchName(), computeAdjustedTimestamp(node))));
			}
		}
	}

	@Override
	public boolean hasScheduledAdjustedCommit(CommitDescriptor commit) {
		for (CommitTreeNode node : nodes.values()) {
			// Checking isPresent first keeps getAdjustedCommitDescriptor from failing its
			// assertion.
			if (node.getState() == ECommitTreeNodeState.SCHEDULED && node.getAdjustedTimestamp().isPresent()
					&& node.getAdjustedCommitDescriptor().equals(commit)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void persist() throws StorageException {
		// The index is transient and set only by CommitTreeIndex.loadTree, so a tree created
		// directly, or deserialized without it, cannot persist itself.
		CCSMAssert.isNotNull(index, "Commit tree was not loaded from an index");
		index.storeTree(this);
	}
}
