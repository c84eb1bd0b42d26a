package org.solmerio.engine.index.migration;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/** Provides one storage system under every name. */
public class SingleStorageSystemProvider implements IStorageSystemProvider {

	/** The name the storage system is listed under. */
	private static final String NAME = "single";

	/** The storage system. */
	private final IStorageSystem storageSystem;

	/** Constructor. */
	public SingleStorageSystemProvider(IStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	@Override
	public IStorageSystem openStorageSystem(String name) {
		// The name is ignored: every name, global or project, yields the same storage system.
		return storageSystem;
	}

	@Override
	public Set<String> listStorageSystems() {
		return Collections.singleton(NAME);
	}

	/** Removes all stores of the storage system. */
	@Override
	public void removeStorageSystem(String name) throws StorageException {
		// Any name clears every store of the one storage system; the storage system object itself
		// stays in use afterwards.
		for (String storeName : storageSystem.listStores()) {
			storageSystem.removeStore(storeName);
		}
	}
}
