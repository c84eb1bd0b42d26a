/*
 * Wraps a store so that every write call (both put forms, both remove forms and removeByPrefix) is
 * followed by invalidating the storage system's caches. Reads, scans and locks pass through
 * unchanged from the base class.
 */
package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store that invalidates the caches of its storage system after each write, so caches derived
 * from stored data never outlive a change.
 */
public class InvalidatingStore extends DelegatingStore {

	/** The caches to invalidate. */
	private final StorageSystemCacheProvider cacheProvider;

	/** Constructor. */
	public InvalidatingStore(IStore delegate, StorageSystemCacheProvider cacheProvider) {
		super(delegate);
		this.cacheProvider = cacheProvider;
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		// Invalidating after the write drops any cache refilled in between; if the write throws,
		// invalidation is skipped.
		delegate.put(key, value);
		cacheProvider.invalidate();
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		delegate.put(keysValues);
		cacheProvider.invalidate();
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		delegate.remove(key);
		cacheProvider.invalidate();
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		delegate.remove(keys);
		cacheProvider.invalidate();
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		// Invalidates even when no entry matched, since this wrapper cannot see what the delegate
		// removed.
		delegate.removeByPrefix(prefix);
		cacheProvider.invalidate();
	}
}
