package org.solmerio.engine.index.repository.base;

/** The result of adding new commits of a repository to a commit tree. */
public class CommitTreeExpansionResult {

	/** Whether all commits of the repository are contained in the tree now. */
	private final boolean fullyExpanded;

	/** Whether the repository was actually inspected (and not skipped because nothing changed). */
	private final boolean performedActualWork;

	/**
	 * Private so that results are only made through the builder.
	 */
	private CommitTreeExpansionResult(boolean fullyExpanded, boolean performedActualWork) {
		this.fullyExpanded = fullyExpanded;
		this.performedActualWork = performedActualWork;
	}

	/** Returns a builder for a result. */
	public static Builder builder() {
		return new Builder();
	}

	/** Returns whether all commits of the repository are contained in the tree now. */
	public boolean isFullyExpanded() {
		return fullyExpanded;
	}

	/** Returns whether the repository was actually inspected. */
	public boolean hasPerformedActualWork() {
		return performedActualWork;
	}

	/** Builder for {@link CommitTreeExpansionResult}s. */
	public static class Builder {

		private boolean fullyExpanded;

		private boolean performedActualWork;

		private Builder() {
			// created via builder()
		}

		/** Sets whether the tree is fully expanded. */
		public Builder withFullyExpanded(boolean fullyExpanded) {
			this.fullyExpanded = fullyExpanded;
			return this;
		}

		/** Sets whether actual work was performed. */
		public Builder withPerformedActualWork(boolean performedActualWork) {
			this.performedActualWork = performedActualWork;
			return this;
		}

		/** Creates the result. */
		public CommitTreeExpansionResult build() {
			// Values that were not set stay false: a result built without any calls is neither
			// fully expanded nor reports work done.
			return new CommitTreeExpansionResult(fullyExpanded, performedActualWork);
		}
	}
}
