package org.solmerio.engine.index.core.trigger;

/** Thrown if the specification of a trigger cannot be turned into a runnable trigger. */
public class TriggerCompilationException extends Exception {

	/**
	 * Fixed serial version. Change it only if the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TriggerCompilationException(String message) {
		super(message);
	}

	/** Constructor. */
	public TriggerCompilationException(String message, Throwable cause) {
		super(message, cause);
	}
}
