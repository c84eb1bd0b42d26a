package org.solmerio.lib.commons.cache4j;

/**
 * A cache that obtains values for keys, creating missing values on demand.
 *
 * @param <K>
 *            the type of the keys
 * @param <V>
 *            the type of the values
 * @param <X>
 *            the exception creating a value may throw
 */
public interface ICache<K, V, X extends Exception> {


	/** Returns the value of the key, creating (and caching) it if it is not cached. */
	V obtain(K key) throws X;
}
