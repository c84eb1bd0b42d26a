package org.solmerio.engine.index.shared;

/** Signals a problem while accessing a repository (version control system, issue tracker, ...). */
public class RepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RepositoryException(String message) {
		super(message);
	}

	/** Constructor. */
	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public RepositoryException(Throwable cause) {
		// The message becomes the cause's toString(), or null when the cause is null, as
		// Exception(Throwable) defines.
		super(cause);
	}
}
