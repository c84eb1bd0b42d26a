package org.solmerio.lib.commons.cache4j;

import org.solmerio.lib.commons.cache4j.backend.ICacheBackend;
import org.solmerio.lib.commons.factory.IParameterizedFactory;

/**
 * A cache that creates missing values with a factory and keeps them in a backend. Access is synchronized.
 */
public class BasicCache<K, V, X extends Exception> implements ICache<K, V, X> {

	/** The name of the cache. */
	private final String name;

	/** Creates missing values. */
	private final IParameterizedFactory<V, K, X> factory;

	/** Stores the values. */
	private final ICacheBackend<K, V> backend;

	/** Constructor. */
	public BasicCache(String name, IParameterizedFactory<V, K, X> factory, ICacheBackend<K, V> backend) {
		this.name = name;
		this.factory = factory;
		this.backend = backend;
	}

	/** Returns the name of the cache. */
	public String getName() {
		return name;
	}

	@Override
	public synchronized V obtain(K key) throws X {
		// Uses containsKey rather than a null check, so a cached null is returned without calling
		// the factory again.
		if (backend.containsKey(key)) {
			return backend.retrieve(key);
		}
		// The factory runs under the lock, so all other calls wait. If it throws, nothing is
		// stored and the next call retries.
		V value = factory.create(key);
		backend.store(key, value);
		return value;
	}

}
