/*
 * Turns changes in the repository's commit-to-issue mapping into issue records and issue history
 * entries. The added or changed keys of the delta are filtered to those with the id key prefix,
 * and the prefix is stripped to get issue ids. The stored issues and the commits of those ids are
 * then loaded. Unknown issues are created with the time of their first sorted commit, and known
 * issues get the time of their last sorted commit as update time. All issues are written back in
 * one batch, and each one is also stored in the history index under its update time.
 * setSourceIndex must have run before process, because process reads the delta it stores.
 */
package com.melnevo.index.issues.melnevo;

import com.melnevo.index.issues.IssueIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitMappingIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes the issues referenced by the commit messages in the revision history to the index.
 */
@ASolmeRioProcessor
public class CommitMessageIssueSynchronizer extends SolmeRioProcessorBase {

	/** Reference to the {@link RepositoryCommitIssueMappingIndex}. */
	private RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex;

	/**
	 * Only its added or changed keys are read; removed keys never reach processDelta.
	 */
	private KeyDelta delta;

	/** Reference to the IssueIndex. */
	@ASolmeRioFieldParameter(parameter = "issues", attribute = "rw-index")
	public IssueIndex issueIndex;

	/**
	 * Receives one entry per processed issue, paired with that issue's update timestamp.
	 */
	@ASolmeRioFieldParameter(parameter = "issue-history", attribute = "rw-index")
	public IssueHistoryIndex issueHistoryIndex;

	/** Sets the repository commit by issue indices and their key delta */
	@ASolmeRioParameter(name = "repository-commit-by-issue", minOccurrences = 1, maxOccurrences = 1)
	public void setSourceIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.repositoryCommitIssueMappingIndex = repositoryCommitIssueMappingIndex;
		this.delta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<String> deltaKeys = delta.getAddedOrChangedKeysAsStrings();
		// With no added or changed keys, nothing is read or written.
		if (!deltaKeys.isEmpty()) {
			processDelta(deltaKeys);
		}

		// Results go into the indices, so nothing is returned.
		return null;
	}

	private void processDelta(List<String> deltaKeys) throws SolmeRioException {
		List<String> issueIdKeys = getIssueIdsFromDeltaKeys(deltaKeys);
		// The result is read by position, so storedIssues.get(i) belongs to issueIdKeys.get(i); a
		// null entry marks an id not yet in the index.
		List<MelnevoIssue> storedIssues = issueIndex.getValues(issueIdKeys);
		SetMap<String, CommitDescriptor> issueIdToCommit = repositoryCommitIssueMappingIndex
				.getCommitsForIssues(issueIdKeys);
		Map<String, MelnevoIssue> issuesById = new HashMap<>();
		PairList<Long, MelnevoIssue> timestampAndIssues = new PairList<>();

		for (int i = 0; i < issueIdKeys.size(); i++) {
			MelnevoIssue issue = storedIssues.get(i);
			String issueId = issueIdKeys.get(i);
			// After sorting, the first descriptor gives a new issue its creation time and the last
			// gives a known issue its update time. Each id needs at least one commit, since get(0)
			// and get(size - 1) need a non-empty list.
			List<CommitDescriptor> sortedIssueCommits = CollectionUtils
					.sort(issueIdToCommit.getCollection(issueId));
			if (issue == null) {
				issue = new MelnevoIssue(issueId, sortedIssueCommits.get(0).getTimestamp());
			} else {
				issue.setUpdated(sortedIssueCommits.get(sortedIssueCommits.size() - 1).getTimestamp());
			}
			// Keyed by id, so a repeated id keeps only its last issue object here, while
			// timestampAndIssues gets one entry per loop pass.
			issuesById.put(issueId, issue);
			timestampAndIssues.add(issue.getUpdated(), issue);
		}

		// One batch write of every created or updated issue.
		issueIndex.setValues(new PairList<String, MelnevoIssue>(issuesById));
		issueHistoryIndex.store(timestampAndIssues);
	}

	/** Extracts the issue ids from those delta keys that carry the id key prefix */
	private static List<String> getIssueIdsFromDeltaKeys(List<String> deltaKeys) {
		// The prefix is held as bytes and turned into a string so it can be compared with the
		// string keys; for example, the prefix followed by 42 yields 42, and keys without the
		// prefix are dropped.
		String idKeyPrefix = StringUtils.bytesToString(RepositoryCommitMappingIndexBase.ID_KEY_PREFIX);

		return CollectionUtils.filterAndMap(deltaKeys, key -> key.startsWith(idKeyPrefix),
				key -> StringUtils.stripPrefix(key, idKeyPrefix));
	}

}
