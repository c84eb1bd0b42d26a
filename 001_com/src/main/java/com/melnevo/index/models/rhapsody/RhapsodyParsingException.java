package com.melnevo.index.models.rhapsody;

/**
 * Thrown when the Rhapsody parsing failed.
 */
public class RhapsodyParsingException extends Exception {

	/** Version. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public RhapsodyParsingException(String m) {
		super(m);
	}
}
