package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Factory interface for contributors for global data.
 */
public interface GlobalComparisonContributorFactory {
	/**
	 * Creates a global contributor for the given index layer and end
	 * timestamp.
	 */
	GlobalComparisonContributorBase create(IndexLayer indexLayer, long endTimestamp)
			throws StorageException;
}
