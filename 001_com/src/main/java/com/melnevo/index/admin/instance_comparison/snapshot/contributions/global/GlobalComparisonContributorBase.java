/*
 * Narrows the return type of both snapshot methods to global contributions, so code that holds a
 * global contributor gets contributions whose comparison yields a GlobalComparisonResult without
 * casting.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributorBase;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Abstract super class for all global comparison contributors, which create
 * {@link GlobalComparisonContributionBase} instances.
 */
public abstract class GlobalComparisonContributorBase extends InstanceComparisonContributorBase {

	/** Constructor. */
	protected GlobalComparisonContributorBase(IndexLayer indexLayer, long endTimestamp) {
		super(indexLayer, endTimestamp);
	}

	/**
	 * Reads the current instance's storage; a StorageException propagates if it cannot be
	 * accessed.
	 */
	@Override
	public abstract GlobalComparisonContributionBase createComparisonInput() throws StorageException;

	/**
	 * Reads the same data from a legacy server over HTTP; request failures surface as
	 * ServiceCallException.
	 */
	@Override
	public abstract GlobalComparisonContributionBase createComparisonInputLegacy(
			ServerDetails remoteServerDetails) throws ServiceCallException;

}
