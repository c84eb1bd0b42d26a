package org.solmerio.lib.commons.error;

/**
 * An exception type for generic exception parameters of code that throws nothing. It cannot be
 * instantiated, so it is never thrown.
 */
public final class NeverThrownRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The only constructor is private and never called here, so no instance can exist.
	 */
	private NeverThrownRuntimeException() {
		// never instantiated
	}
}
