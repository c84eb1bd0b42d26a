package eu.cqse.check.framework.shallowparser;

/**
 * Raised if a shallow parser cannot parse its input.
 */
public class ShallowParserException extends Exception {

	/**
	 * Exceptions are serializable. A fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ShallowParserException(String message) {
		super(message);
	}

	/** Constructor. */
	public ShallowParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
