package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.shared.RepositoryException;

/** Signals a temporary problem with the repository; the job should be run again later. */
public class RepositoryNeedsRescheduleException extends RepositoryException {

	/**
	 * Exceptions are serializable; keep this value unless the serialized form changes
	 * incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RepositoryNeedsRescheduleException(Throwable cause) {
		// The original failure is kept as the cause, so it stays visible when the job runs again.
		super(cause);
	}
}
