package com.melnevo.index.gitbridge;

/** Signals an error when working with the abap git. */
public class GitBridgeException extends Exception {
	
	/**
	 * Fixed serial version so serialized instances stay compatible while the field set is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	/** Constructor */
	public GitBridgeException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/** Constructor */
	public GitBridgeException(Throwable cause) {
		// The message is derived from the cause, so no separate text is needed.
		super(cause);
	}

	/** Constructor */
	public GitBridgeException(String message) {
		super(message);
	}
}
