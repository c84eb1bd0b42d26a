// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// the unchecked exception thrown when a server call fails.
package com.microsoft.tfs.core.exceptions;

/**
 * Thrown when a call to the server fails.
 */
public class TECoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TECoreException(String message) {
		super(message);
	}

	public TECoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
