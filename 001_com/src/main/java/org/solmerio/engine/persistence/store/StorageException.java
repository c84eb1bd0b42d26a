package org.solmerio.engine.persistence.store;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Exception thrown if an operation on a store or storage system fails.
 */
public class StorageException extends SolmeRioException {

	/**
	 * Fixed serialization version. Changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public StorageException(String message) {
		super(message);
	}

	/** Constructor. */
	public StorageException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
