package com.melnevo.index.gitbridge.abap;

import java.time.Instant;
import java.util.Optional;

/** Result of a commit process. */
public class UpdateResult {

	/**
	 * Shared instance for runs with no commit and coverage not flagged as outdated.
	 */
	public static final UpdateResult NOTHING_UPDATED = new UpdateResult(false, null);

	/**
	 * Indicates if coverage data is outdated or missing.
	 */
	private final boolean isCoverageDataOutdatedOrMissing;

	/**
	 * The time of the newly committed code base. If no commit has been performed
	 * this property is {@code null}.
	 */
	private final Instant commitTime;

	public static UpdateResult create(boolean isCoverageDataOutdatedOrMissing, Instant commitTime) {
		return new UpdateResult(isCoverageDataOutdatedOrMissing, commitTime);
	}

	/**
	 * Reports coverage state without a commit, so isAnyCommitPerformed returns false.
	 */
	public static UpdateResult create(boolean isCoverageDataOutdatedOrMissing) {
		return new UpdateResult(isCoverageDataOutdatedOrMissing, null);
	}

	/** Returns <code>true</code> if any commit was performed. */
	public boolean isAnyCommitPerformed() {
		return commitTime != null;
	}

	/** Returns if coverage data is outdated or missing. */
	public boolean isCoverageDataOutdatedOrMissing() {
		return isCoverageDataOutdatedOrMissing;
	}

	/**
	 * Returns the time of the newest code base. If no commit was performed
	 * <code>empty</code> is returned.
	 */
	public Optional<Instant> getCommitTime() {
		return Optional.ofNullable(commitTime);
	}

	private UpdateResult(boolean isCoverageDataOutdatedOrMissing, Instant commitTime) {
		this.isCoverageDataOutdatedOrMissing = isCoverageDataOutdatedOrMissing;
		this.commitTime = commitTime;
	}

}
