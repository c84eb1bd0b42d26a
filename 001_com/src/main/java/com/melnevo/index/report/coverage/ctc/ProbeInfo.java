package com.melnevo.index.report.coverage.ctc;

/**
 * Contains data available from a CTC probe.
 */
public class ProbeInfo {

	private final EExecutionInfo executedWithTrueValue;
	private final EExecutionInfo executedWithFalseValue;
	private final int lineNumber;
	private final String type;
	private final int nestingDepth;

	/**
	 * Constructor
	 *
	 * @param executedWithTrueValue
	 * @param executedWithFalseValue
	 * @param lineNumber
	 * @param nestingDepth
	 * @param type
	 */
	public ProbeInfo(EExecutionInfo executedWithTrueValue,
			EExecutionInfo executedWithFalseValue, int lineNumber,
			int nestingDepth, String type) {
		this.executedWithTrueValue = executedWithTrueValue;
		this.executedWithFalseValue = executedWithFalseValue;
		this.lineNumber = lineNumber;
		this.nestingDepth = nestingDepth;
		this.type = type;
	}

	/** @see #executedWithTrueValue */
	public EExecutionInfo getExecutedWithTrueValue() {
		return executedWithTrueValue;
	}

	/** @see #executedWithFalseValue */
	public EExecutionInfo getExecutedWithFalseValue() {
		return executedWithFalseValue;
	}

	/** @see #lineNumber */
	public int getLineNumber() {
		return lineNumber;
	}

	/** @see #nestingDepth */
	public int getNestingDepth() {
		return nestingDepth;
	}

	/** @see #type */
	public String getType() {
		return type;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Only type and line are shown, so two probes of the same type on one line print
		// identically.
		return type + " : " + lineNumber;
	}

	/**
	 * Maps the different execution information values provided by CTC++ to an
	 * enumeration.
	 */
	public static enum EExecutionInfo {

		/** The probe was executed at least once. */
		EXECUTED,

		/** The probe was not executed. */
		NOT_EXECUTED,

		/** There was no execution information available. */
		NO_INFORMATION;

		/** Converts an int value to an {@link EExecutionInfo} value. */
		public static EExecutionInfo fromInt(int value) {
			// Maps a CTC counter value: -1 means no information, 0 means never run, and any
			// positive count means run. For example, 3 gives EXECUTED.
			if (value == CtcXmlStringConstants.VALUE_NOT_SET) {
				return NO_INFORMATION;
			} else if (value == 0) {
				return NOT_EXECUTED;
			} else if (value > 0) {
				return EXECUTED;
			}
			// Negative values other than -1 are rejected rather than treated as missing
			// information.
			throw new IllegalArgumentException("Unexpected value: " + value);
		}
	}
}
