package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;

import org.solmerio.engine.index.shared.RepositoryLogEntry;

/**
 * Bundle of classes relevant when voting for a merge request or commit. Voting
 * input either carries a prepared {@link ReviewInput} ({@link WithReviewInput})
 * or the findings delta needed to compute the vote ({@link WithDelta}).
 */
public abstract class GerritVotingInput {

	/** The Gerrit change for which the vote is generated. */
	public final MergeRequest mergeRequest;

	/** The relevant log entry for the commit we will vote on. */
	public final RepositoryLogEntry logEntryToVoteOn;

	/** The change number the commit belongs to. */
	public final String changeNumber;

	/** Constructor. */
	protected GerritVotingInput(MergeRequest mergeRequest, RepositoryLogEntry logEntryToVoteOn) {
		// The change number is derived once from the merge request's numeric id, e.g. id 1234
		// gives "1234". The merge request must therefore be non-null.
		this.mergeRequest = mergeRequest;
		this.changeNumber = Long.toString(mergeRequest.identifier.id);
		this.logEntryToVoteOn = logEntryToVoteOn;
	}

	/** Wrapper class for information related to a new commit. */
	public static class WithReviewInput extends GerritVotingInput {

		/**
		 * The review input to upload for the commit.
		 * <p>
		 * In comparison to the {@link WithDelta} class, this class only requires the
		 * new commit's {@link ReviewInput}.
		 */
		public final ReviewInput reviewInput;

		/** Constructor */
		public WithReviewInput(MergeRequest mergeRequest, RepositoryLogEntry logEntryToVoteOn, ReviewInput reviewInput) {
			// This variant carries a ready ReviewInput, so the vote and comments are already
			// decided and only need uploading.
			super(mergeRequest, logEntryToVoteOn);
			this.reviewInput = reviewInput;
		}
	}

	/** Wrapper class for information related to a last commit of a change. */
	public static class WithDelta extends GerritVotingInput {

		/** The filtered findings of a ChangeInfo. */
		public final GerritAnalysisResultUploader.FilteredFindings filteredFindings;

		/**
		 * Containing the merge base of the commit on which the merge request is based.
		 */
		public final MergeBaseInfo mergeBase;

		/** The relevant log entry for commit of the new status of the change. */
		public final RepositoryLogEntry logEntryForLastCommit;

		/**
		 * Voting input for the last commit of a change.
		 * <p>
		 * In comparison to the {@link WithReviewInput} class, this class contains the
		 * filtered findings, the merge base and the log entry of the last commit.
		 */
		public WithDelta(MergeRequest mergeRequest, GerritAnalysisResultUploader.FilteredFindings filteredFindings,
				RepositoryLogEntry logEntryToVoteOn, MergeBaseInfo mergeBase,
				RepositoryLogEntry logEntryForLastCommit) {
			// This variant carries what is needed to compute the vote later: the findings, the
			// merge base and the last commit's log entry, which may differ from the entry being
			// voted on.
			super(mergeRequest, logEntryToVoteOn);
			this.filteredFindings = filteredFindings;
			this.mergeBase = mergeBase;
			this.logEntryForLastCommit = logEntryForLastCommit;
		}
	}
}
