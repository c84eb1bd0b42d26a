package org.solmerio.engine.service.error;

/** Exception thrown by a service if the request is valid, but a precondition on the server side (e.g. a configuration) does not hold. */
public class PreconditionFailedException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PreconditionFailedException(String message) {
		super(message);
	}

	/** Constructor. */
	public PreconditionFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public PreconditionFailedException(Throwable cause) {
		// With only a cause, the message becomes the cause's toString, as for any Throwable.
		super(cause);
	}
}
