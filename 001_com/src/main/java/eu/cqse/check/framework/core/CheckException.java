package eu.cqse.check.framework.core;

/**
 * Raised if a check cannot be instantiated, configured or executed.
 */
public class CheckException extends Exception {

	/**
	 * Fixed version because this class adds no serialized state beyond that of Exception.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CheckException(String message) {
		super(message);
	}

	/** Constructor. */
	public CheckException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public CheckException(Throwable cause) {
		super(cause);
	}
}
