package org.solmerio.engine.service.error;

/** Exception thrown by a service if the service failed for reasons internal to the server, e.g. a storage error. */
public class InternalServiceException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InternalServiceException(String message) {
		super(message);
	}

	/** Constructor. */
	public InternalServiceException(String message, Throwable cause) {
		// Keeps the underlying failure, for example a storage error, as the cause so its stack
		// trace is not lost.
		super(message, cause);
	}

	/** Constructor. */
	public InternalServiceException(Throwable cause) {
		super(cause);
	}
}
