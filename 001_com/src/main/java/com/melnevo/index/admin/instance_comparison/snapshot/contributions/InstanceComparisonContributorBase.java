package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Abstract super class for comparison contributors. The contributors extract
 * the data from the indices and build a contribution object.
 */
public abstract class InstanceComparisonContributorBase {

	// index layer
	protected final IndexLayer indexLayer;
	// end timestamp
	protected final long endTimestamp;

	/** Constructor. */
	protected InstanceComparisonContributorBase(IndexLayer indexLayer, long endTimestamp) {
		// endTimestamp bounds every read, both through getHistoryAccessOptionUnbranched and in the
		// contributors' own queries.
		this.indexLayer = indexLayer;
		this.endTimestamp = endTimestamp;
	}

	/**
	 * Creates a snapshot of the data to compare.
	 * <p>
	 * This throws an exception in case the creation itself fails, for
	 * instance because the storage cannot be accessed.
	 */
	public abstract InstanceComparisonContributionBase createComparisonInput()
			throws StorageException;

	/**
	 * Fetches data to compare from a legacy server via HTTP API calls.
	 */
	public abstract InstanceComparisonContributionBase createComparisonInputLegacy(
			ServerDetails remoteServerDetails) throws ServiceCallException;

	/** Read-timestamp options for unbranched location */
	protected HistoryAccessOption getHistoryAccessOptionUnbranched() {
		// All unbranched reads by a contributor see the data as of endTimestamp, so both instances
		// are compared at the same point in time.
		return HistoryAccessOption.readTimestampUnbranched(endTimestamp);
	}

	/** Get global storage system. */
	protected SchemaAwareStorageSystem getGlobalStorageSystem() throws StorageException {
		// Each call opens the global storage system through the index layer; callers that need
		// several indices call it once per index.
		return indexLayer.openGlobalStorageSystem();
	}

}
