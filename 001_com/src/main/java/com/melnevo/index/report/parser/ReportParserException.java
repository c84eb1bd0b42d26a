package com.melnevo.index.report.parser;

/**
 * Thrown when a parser encounters a problem with the report.
 */
public class ReportParserException extends Exception {

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given detail message.
	 */
	public ReportParserException(String message) {
		super(message);
	}

	/**
	 * Creates the exception from a generic cause.
	 */
	public ReportParserException(Throwable cause) {
		// Reuses the cause's message as this exception's message, so the original text is shown
		// directly.
		super(cause.getMessage(), cause);
	}

	/**
	 * Creates the exception with the given detail message and cause.
	 */
	public ReportParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
