package org.solmerio.engine.index.repository;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

/** Maps the commits of the repositories to the issues referenced in their messages and back. */
@Index(name = RepositoryCommitIssueMappingIndex.INDEX_NAME)
public class RepositoryCommitIssueMappingIndex extends RepositoryCommitMappingIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-commit-by-issue";

	/** Constructor. */
	public RepositoryCommitIssueMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the IDs of the issues referenced by the commit (empty if none). */
	public List<String> getIssuesForCommit(CommitDescriptor commit) throws StorageException {
		return getIdsForCommit(commit);
	}

	/** Returns the commits that reference the issue, ordered by timestamp (empty if none). */
	public List<CommitDescriptor> getCommitsForIssue(String issueId) throws StorageException {
		return getCommitsForId(issueId);
	}

	/** Returns the commits that reference each of the issues. */
	public SetMap<String, CommitDescriptor> getCommitsForIssues(Collection<String> issueIds) throws StorageException {
		return getCommitsForIds(issueIds);
	}
}
