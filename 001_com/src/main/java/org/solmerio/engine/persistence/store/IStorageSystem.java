package org.solmerio.engine.persistence.store;

import java.util.Set;

/**
 * A storage system is a named collection of stores.
 */
public interface IStorageSystem {

	/** Opens the store with the given name, creating it if it does not exist. */
	IStore openStore(String name) throws StorageException;

	/** Returns the names of all stores that contain data. */
	Set<String> listStores() throws StorageException;

	/** Removes the store with the given name and all its data. */
	void removeStore(String name) throws StorageException;
}
