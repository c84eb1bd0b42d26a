package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Caches the first and last commit referencing each issue, read from a {@link RepositoryCommitIssueMappingIndex}.
 * The given issues are loaded at once, others on first access.
 */
public class RepositoryCommitIssueMappingIndexCache {

	/** The index. */
	private final RepositoryCommitIssueMappingIndex index;

	/** The cached values by issue ID (null for issues without commits). */
	private final Map<String, FirstLastCommit> cache = new HashMap<>();

	/** Constructor. Loads the given issues. */
	public RepositoryCommitIssueMappingIndexCache(RepositoryCommitIssueMappingIndex index, List<String> issueIds)
			throws StorageException {
		this.index = index;
		for (String issueId : issueIds) {
			getValue(issueId);
		}
	}

	/** Returns the first and last commit referencing the issue or <code>null</code> if no commit does. */
	public FirstLastCommit getValue(String issueId) throws StorageException {
		if (!cache.containsKey(issueId)) {
			List<CommitDescriptor> commits = index.getCommitsForIssue(issueId);
			FirstLastCommit value = null;
			if (!commits.isEmpty()) {
				value = new FirstLastCommit(commits.get(0), commits.get(commits.size() - 1));
			}
			cache.put(issueId, value);
		}
		return cache.get(issueId);
	}

	/** Returns the values of the issues, in their order. */
	public List<FirstLastCommit> getValues(List<String> issueIds) throws StorageException {
		List<FirstLastCommit> result = new ArrayList<>(issueIds.size());
		for (String issueId : issueIds) {
			result.add(getValue(issueId));
		}
		return result;
	}
}
