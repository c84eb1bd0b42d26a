package com.melnevo.index.repository.git.gerrit;

import java.util.Objects;

/**
 * Represents which patch set number (Patch Set <i>n</i> of a Change) belongs to
 * which commit on a branch and which is the branch name
 */
class GerritCommitInformation {

	/**
	 * Two instances are equal only if branch name, commit hash and patch set number all match, so
	 * the same commit in another patch set counts as a different entry.
	 */
	private final String branchName;
	private final String commitHash;
	private final int patchSetNumber;

	public GerritCommitInformation(String commitHash, String branchName, int patchSetNumber) {
		this.branchName = branchName;
		this.patchSetNumber = patchSetNumber;
		this.commitHash = commitHash;
	}

	public String getBranchName() {
		return branchName;
	}

	public String getCommitHash() {
		return commitHash;
	}

	public int getPatchSetNumber() {
		return patchSetNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		GerritCommitInformation that = (GerritCommitInformation) o;
		return patchSetNumber == that.patchSetNumber &&
				Objects.equals(branchName, that.branchName) &&
				Objects.equals(commitHash, that.commitHash);
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, commitHash, patchSetNumber);
	}
}
