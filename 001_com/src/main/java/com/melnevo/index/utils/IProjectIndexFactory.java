package com.melnevo.index.utils;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Factory method for creating a project index. */
@FunctionalInterface
public interface IProjectIndexFactory {

	/**
	 * Opens a project index for the given project index class.
	 */
	<T extends IProjectIndex> T openProjectIndex(Class<T> indexType,
			HistoryAccessOption historyAccess) throws StorageException;

}
