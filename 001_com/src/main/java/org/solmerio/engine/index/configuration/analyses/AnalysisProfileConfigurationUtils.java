package org.solmerio.engine.index.configuration.analyses;

import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.persistence.store.StorageException;

/** Utilities for reading stored analysis profiles. */
public class AnalysisProfileConfigurationUtils {

	/** Returns the quality indicators of the analysis profile of the given name. */
	public static List<QualityIndicator> getConfiguredQualityIndicators(IndexLayer indexLayer, String profileName)
			throws StorageException {
		// A missing profile is reported as a StorageException here, not as a
		// ProjectConfigurationException.
		AnalysisProfile profile = indexLayer.openAnalysisProfileIndex().getValue(profileName);
		if (profile == null) {
			throw new StorageException("Analysis profile " + profileName + " does not exist.");
		}
		// Returns the profile's own list.
		return profile.getQualityIndicators();
	}
}
