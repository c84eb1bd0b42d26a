package org.solmerio.lib.commons.factory;

/**
 * Creates objects.
 *
 * @param <T>
 *            the type of the created objects
 * @param <X>
 *            the exception creation may throw
 */
@FunctionalInterface
public interface IFactory<T, X extends Exception> {

	/** Creates an object. */
	T create() throws X;
}
