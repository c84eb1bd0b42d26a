package org.solmerio.engine.index.repository;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Utility methods for content updaters that apply the commits of a commit tree to the indexes. */
public class RepositoryContentUpdaterUtils {

	/**
	 * Returns the ancestors of the node whose data was never applied on their own and must therefore be applied
	 * together with the node: ancestors that were skipped, that the filter does not accept (and were thus never
	 * scheduled) or whose commits are missing in the commit descriptor index. The walk stops at ancestors whose data
	 * was applied. The result starts with the nearest ancestor. Only first parents are followed unless all parents
	 * should be.
	 */
	public static List<ICommitTreeNode> determineRequiredAdditionalNodesToBeScanned(ParentedCommitDescriptor commit,
			ICommitTreeNode node, ICommitTree commitTree, CommitDescriptorIndex commitDescriptorIndex,
			boolean followAllParents, Predicate<CommitTreeNode> isSchedulableFilter) throws StorageException {
		List<ICommitTreeNode> result = new ArrayList<>();
		Set<CommitTreeRevision> visited = new HashSet<>();
		visited.add(node.getRevision());
		Deque<ICommitTreeNode> queue = new ArrayDeque<>();
		enqueueParents(node, commitTree, followAllParents, queue);
		while (!queue.isEmpty()) {
			ICommitTreeNode ancestor = queue.poll();
			if (!visited.add(ancestor.getRevision()) || !needsToBeScanned(ancestor, commitDescriptorIndex,
					isSchedulableFilter)) {
				continue;
			}
			result.add(ancestor);
			enqueueParents(ancestor, commitTree, followAllParents, queue);
		}
		return result;
	}

	private static void enqueueParents(ICommitTreeNode node, ICommitTree commitTree, boolean followAllParents,
			Deque<ICommitTreeNode> queue) {
		for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
			ICommitTreeNode parent = commitTree.getNodeByRevision(parentRevision);
			if (parent != null) {
				queue.add(parent);
			}
			if (!followAllParents) {
				return;
			}
		}
	}

	private static boolean needsToBeScanned(ICommitTreeNode ancestor, CommitDescriptorIndex commitDescriptorIndex,
			Predicate<CommitTreeNode> isSchedulableFilter) throws StorageException {
		if (ancestor.getState() == ECommitTreeNodeState.SKIPPED) {
			return true;
		}
		if (ancestor instanceof CommitTreeNode && !isSchedulableFilter.test((CommitTreeNode) ancestor)) {
			return true;
		}
		return ancestor.getAdjustedTimestamp().isPresent()
				&& commitDescriptorIndex.getCommit(ancestor.getAdjustedCommitDescriptor()) == null;
	}
}
