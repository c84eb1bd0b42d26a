package org.solmerio.engine.persistence.cache;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Gives synchronized access to a cache object that belongs to a storage system. The cache object
 * is created lazily and dropped whenever the data of the storage system changes, so users always
 * see a cache that matches the stored data.
 */
public class SynchronizedCacheAccess<T> {

	/** Creates new cache objects. */
	private final Supplier<T> cacheFactory;

	/** The current cache object or null if it has to be created. */
	private T cache;

	/** Constructor. */
	public SynchronizedCacheAccess(Supplier<T> cacheFactory) {
		this.cacheFactory = cacheFactory;
	}

	/**
	 * Runs the function on the cache object while holding the lock of this access, and returns
	 * its result.
	 */
	public synchronized <R> R access(Function<T, R> function) {
		// If the factory throws or returns null, the cache stays empty and the next access tries
		// again.
		if (cache == null) {
			cache = cacheFactory.get();
		}
		// Runs under the lock, so a concurrent invalidate waits until the function has returned.
		return function.apply(cache);
	}

	/** Drops the cache object; the next access creates a new one. */
	public synchronized void invalidate() {
		cache = null;
	}
}
