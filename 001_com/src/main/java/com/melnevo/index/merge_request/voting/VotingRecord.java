package com.melnevo.index.merge_request.voting;

import java.io.Serializable;

/**
 * Data object saved in the {@link VotingRecordIndex} after voting has terminated to prevent re-trigger
 * or indicate malformed data or unsolvable errors
 */
public class VotingRecord implements Serializable {

	/**
	 * Changing this breaks deserialization of records already stored in the index.
	 */
	private static final long serialVersionUID = -1L;

	/**
	 * Time in milliseconds of building the voting record
	 */
	private final long timestamp = System.currentTimeMillis();

	/**
	 * State of the current voting
	 */
	private final EVotingState state;

	/**
	 * Comment given to the voting, may provide additional information about the state.
	 */
	private final String comment;

	/**
	 * Private so that only the three factories below create records, each pinning one state.
	 */
	private VotingRecord(EVotingState state, String comment) {
		this.state = state;
		this.comment = comment;
	}

	public EVotingState getState() {
		return state;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getComment() {
		return comment;
	}

	@Override
	public String toString() {
		return "VotingRecord{" + "timestamp=" + timestamp + ", state=" + state + ", comment='" + comment + '\'' + '}';
	}

	/**
	 * Instantiate a voting record for a successfully submitted vote
	 */
	static VotingRecord successful(String comment) {
		return new VotingRecord(EVotingState.VOTED, comment);
	}

	/**
	 * Instantiate a voting record for an occurred error
	 */
	static VotingRecord error(String comment) {
		return new VotingRecord(EVotingState.ERROR, comment);
	}

	/**
	 * Instantiate a voting record for a skipped vote
	 */
	static VotingRecord skipped(String comment) {
		return new VotingRecord(EVotingState.SKIPPED, comment);
	}

	/**
	 * State of the current voting.
	 */
	public enum EVotingState {
		/**
		 * Vote submitted successfully.
		 */
		VOTED,
		/**
		 * Vote skipped intentionally.
		 */
		SKIPPED,
		/**
		 * Voting is stopped permanently for a revision, because the current content can not be voted on (caused by wrong, broken or faulty data)
		 */
		ERROR
	}
}
