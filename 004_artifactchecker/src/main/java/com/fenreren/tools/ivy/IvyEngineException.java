package com.fenreren.tools.ivy;

/**
 * Thrown when Ivy cannot load its settings, resolve or retrieve a module.
 */
public class IvyEngineException extends Exception {

	private static final long serialVersionUID = 1L;

	public IvyEngineException(String message) {
		super(message);
	}

	/**
	 * Keeps the Ivy or I/O failure as cause for the stack trace.
	 */
	public IvyEngineException(String message, Throwable cause) {
		super(message, cause);
	}
}
