package org.solmerio.engine.service.error;

/**
 * Base class of the exceptions a service reports to its caller. Each subclass stands for
 * one kind of failure (bad request, failed precondition, internal error).
 */
public abstract class ServiceException extends Exception {

	/**
	 * The class is abstract and its constructors are protected, so only a subclass naming the kind
	 * of failure can be thrown.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	protected ServiceException(String message) {
		super(message);
	}

	/** Constructor. */
	protected ServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	protected ServiceException(Throwable cause) {
		super(cause);
	}
}
