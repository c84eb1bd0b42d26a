package com.melnevo.index.issues;

/** Thrown when an issue tracker can not be reached or answers with something that can not be read. */
public class BugTrackerException extends Exception {

	/**
	 * Held at 1 so serialized instances stay readable while the class keeps a compatible shape.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BugTrackerException(String message) {
		super(message);
	}

	/** Constructor. */
	public BugTrackerException(String message, Throwable cause) {
		super(message, cause);
	}
}
