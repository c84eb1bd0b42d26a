package eu.cqse.check.framework.scanner;

/**
 * Raised by a scanner for illegal input, such as an unterminated literal or an illegal character.
 */
public class ScannerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The 0-based line of the problem. */
	private final int lineNumber;

	/** Constructor. */
	public ScannerException(String message, IToken token) {
		super(message);
		// The token must not be null. Only its line number is kept, not the token.
		this.lineNumber = token.getLineNumber();
	}

	/** Returns the 0-based line number of the problem. */
	public int getLineNumber() {
		return lineNumber;
	}
}
