package com.melnevo.index.external.update;

import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maps the names of the external result partitions to the time of their last update.
 */
@Index(name = ExternalResultsPartitionLastUpdateIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ExternalResultsPartitionLastUpdateIndex extends LongIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "external-results-partition-last-update";

	/** Constructor */
	public ExternalResultsPartitionLastUpdateIndex(IStore store) {
		// Storage comes entirely from LongIndex, with one long value stored for each partition
		// name.
		super(store);
	}

	/** Returns a map from partition name to the last time an update of the index happened. */
	public Map<String, Long> getPartitionToLastUpdateMap() throws StorageException {
		// Returns every stored partition name along with its value; a partition that was never
		// recorded is not in the map.
		return getAllEntries().toMap();
	}

}
