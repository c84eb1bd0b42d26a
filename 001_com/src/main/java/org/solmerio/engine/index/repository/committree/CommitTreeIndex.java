package org.solmerio.engine.index.repository.committree;

import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Stores the {@link CommitTree} of a repository (or of uploads). A project has one such index per repository. */
@Index(name = CommitTreeIndex.INDEX_NAME)
public class CommitTreeIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "commit-tree";

	/** Prefix of the names of the indexes of repositories. */
	private static final String INDEX_NAME_PREFIX = "commit-tree-";

	/** The key of the tree. */
	private static final String TREE_KEY = "tree";

	/** Constructor. */
	public CommitTreeIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the index for the repository with the given identifier. */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		// For example, the identifier "main" gives the index name "commit-tree-main".
		return INDEX_NAME_PREFIX + repositoryIdentifier;
	}

	/** Loads the tree (an empty one if none was stored); {@link CommitTree#persist()} stores it here again. */
	public CommitTree loadTree() throws StorageException {
		// A tree deserialized as null is replaced by an empty tree.
		CommitTree tree = StorageUtils.deserialize(store.getWithString(TREE_KEY));
		if (tree == null) {
			tree = new CommitTree();
		}
		// This must follow deserialization because the index field is transient; without it,
		// persist() fails its assertion.
		tree.setIndex(this);
		return tree;
	}

	/** Removes the nodes newer than the timestamp of their branch from the tree. */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		CommitTree tree = loadTree();
		// Removing nodes also sets the pending forced expansion, and that flag is stored with the
		// tree.
		tree.removeNodesAfter(timestampByBranch);
		tree.persist();
	}

	/** Stores the tree. */
	/* package */ void storeTree(CommitTree tree) throws StorageException {
		// The whole tree is stored under one key, so every persist rewrites all nodes.
		store.putWithString(TREE_KEY, StorageUtils.serialize(tree));
	}
}
