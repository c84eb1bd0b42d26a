package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Constants of the scheduler. */
public class SchedulingConstants {

	/** Prefix of branches that hold internal data and whose commits are not analysed like code. */
	public static final String IGNORED_BRANCH_PREFIX = "-ignored-";

	/** Returns whether the commit is on a branch the analysis ignores. */
	public static boolean isOnIgnoredBranch(CommitDescriptor commit) {
		// Only a prefix match counts: a branch whose name merely contains the prefix further in is
		// analysed like any other.
		return commit.getBranchName().startsWith(IGNORED_BRANCH_PREFIX);
	}
}
