/*
 * Adapts CommitGraphNode so a node's name, message and timestamp can be bound from JSON by
 * Jackson, with parents held as commit IDs. A graph is wired either directly through addParent, or
 * after parsing through resolveParentNodes, which turns the stored IDs into node links. The commit
 * object, commit ID and resolve calls throw UnsupportedOperationException, so only name, message,
 * timestamp and graph links are usable.
 */
package com.melnevo.index.repository.git.labeling;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * An implementation of a {@link CommitGraphNode} that is able to be created by a Jackson parser.
 */
public class TestCommitGraphNode extends CommitGraphNode {

    @JsonProperty(value = "commitMessage")
    private final String commitMessage;

    @JsonProperty(value = "commitTimestamp")
	private final long commitTimestamp;

    @JsonProperty(value = "parentIds")
    private final List<String> parentIds = new ArrayList<>();

    /**
     * Jackson constructor.
     */
    @JsonCreator
    public TestCommitGraphNode(@JsonProperty("name") String nodeId,
                               @JsonProperty("commitMessage") String commitMessage,
                               @JsonProperty("commitTimestamp") long commitTimestamp) {
        super(nodeId);
        this.commitMessage = commitMessage;
        this.commitTimestamp = commitTimestamp;
    }

    @Override
    public long getCommitTimestamp() {
        return commitTimestamp;
    }

    @Override
    public String getCommitMessage() {
        return commitMessage;
    }

	/**
	 * Links parent and child in both directions and records the parent ID; returns this so calls
	 * can be chained.
	 */
	public TestCommitGraphNode addParent(TestCommitGraphNode parent) {
		this.parents.add(parent);
		this.parentIds.add(parent.getName());

		parent.successors.add(this);
		return this;
	}


	/*package*/ @VisibleForTesting void resolveParentNodes(Map<String, CommitGraphNode> commitToNode) {
		// Parents are added in parentIds order. Every ID must be a key of commitToNode, since a
		// missing one yields null and addSuccessor then throws NullPointerException.
		for (String parentId : parentIds) {
			CommitGraphNode parentNode = commitToNode.get(parentId);
			this.parents.add(parentNode);
			parentNode.addSuccessor(this);
		}
	}


	@Override
	public RevCommit getCommit() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public AnyObjectId getCommitId() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public String toString() {
		// Parents and successors are printed by name only, so output stays one level deep.
		return "TestCommitGraphNode [name=" + getName()
			+ ", commitMessage=" + commitMessage
			+ ", commitTimestamp=" + commitTimestamp
			+ ", branchName=" + branchName
			+ ", parents=" + CollectionUtils.map(parents, CommitGraphNode::getName)
			+ ", successors=" + CollectionUtils.map(successors, CommitGraphNode::getName)
			+ "]";
	}

	/**
	 * Returns the field itself, so changes by a caller alter what resolveParentNodes later links.
	 */
	public List<String> getParentIds() {
		return parentIds;
	}
}
