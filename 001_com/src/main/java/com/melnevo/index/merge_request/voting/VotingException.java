package com.melnevo.index.merge_request.voting;

/**
 * Abstract exception to inform about specific voting circumstances. The exception contains the matching
 * {@link VotingRecord} which should be persisted.
 */
public abstract class VotingException extends Exception {

	private static final long serialVersionUID = 1L;

	private final VotingRecord record;

	/**
	 * Private constructors confine subclasses to the nested Error and Skipped, so every record
	 * carried is built through VotingRecord's error or skipped factory.
	 */
	private VotingException(VotingRecord record) {
		// The record's comment becomes the exception message, so a logged exception and the
		// persisted record show the same text.
		super(record.getComment());
		this.record = record;
	}

	private VotingException(VotingRecord record, Throwable e) {
		super(record.getComment(), e);
		this.record = record;
	}

	public VotingRecord getRecord() {
		return record;
	}

	/**
	 * Signalizes a permanent voting error resulting from malformed or wrong data.
	 */
	public static class Error extends VotingException {

		private static final long serialVersionUID = 1L;

		public Error(String comment) {
			super(VotingRecord.error(comment));
		}

		public Error(String comment, Throwable e) {
			super(VotingRecord.error(comment), e);
		}

		/**
		 * Uses the cause's message as comment; if the cause has no message, the stored record's
		 * comment is null.
		 */
		public Error(Throwable e) {
			super(VotingRecord.error(e.getMessage()), e);
		}
	}

	/**
	 * Signalizes that the voting was intentionally skipped.
	 */
	public static class Skipped extends VotingException {

		private static final long serialVersionUID = 1L;

		public Skipped(String comment) {
			super(VotingRecord.skipped(comment));
		}
	}

}
