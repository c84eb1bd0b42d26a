package com.melnevo.index.external.update;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base for strategies that decide which commits of one branch to skip because they are older than
 * the first commit with source code.
 */
public abstract class CommitTreeNodeSkipStrategyBase {

	private final CommitTree commitTree;
	protected final String branchName;
	protected final long timestampOfFirstCodeCommit;

	protected CommitTreeNodeSkipStrategyBase(CommitTree commitTree, String branchName,
			long timestampOfFirstCodeCommit) {
		this.commitTree = commitTree;
		this.branchName = branchName;
		this.timestampOfFirstCodeCommit = timestampOfFirstCodeCommit;
	}

	/**
	 * Skips all commits on the branch before the first commit that we have
	 * source code for.
	 * 
	 * @param skipListener
	 *            will be called for every skipped node
	 */
	public Optional<CommitTreeNode> skipCommits(Consumer<CommitTreeNode> skipListener)
			throws StorageException {
		// A null listener is replaced by a no-op, so subclasses may always call it.
		if (skipListener == null) {
			skipListener = node -> {
			};
		}
		return skipCommitsBeforeFirstCodeCommit(getCommitsBeforeFirstCodeCommit(), skipListener);
	}

	/**
	 * Subclasses have to overwrite this method to implement their respective
	 * commit tree node skipping strategy
	 */
	protected abstract Optional<CommitTreeNode> skipCommitsBeforeFirstCodeCommit(
			List<CommitTreeNode> commitsBeforeFirstCodeCommit, Consumer<CommitTreeNode> skipListener)
			throws StorageException;

	/**
	 * Scans every node of the tree, not only this branch's chain; the result follows the tree's
	 * node order.
	 */
	private List<CommitTreeNode> getCommitsBeforeFirstCodeCommit() {
		return CollectionUtils.filter(commitTree.getAllNodes(), commitTreeNode -> isOnBranchBeforeTimestamp(commitTreeNode,
				branchName, timestampOfFirstCodeCommit));
	}

	/**
	 * Nodes without an adjusted timestamp never match. The comparison is strict, so a node stamped
	 * exactly at the first code commit is kept, e.g. 1000 < 1000 is false.
	 */
	private static boolean isOnBranchBeforeTimestamp(CommitTreeNode node, String branchName, Long timestamp) {
		return node.getRevision().getBranchName().equals(branchName)
				&& node.getAdjustedTimestamp().isPresent() && node.getAdjustedTimestamp().getAsLong() < timestamp;
	}
}
