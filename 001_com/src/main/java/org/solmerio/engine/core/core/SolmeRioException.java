package org.solmerio.engine.core.core;

/** Checked exception thrown by processors and triggers when an analysis step fails. */
public class SolmeRioException extends Exception {

	/**
	 * Fixed serialization version; change it only on an incompatible change of the serialized
	 * form.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SolmeRioException(String message) {
		super(message);
	}

	/** Constructor. */
	public SolmeRioException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public SolmeRioException(Throwable cause) {
		super(cause);
	}
}
