package com.melnevo.index.merge_request.voting;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Recorder for voting functions that wraps the following information:
 * <ul>
 *     <li>This commit (preselected)</li>
 *     <li>This index (preselected)</li>
 *     <li>The reason of voting (default: "Voted on regular code commit")</li>
 * </ul>
 * The recorder enables that re-voting can be omitted for actions that are retriggered.
 */
public class VotingRecorder {

	private final static Logger LOGGER = LogManager.getLogger();

	private final VotingRecordIndex index;

	private final CommitDescriptor commit;

	private final String reason;

	/**
	 * Create voting recorder for the default reason "Voted on regular code commit".
	 */
	public VotingRecorder(VotingRecordIndex index, CommitDescriptor commit) {
		this(index, commit, "Voted on regular code commit");
	}

	public VotingRecorder(VotingRecordIndex index, CommitDescriptor commit, String reason) {
		this.index = index;
		this.commit = commit;
		this.reason = reason;
	}

	/**
	 * Executes the provided action and saves the result if the voting produces a successful, skipped or error state value.
	 */
	public void record(RecordedVotingAction action) throws StorageException {
		// A successful record is written only when the action returns true; false leaves the index
		// untouched so the vote can be retried.
		try {
			if (vote(action)) {
				index.setVotingRecord(commit, VotingRecord.successful(reason));
			}
		} catch (VotingException e) {
			// Only errors are logged; skipped votes are stored silently.
			if (e.getRecord().getState() == VotingRecord.EVotingState.ERROR) {
				LOGGER.error("Could not vote on " + commit + ": " + e.getMessage(), e);
			}
			// Skipped and error outcomes are persisted too, so a retriggered action can see it
			// already ran; a storage failure here propagates to the caller.
			index.setVotingRecord(commit, e.getRecord());
		}
	}

	/**
	 * Turns storage failures inside the action into error records, so they are stored instead of
	 * propagating.
	 */
	private static boolean vote(RecordedVotingAction action) throws VotingException {
		try {
			return action.vote();
		} catch (StorageException e) {
			// Storage problems during voting are recorded as voting errors
			throw new VotingException.Error(e);
		}
	}

	@FunctionalInterface
	public interface RecordedVotingAction {
		boolean vote() throws StorageException, VotingException;
	}

}
