package org.solmerio.engine.service.error;

/** Exception thrown by a service if the request of the caller is invalid, e.g. names something that does not exist. */
public class BadRequestException extends ServiceException {

	/**
	 * Exceptions are Serializable. A fixed version keeps serialized instances readable while the
	 * fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BadRequestException(String message) {
		super(message);
	}

	/** Constructor. */
	public BadRequestException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public BadRequestException(Throwable cause) {
		super(cause);
	}
}
