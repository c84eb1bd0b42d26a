/*
 * Skip strategy that marks every given node SKIPPED, reports each node to the listener, and never
 * returns a node to process.
 */
package com.melnevo.index.external.update;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;

/**
 * Skips all commits that occurred before the timestamp of the first code commit.
 */
public class SkipAllNodesStrategy extends CommitTreeNodeSkipStrategyBase {

	public SkipAllNodesStrategy(CommitTree commitTree, String branch, long timestampOfFirstCodeCommit) {
		super(commitTree, branch, timestampOfFirstCodeCommit);
	}

	@Override
	protected Optional<CommitTreeNode> skipCommitsBeforeFirstCodeCommit(List<CommitTreeNode> commitsBeforeFirstCodeCommit,
			Consumer<CommitTreeNode> skipListener) {
		commitsBeforeFirstCodeCommit.forEach(commitTreeNode -> {
			commitTreeNode.setState(ECommitTreeNodeState.SKIPPED);
			skipListener.accept(commitTreeNode);
		});
		// Always empty, so the caller falls back to a hints-only result.
		return Optional.empty();
	}
}
