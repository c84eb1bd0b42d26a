package org.solmerio.lib.commons.factory;

/**
 * Creates objects from a parameter.
 *
 * @param <T>
 *            the type of the created objects
 * @param <P>
 *            the type of the parameter
 * @param <X>
 *            the exception creation may throw
 */
@FunctionalInterface
public interface IParameterizedFactory<T, P, X extends Exception> {

	/** Creates an object for the parameter. */
	T create(P parameter) throws X;
}
