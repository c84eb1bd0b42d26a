package com.melnevo.core.migration;

/** Thrown when a stored or configured artifact can not be migrated to the current version. */
public class MigrationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MigrationException(String message) {
		// The exception is checked, so every migration step declares it. fromXml turns it into an
		// InternalServerErrorException.
		super(message);
	}

	/** Constructor. */
	public MigrationException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
