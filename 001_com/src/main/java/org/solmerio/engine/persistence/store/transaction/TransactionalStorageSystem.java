package org.solmerio.engine.persistence.store.transaction;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Storage system that collects all changes in temporary stores and applies them to the underlying
 * storage system only on {@link #commit()}. Changes are visible through this storage system right
 * away.
 */
public class TransactionalStorageSystem implements IStorageSystem {

	/** The storage system changes are committed to. */
	private final IStorageSystem underlying;

	/** The caches of the underlying storage system, invalidated on commit. */
	private final StorageSystemCacheProvider cacheProvider;

	/** Creates temporary stores. */
	private final IFactory<IStore, StorageException> temporaryStoreFactory;

	/** The stores opened so far, by name. */
	private final Map<String, TransactionalStore> stores = new ConcurrentHashMap<>();

	/** Constructor. */
	public TransactionalStorageSystem(IStorageSystem underlying, StorageSystemCacheProvider cacheProvider,
			IFactory<IStore, StorageException> temporaryStoreFactory) {
		this.underlying = underlying;
		this.cacheProvider = cacheProvider;
		this.temporaryStoreFactory = temporaryStoreFactory;
	}

	@Override
	public synchronized IStore openStore(String name) throws StorageException {
		TransactionalStore store = stores.get(name);
		if (store == null) {
			store = new TransactionalStore(underlying.openStore(name), temporaryStoreFactory);
			stores.put(name, store);
		}
		return store;
	}

	@Override
	public synchronized Set<String> listStores() throws StorageException {
		// Stores opened here override the underlying listing: an empty one is hidden and a
		// non-empty one shown, so stores emptied in the transaction vanish at once.
		Set<String> result = new HashSet<>(underlying.listStores());
		for (Map.Entry<String, TransactionalStore> entry : stores.entrySet()) {
			if (isEmpty(entry.getValue())) {
				result.remove(entry.getKey());
			} else {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	@Override
	public synchronized void removeStore(String name) throws StorageException {
		// An empty prefix matches every key, so this empties the store within the transaction.
		openStore(name).removeByPrefix(new byte[0]);
	}

	/** Applies all changes to the underlying storage system. */
	public synchronized void commit() throws StorageException {
		boolean anyChange = false;
		for (TransactionalStore store : stores.values()) {
			// Every store is committed, even after one reports a change.
			anyChange |= store.commit();
		}
		if (anyChange) {
			// Caches are only dropped when some store was actually rewritten.
			cacheProvider.invalidate();
		}
	}

	/** Drops all changes. */
	public synchronized void rollback() {
		for (TransactionalStore store : stores.values()) {
			store.rollback();
		}
	}

	/** Whether the store has no entries. */
	private static boolean isEmpty(IStore store) throws StorageException {
		boolean[] found = { false };
		// Any single key proves the store is not empty; later keys are not used.
		store.scanKeys(new byte[0], (key, value) -> found[0] = true);
		return !found[0];
	}
}
