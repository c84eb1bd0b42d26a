/*
 * Wraps a commit tree so that callers can keep using old branch names while nodes are kept under
 * renamed ones. Each added revision, and each of its parents, is stored with its branch passed
 * through the renaming. Lookups try the renamed revision first and then the revision as given. The
 * latest-revision map is reported under renamed branch names. All other calls go unchanged to the
 * wrapped tree, and persist writes that tree through the given index.
 */
package org.solmerio.engine.index.repository.committree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A view of a commit tree for branches that were renamed: revisions are looked up with their branch names renamed by a
 * transformation (falling back to the original name), and branches are reported under their new names.
 */
public class BranchRenamingCommitTreeFacade implements ICommitTree {

	/** The tree. */
	private final CommitTree commitTree;

	/** Maps old branch names to new ones. */
	private final UnaryOperator<String> branchRenaming;

	/** The index the tree is stored in. */
	private final CommitTreeIndex commitTreeIndex;

	/** Constructor. */
	public BranchRenamingCommitTreeFacade(CommitTree commitTree, UnaryOperator<String> branchRenaming,
			CommitTreeIndex commitTreeIndex) {
		this.commitTree = commitTree;
		this.branchRenaming = branchRenaming;
		this.commitTreeIndex = commitTreeIndex;
	}

	/**
	 * Keeps the revision string and renames only the branch, so ("abc", "old") becomes ("abc",
	 * "new") if the renaming maps "old" to "new".
	 */
	private CommitTreeRevision rename(CommitTreeRevision revision) {
		return new CommitTreeRevision(revision.getRevision(), branchRenaming.apply(revision.getBranchName()));
	}

	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions) {
		// Parents are renamed as well, so the wrapped tree's parent lookups by exact key match the
		// renamed nodes.
		commitTree.addNode(rename(revision), timestamp,
				parentRevisions.stream().map(this::rename).collect(java.util.stream.Collectors.toList()));
	}

	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> warningConsumer) {
		commitTree.addNode(rename(revision), timestamp,
				parentRevisions.stream().map(this::rename).collect(java.util.stream.Collectors.toList()),
				warningConsumer);
	}

	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> warningConsumer, CommitDescriptor linkedCommit) {
		commitTree.addNode(rename(revision), timestamp,
				parentRevisions.stream().map(this::rename).collect(java.util.stream.Collectors.toList()),
				warningConsumer, linkedCommit);
	}

	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		// Uses the two-step lookup below rather than the wrapped tree's nodeExists, so nodes
		// stored under the unrenamed branch also count.
		return getNodeByRevision(revision) != null;
	}

	@Override
	public ICommitTreeNode getNodeByRevision(CommitTreeRevision revision) {
		CommitTreeNode node = commitTree.getNodeByRevision(rename(revision));
		if (node == null) {
			// Fallback for nodes still stored under the branch name as given, e.g. nodes added
			// before the renaming.
			node = commitTree.getNodeByRevision(revision);
		}
		return node;
	}

	@Override
	public List<CommitTreeNode> getAllNodes() {
		// Nodes come back with their stored branch names; no renaming is applied here.
		return commitTree.getAllNodes();
	}

	@Override
	public Map<String, String> getLatestContainedRevisionByBranch() {
		Map<String, String> result = new HashMap<>();
		commitTree.getLatestContainedRevisionByBranch()
				.forEach((branch, revision) -> result.put(branchRenaming.apply(branch), revision));
		return result;
	}

	@Override
	public void setLiveBranchNames(List<String> liveBranchNames) {
		// Names are passed as given, without renaming.
		commitTree.setLiveBranchNames(liveBranchNames);
	}

	@Override
	public boolean isForceExpansionPending() {
		return commitTree.isForceExpansionPending();
	}

	@Override
	public void resetLastExpandedTimestamp() {
		commitTree.resetLastExpandedTimestamp();
	}

	@Override
	public void extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitModifier, List<CommitDescriptor> schedulingHints,
			List<CommitDescriptor> schedulingPreAnnouncements) {
		commitTree.extractAndUpdateSchedulableCommits(isSchedulableFilter, schedulingCommitModifier, schedulingHints,
				schedulingPreAnnouncements);
	}

	@Override
	public boolean hasScheduledAdjustedCommit(CommitDescriptor commit) {
		return commitTree.hasScheduledAdjustedCommit(commit);
	}

	@Override
	public void persist() throws StorageException {
		// Stores through the index passed in, so this works even when the wrapped tree had no
		// index set, which its own persist asserts against.
		commitTreeIndex.storeTree(commitTree);
	}
}
