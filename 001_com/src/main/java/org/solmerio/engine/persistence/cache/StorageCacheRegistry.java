package org.solmerio.engine.persistence.cache;

import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;

/**
 * Creates cache providers.
 */
public class StorageCacheRegistry {

	/** Creates a cache provider whose invalidations are spread through the given broker. */
	public static StorageCacheProvider createCacheProvider(IMessageBroker messageBroker) {
		return new StorageCacheProvider(messageBroker);
	}

	/**
	 * Creates a cache provider for a single storage system that is not connected to any other
	 * cache, e.g. for temporary storage systems.
	 */
	public static StorageSystemCacheProvider createStandaloneCacheProvider() {
		// The array lets the lambda refer to the provider being built; the lambda runs only on
		// invalidate, after the slot is filled.
		StorageSystemCacheProvider[] provider = new StorageSystemCacheProvider[1];
		provider[0] = new StorageSystemCacheProvider(() -> provider[0].invalidateLocally());
		return provider[0];
	}
}
