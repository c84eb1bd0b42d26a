package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The analysed commits of a project with their parents, by branch and timestamp. */
@Index(name = CommitDescriptorIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class CommitDescriptorIndex extends SerializationBasedValueIndexBase<ParentedCommitDescriptor>
		implements IProjectIndex, IRollbackableIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "commit-descriptors";

	/** Key under which the name of the default branch is kept. */
	private static final String DEFAULT_BRANCH_KEY = "#default-branch";

	/** Separates branch and timestamp in keys. */
	private static final String SEPARATOR = "\u0000";

	/** Number of digits of timestamps in keys, so that keys sort by time. */
	private static final int TIMESTAMP_DIGITS = 19;

	/** Constructor. */
	public CommitDescriptorIndex(IStore store) {
		super(store);
	}

	/** Stores a commit. */
	public void addCommit(ParentedCommitDescriptor commit) throws StorageException {
		setValue(commitKey(commit), commit);
	}

	/** Sets the name of the default branch. */
	public void setDefaultBranchName(String branchName) throws StorageException {
		setValue(DEFAULT_BRANCH_KEY, new ParentedCommitDescriptor(new CommitDescriptor(branchName, 0)));
	}

	/** Returns the name of the default branch or {@code null} if it is not known. */
	public String getDefaultBranchName() throws StorageException {
		ParentedCommitDescriptor marker = getValue(DEFAULT_BRANCH_KEY);
		if (marker == null) {
			return null;
		}
		return marker.getBranchName();
	}

	/** Returns the stored commit equal to the given one, or {@code null}. */
	public ParentedCommitDescriptor getCommit(CommitDescriptor commit) throws StorageException {
		return getValue(commitKey(commit));
	}

	/** Returns the stored commits equal to the given ones; unknown commits are left out. */
	public List<ParentedCommitDescriptor> getCommits(List<? extends CommitDescriptor> commits)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			keys.add(commitKey(commit));
		}
		List<ParentedCommitDescriptor> result = new ArrayList<>();
		for (ParentedCommitDescriptor commit : getValues(keys)) {
			if (commit != null) {
				result.add(commit);
			}
		}
		return result;
	}

	/** Returns the commits of the branch, oldest first. */
	public List<ParentedCommitDescriptor> getCommitsForBranch(String branchName) throws StorageException {
		List<String> keys = new ArrayList<>(getKeysStartingWith(branchName + SEPARATOR));
		Collections.sort(keys);
		return getValues(keys);
	}

	/** Returns the latest commit of the branch. */
	public Optional<ParentedCommitDescriptor> getLatestCommitForBranch(String branchName) throws StorageException {
		List<ParentedCommitDescriptor> commits = getCommitsForBranch(branchName);
		if (commits.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(commits.get(commits.size() - 1));
	}

	/**
	 * Returns the latest commit of the given commit's branch at or before its timestamp, if its
	 * timestamp is at least the given minimum.
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit, long minTimestamp)
			throws StorageException {
		CommitDescriptor result = null;
		for (ParentedCommitDescriptor candidate : getCommitsForBranch(commit.getBranchName())) {
			if (candidate.getTimestamp() > commit.getTimestamp()) {
				break;
			}
			if (candidate.getTimestamp() >= minTimestamp) {
				result = candidate;
			}
		}
		return Optional.ofNullable(result);
	}

	/** Returns the commits of the branch between the two commits (both included), oldest first. */
	public List<CommitDescriptor> getAllCommitsOnBranchBetween(CommitDescriptor from, CommitDescriptor to)
			throws StorageException {
		List<CommitDescriptor> result = new ArrayList<>();
		for (ParentedCommitDescriptor commit : getCommitsForBranch(from.getBranchName())) {
			if (commit.getTimestamp() >= from.getTimestamp() && commit.getTimestamp() <= to.getTimestamp()) {
				result.add(commit);
			}
		}
		return result;
	}

	/**
	 * Returns the given commit and its first-parent ancestors whose timestamp is at least the given
	 * minimum, newest first.
	 */
	public List<CommitDescriptor> getCommitHistoryWithFirstParentCommits(CommitDescriptor start, long minTimestamp)
			throws StorageException {
		List<CommitDescriptor> result = new ArrayList<>();
		ParentedCommitDescriptor current = getCommit(start);
		while (current != null && current.getTimestamp() >= minTimestamp) {
			result.add(current);
			CommitDescriptor parent = current.getFirstParentCommit();
			if (parent == null) {
				break;
			}
			current = getCommit(parent);
		}
		return result;
	}

	/** Removes the commits newer than the timestamp of their branch. */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (Map.Entry<String, Long> branchAndTimestamp : timestampByBranch.entrySet()) {
			for (ParentedCommitDescriptor commit : getCommitsForBranch(branchAndTimestamp.getKey())) {
				if (commit.getTimestamp() > branchAndTimestamp.getValue()) {
					keys.add(commitKey(commit));
				}
			}
		}
		removeValues(keys);
	}

	@Override
	protected boolean isHiddenKey(String key) {
		return DEFAULT_BRANCH_KEY.equals(key);
	}

	/** Returns the key of a commit. */
	private static String commitKey(CommitDescriptor commit) {
		String timestamp = String.valueOf(commit.getTimestamp());
		StringBuilder key = new StringBuilder(commit.getBranchName()).append(SEPARATOR);
		for (int i = timestamp.length(); i < TIMESTAMP_DIGITS; i++) {
			key.append('0');
		}
		return key.append(timestamp).toString();
	}
}
