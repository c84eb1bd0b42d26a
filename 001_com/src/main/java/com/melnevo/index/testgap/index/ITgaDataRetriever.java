package com.melnevo.index.testgap.index;

import org.solmerio.engine.persistence.store.StorageException;

/** Retrieves the data required for the creation of {@link UnassessedTestGapData} from the indexes. */
public interface ITgaDataRetriever {

	/**
	 * Retrieves the data for the creation of {@link UnassessedTestGapData} from the indexes.
	 */
	UnassessedTestGapData fetchData() throws StorageException;

}
