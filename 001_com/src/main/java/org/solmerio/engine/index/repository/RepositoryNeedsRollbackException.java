package org.solmerio.engine.index.repository;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Signals that the repository changed in a way that invalidates data already processed (e.g. a force push), so the
 * indexes of some branches must be rolled back to the given timestamps.
 */
public class RepositoryNeedsRollbackException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	/** The timestamps to roll back to, by branch. */
	private final Map<String, Long> rollbackTimestampsByBranch;

	/** Constructor. */
	public RepositoryNeedsRollbackException(String message, Map<String, Long> rollbackTimestampsByBranch) {
		super(message);
		// Copied so later changes to the caller's map do not alter the exception; a null map
		// throws NullPointerException here.
		this.rollbackTimestampsByBranch = new HashMap<>(rollbackTimestampsByBranch);
	}

	/** Returns the timestamps to roll back to, by branch. */
	public Map<String, Long> getRollbackTimestampsByBranch() {
		// Read-only view, so callers cannot change the timestamps held by the exception.
		return Collections.unmodifiableMap(rollbackTimestampsByBranch);
	}
}
