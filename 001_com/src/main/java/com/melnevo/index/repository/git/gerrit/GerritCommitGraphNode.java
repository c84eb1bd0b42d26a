package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitCommitGraphNode;

import java.util.ArrayList;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Special {@link CommitGraphNode} that is necessary for the Gerrit
 * {@link GerritCommitTreeCreator} to build a {@link CommitGraph} that respects
 * the structure of the Gerrit project The CommitGraphNodes of the standard
 * {@link CommitGraphCreator} contain the parent-children structure from the Git
 * log. For each commit the parent is its Git parent. {@link CommitGraph}s are
 * built on top of this relationship. From every node one can navigate to every
 * other node. This structure is typically only used on a given nodes parent.
 * Typically every node on branch B is only accessed via the parent of the first
 * node on branch B. For the Gerrit CommitGraphNodes, the access via the parent
 * of the first node on a branch will not match the Gerrit project structure,
 * since the first commit on a change can have a different parent (e.g.
 * commitX on patch set 2 of change A has parent commitZ, while commitX on patch
 * set 1 of Change A had parent commitY, whereby commitZ is the rebased version
 * of commitY) In this case the accesss path from commitZ to commitY through a
 * navigation to the children of commitZ should not be possible (in the Gerrit
 * Commit tree commitZ is a leaf node)
 */

public class GerritCommitGraphNode extends GitCommitGraphNode {

	// Use this constructor only via
	// GerritCommitGraphNode::replaceWithGerritNode()
	private GerritCommitGraphNode(CommitGraphNode originalCommitGraphNode) {
		// The constructor takes over the commit, parents, successors and branch name of the
		// original node. Neighbours are rewired in both directions so that no reference to the
		// original node remains in the graph.
		super(originalCommitGraphNode.getCommit());
		this.parents = new ArrayList<>(originalCommitGraphNode.getParents());
		for (CommitGraphNode parentNode : this.parents) {
			// Parents still point at the original node as a successor, so that link has to be
			// redirected to this node.
			parentNode.replaceSuccessor(originalCommitGraphNode, this);
		}
		this.successors = new ArrayList<>(originalCommitGraphNode.getSuccessors());
		for (CommitGraphNode successorNode : this.successors) {
			successorNode.replaceParent(originalCommitGraphNode, this);
		}
		setBranchName(originalCommitGraphNode.getBranchName());
	}

	/**
	 * Clears the complete list of parents and adds the given node
	 */
	public void setNewParent(GerritCommitGraphNode newParent) {
		// Only this node's parent list is changed here; the old parents keep this node as a
		// successor.
		parents.clear();
		addNewParent(newParent);
	}

	/**
	 * Adds a commit node to the list of parents
	 */
	public void addNewParent(GerritCommitGraphNode newParent) {
		// Unlike addAsFirstParent, this does not register this node as a successor of the new
		// parent.
		parents.add(newParent);
	}

	/**
	 * Adds the given parent as first element of the list. Warning, this only
	 * works if newParent is not contained in the parents list
	 */
	public void addAsFirstParent(GerritCommitGraphNode newParent) {
		// A duplicate entry would make the parent list list the same node twice.
		CCSMAssert.isTrue(!parents.contains(newParent), "New parent may not already be included in parents list.");
		parents.add(0, newParent);
		newParent.addSuccessor(this);
	}

	/**
	 * Creates a GerritCommitGraphNode that preserves the data from the given
	 * CommitGraphNode. This also replaces the reference to the node in the graph
	 * structure (parents/successors).
	 * 
	 * {@code CommitGraphNode::replaceSuccessor()/replaceParent()} are used to do
	 * the reference replacements.
	 */
	public static GerritCommitGraphNode replaceWithGerritNode(CommitGraphNode node) {
		// A node that is already a Gerrit node is returned as is, so repeated calls never wrap or
		// rewire it again.
		if (node instanceof GerritCommitGraphNode) {
			return (GerritCommitGraphNode) node;
		}
		return new GerritCommitGraphNode(node);
	}
}
