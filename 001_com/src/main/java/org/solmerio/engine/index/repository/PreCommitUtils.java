package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Utility methods for pre-commit analysis, whose commits live on one branch per user. */
public class PreCommitUtils {

	/** Prefix of the branches of pre-commit analysis. */
	private static final String PRECOMMIT_BRANCH_PREFIX = "__precommit__";

	/** Returns the name of the pre-commit branch of the user. */
	public static String createPrecommitBranchName(String username) {
		// A null username gives the prefix followed by "null".
		return PRECOMMIT_BRANCH_PREFIX + username;
	}

	/** Returns whether the branch is a pre-commit branch. */
	public static boolean isPrecommitBranch(String branchName) {
		// Every name from createPrecommitBranchName passes; so does any other branch name that
		// happens to start with the prefix.
		return branchName != null && branchName.startsWith(PRECOMMIT_BRANCH_PREFIX);
	}

	/** Returns whether the commit is on a pre-commit branch. */
	public static boolean isPrecommitCommit(CommitDescriptor commit) {
		return commit != null && isPrecommitBranch(commit.getBranchName());
	}
}
