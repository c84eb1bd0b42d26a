package org.solmerio.lib.commons.function;

/**
 * A runnable that may throw a checked exception.
 */
@FunctionalInterface
public interface RunnableWithException<X extends Exception> {

	/** Runs the operation. */
	void run() throws X;
}
