package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/** Migrates a whole store at once. */
public interface IBatchStorageMigrator extends IStorageMigrator {

	/** Writes the migrated content of the input store to the output store; temporary stores come from the factory. */
	void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException;
}
