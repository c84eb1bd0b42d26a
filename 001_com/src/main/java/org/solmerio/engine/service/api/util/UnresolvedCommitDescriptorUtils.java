package org.solmerio.engine.service.api.util;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Utility methods for commits given by users. The format is "[branch:]timestamp", where the
 * timestamp may be "HEAD"; without a branch the default branch is meant, and a missing commit
 * means the head of the default branch.
 */
public class UnresolvedCommitDescriptorUtils {

	/** Parses the commit; {@code null} or an empty text is the head of the default branch. */
	public static UnresolvedCommitDescriptor parseCommit(String commit) {
		if (commit == null || commit.trim().isEmpty()) {
			// No branch and Long.MAX_VALUE together mean the newest commit; resolve later puts
			// this on the default branch.
			return new UnresolvedCommitDescriptor(null, Long.MAX_VALUE);
		}
		// Trimming first means surrounding spaces never reach valueOf.
		return UnresolvedCommitDescriptor.valueOf(commit.trim());
	}

	/**
	 * Resolves the commit to a commit descriptor; a commit without branch is taken on the default
	 * branch of the commit descriptor index. A {@code null} commit gives {@code null}.
	 */
	public static CommitDescriptor resolve(UnresolvedCommitDescriptor commit,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory) throws StorageException {
		if (commit == null) {
			return null;
		}
		if (commit.hasBranchName()) {
			return commit.resolve(commit.getBranchName());
		}
		// The commit descriptor index is created only for commits without a branch.
		return commit.resolve(commitDescriptorIndexFactory.create().getDefaultBranchName());
	}
}
