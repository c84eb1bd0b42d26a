package org.solmerio.engine.index.migration;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Migrates several stores together, e.g. moving data from one store into another. */
public interface IMultiStoreMigrator extends IStorageMigrator {

	/** Returns the names of the stores read. */
	Set<String> getInputStoreNames();

	/** Returns the names of the stores written. */
	Set<String> getOutputStoreNames();

	/** Migrates the input stores into the output stores, both given by name. */
	void migrate(Map<String, IStore> inputStoresByName, Map<String, IStore> outputStoresByName)
			throws StorageException;
}
