package org.solmerio.engine.index.repository;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * The changes of all repositories of a project. Besides the changed files it records, per repository, the commits
 * under which the revisions of the repository's commit tree were processed.
 */
@Index(name = ProjectRepositoryChangeIndex.INDEX_NAME)
public class ProjectRepositoryChangeIndex extends RepositoryChangeIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-repository-changes";

	/** Prefix of the keys of the revision mappings of the repositories. */
	private static final String REVISIONS_KEY_PREFIX = "revisions:";

	/** Constructor. */
	public ProjectRepositoryChangeIndex(IStore store) {
		super(store);
	}

	/** Records the (adjusted) commits of the revisions of the tree's processed nodes for the repository. */
	public void mergeCommitTree(CommitTree commitTree, String repositoryIdentifier) throws StorageException {
		// Merged into the stored entries, so revisions recorded by earlier calls stay unless a
		// node of this tree overwrites them.
		HashMap<String, CommitDescriptor> commitsByRevision = new HashMap<>(getCommitsByRevision(repositoryIdentifier));
		for (CommitTreeNode node : commitTree.getAllNodes()) {
			// Only nodes with an adjusted timestamp are recorded, as only those have a commit
			// under which they were processed.
			if (node.getAdjustedTimestamp().isPresent()) {
				commitsByRevision.put(node.getRevision().getRevision(), node.getAdjustedCommitDescriptor());
			}
		}
		// Each repository has its own key (prefix plus identifier), so repositories sharing this
		// index do not overwrite each other.
		store.putWithString(REVISIONS_KEY_PREFIX + repositoryIdentifier, StorageUtils.serialize(commitsByRevision));
	}

	/** Returns the commits of the revisions of the repository. */
	public Map<String, CommitDescriptor> getCommitsByRevision(String repositoryIdentifier) throws StorageException {
		HashMap<String, CommitDescriptor> commitsByRevision = StorageUtils
				.deserialize(store.getWithString(REVISIONS_KEY_PREFIX + repositoryIdentifier));
		// Null means nothing was stored for the repository yet.
		if (commitsByRevision == null) {
			return new HashMap<>();
		}
		return commitsByRevision;
	}
}
