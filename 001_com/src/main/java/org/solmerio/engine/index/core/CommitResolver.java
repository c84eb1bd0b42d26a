package org.solmerio.engine.index.core;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Resolves commits as given by users (e.g. the head of a branch or a time between two commits) to
 * the actual commits in a project's {@link CommitDescriptorIndex}.
 */
public class CommitResolver {

	/**
	 * Returns the actual commit for the given one: the latest commit of the branch for a head commit,
	 * otherwise the latest commit at or before the given time on its branch. Empty if there is none.
	 */
	public Optional<CommitDescriptor> resolve(CommitDescriptor commit, CommitDescriptorIndex index)
			throws StorageException {
		// A head commit ignores its timestamp and always maps to the branch's latest commit.
		if (commit.isHeadCommit()) {
			Optional<ParentedCommitDescriptor> latest = index.getLatestCommitForBranch(commit.getBranchName());
			if (latest.isPresent()) {
				// Rewrapped because Optional is invariant: an Optional<ParentedCommitDescriptor>
				// cannot be returned as Optional<CommitDescriptor>.
				return Optional.of(latest.get());
			}
			return Optional.empty();
		}
		// Other commits map to the latest commit at or before their timestamp on their branch;
		// empty if the branch has none that early.
		return index.getFirstActualCommitBeforeOrAt(commit, 0);
	}
}
