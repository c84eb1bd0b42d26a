/*
 * Adapts a JGit RevCommit to the commit graph. The node's name is the commit's hex id. Timestamp
 * and full message are read from the commit on first use and then cached. resolve links the node
 * into a graph built from the name-keyed map of all nodes, attaching each parent found there and
 * registering this node as that parent's successor.
 */
package com.melnevo.index.repository.git;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

public class GitCommitGraphNode extends CommitGraphNode {

	@JsonProperty(value = "commit")
	private final RevCommit commit;
	private Long cachedCommitTimestamp = null;
	private String cachedCommitMessage = null;

	public GitCommitGraphNode(RevCommit commit) {
		super(commit.getName());
		this.commit = commit;
	}

	@Override
	public long getCommitTimestamp() {
		// This is the committer time in milliseconds since the epoch, not the author time; the
		// field is a boxed Long so null can mean not yet computed.
		if (cachedCommitTimestamp == null) {
			cachedCommitTimestamp = commit.getCommitterIdent().getWhen().getTime();
		}
		return cachedCommitTimestamp;
	}

	@Override
	public String getCommitMessage() {
		if (cachedCommitMessage == null) {
			cachedCommitMessage = commit.getFullMessage();
		}
		return cachedCommitMessage;
	}

	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		// Commits absent from the branch map get a null branch name.
		branchName = branchNamesByCommitName.get(getName());

		if (commit.getParents() == null) {
			return;
		}

		for (RevCommit parent : commit.getParents()) {
			CommitGraphNode parentNode = nodesByName.get(parent.getName());
			// if the parent does not exist in the graph, we ignore this edge as well
			if (parentNode != null) {
				this.parents.add(parentNode);
				parentNode.successors.add(this);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public AnyObjectId getCommitId() {
		return commit.getId();
	}

	@Override
	public RevCommit getCommit() {
		return commit;
	}

	@Override
	public String toString() {
		return "GitCommitGraphNode [commit=" + commit + ", branchName=" + branchName + "]";
	}

}
