package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

/** Factory for creating project-specific {@link ProjectComparisonContributorBase}s. */
public interface ProjectComparisonContributorFactory {

	/** Creates a {@link ProjectComparisonContributorBase} on the given project. */
	ProjectComparisonContributorBase create(IndexLayer indexLayer, String projectName, String projectAlias, long endTimestamp) throws StorageException;

}
