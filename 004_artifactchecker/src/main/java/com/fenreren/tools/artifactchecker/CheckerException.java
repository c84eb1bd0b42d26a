package com.fenreren.tools.artifactchecker;

/**
 * Thrown when a check fails; holds one message per fault found.
 */
public class CheckerException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String[] messages;

	/**
	 * @param messages
	 *            the faults found, one message each
	 */
	public CheckerException(String... messages) {
		// The exception message holds all the faults, separated by line separators.
		super(String.join(System.lineSeparator(), messages));
		// Copied on the way in and out, so callers cannot change the stored messages.
		this.messages = messages.clone();
	}

	/**
	 * @return the faults found, one message each
	 */
	public String[] getMessages() {
		return messages.clone();
	}
}
