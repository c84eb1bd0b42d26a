/*
 * Skip strategy that marks every given node SKIPPED except the one with the largest original
 * timestamp, which it keeps and adjusts. The kept node has its timestamp adjusted, through the
 * timestamp adjustment index, to the branch's first code commit, and it is returned for
 * processing.
 */
package com.melnevo.index.external.update;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Skips all nodes except for the most recent one for which we readjust the time stamp to the timestamp of the first
 * code commit
 */
public class ReadjustLastNodeStrategy extends CommitTreeNodeSkipStrategyBase {

	/**
	 * Index through which the kept node's timestamp is adjusted.
	 */
	private final TimestampAdjustmentIndex timestampAdjustmentIndex;

	public ReadjustLastNodeStrategy(CommitTree commitTree, String branch, long timestampOfFirstCodeCommit,
			TimestampAdjustmentIndex timestampAdjustmentIndex) {
		super(commitTree, branch, timestampOfFirstCodeCommit);
		this.timestampAdjustmentIndex = timestampAdjustmentIndex;
	}

	@Override
	protected Optional<CommitTreeNode> skipCommitsBeforeFirstCodeCommit(List<CommitTreeNode> commitsBeforeFirstCodeCommit,
			Consumer<CommitTreeNode> skipListener) throws StorageException {
		// No nodes: nothing is skipped or adjusted.
		if (commitsBeforeFirstCodeCommit.isEmpty()) {
			return Optional.empty();
		}

		List<CommitTreeNode> orderedNodesBeforeTimestamp = CollectionUtils.sort(commitsBeforeFirstCodeCommit,
				Comparator.comparingLong(CommitTreeNode::getOriginalTimestamp));

		// After the ascending sort by original timestamp the last entry is the latest node, so it
		// is the one kept; for example, original timestamps 300, 100 and 200 keep 300.
		CommitTreeNode oldestNode = CollectionUtils.getLast(orderedNodesBeforeTimestamp);

		orderedNodesBeforeTimestamp.forEach(node -> {
			if (node != oldestNode) {
				node.setState(ECommitTreeNodeState.SKIPPED);
				skipListener.accept(node);
			}
		});

		// The adjustment happens only after the other nodes are skipped and reported.
		timestampAdjustmentIndex.adjustTimestamp(timestampOfFirstCodeCommit, oldestNode);
		return Optional.of(oldestNode);
	}
}
