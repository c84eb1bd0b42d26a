package org.solmerio.engine.service.error;

/** Exception thrown by a service if the calling user lacks a permission the request needs. */
public class ForbiddenException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ForbiddenException(String message) {
		// Only a message constructor exists, so no cause can be attached.
		super(message);
	}
}
