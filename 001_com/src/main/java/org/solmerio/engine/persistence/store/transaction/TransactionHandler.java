package org.solmerio.engine.persistence.store.transaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Runs all changes made through a decorated storage system provider as one transaction: the
 * changes are kept in temporary stores until {@link #commit()} applies them all, or
 * {@link #rollback()} drops them.
 */
public class TransactionHandler {

	/** The caches to invalidate on commit. */
	private final StorageCacheProvider cacheProvider;

	/** Creates temporary stores. */
	private final IFactory<IStore, StorageException> temporaryStoreFactory;

	/** The transactional storage systems by name. */
	private final Map<String, TransactionalStorageSystem> storageSystems = new ConcurrentHashMap<>();

	/** Constructor. */
	public TransactionHandler(StorageCacheProvider cacheProvider,
			IFactory<IStore, StorageException> temporaryStoreFactory) {
		this.cacheProvider = cacheProvider;
		this.temporaryStoreFactory = temporaryStoreFactory;
	}

	/** Returns a provider whose storage systems take part in this transaction. */
	public IStorageSystemProvider decorate(IStorageSystemProvider provider) {
		return new IStorageSystemProvider() {
			@Override
			public IStorageSystem openStorageSystem(String name) throws StorageException {
				// Each name maps to one transactional system, so all callers share its pending
				// changes.
				TransactionalStorageSystem storageSystem = storageSystems.get(name);
				if (storageSystem == null) {
					storageSystem = new TransactionalStorageSystem(provider.openStorageSystem(name),
							cacheProvider.getCacheProvider(name), temporaryStoreFactory);
					// Two threads may both build a system; only the first one stored is used and
					// the other is dropped.
					TransactionalStorageSystem existing = storageSystems.putIfAbsent(name, storageSystem);
					if (existing != null) {
						storageSystem = existing;
					}
				}
				return storageSystem;
			}

			@Override
			public Set<String> listStorageSystems() throws StorageException {
				// Adds systems opened in this transaction, which may not exist below yet.
				Set<String> result = new HashSet<>(provider.listStorageSystems());
				result.addAll(storageSystems.keySet());
				return result;
			}

			@Override
			public void removeStorageSystem(String name) throws StorageException {
				// The system is not deleted; all its stores are emptied in the transaction and
				// only disappear on commit.
				IStorageSystem storageSystem = openStorageSystem(name);
				// Copied because removing stores can change what listStores returns.
				for (String storeName : new ArrayList<>(storageSystem.listStores())) {
					storageSystem.removeStore(storeName);
				}
			}
		};
	}

	/** Applies the changes of all storage systems. */
	public void commit() throws StorageException {
		// Snapshot, so systems opened during the commit are not part of this loop.
		List<TransactionalStorageSystem> systems = new ArrayList<>(storageSystems.values());
		for (TransactionalStorageSystem storageSystem : systems) {
			storageSystem.commit();
		}
	}

	/** Drops the changes of all storage systems. */
	public void rollback() {
		for (TransactionalStorageSystem storageSystem : storageSystems.values()) {
			storageSystem.rollback();
		}
	}
}
