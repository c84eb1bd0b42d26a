/*
 * Loads metric threshold configuration files with the tsthresholds extension by handing the raw
 * bytes read in the base class to MetricThresholdConfigurationUtils, together with the globally
 * opened threshold index, the specification loader and the global storage system.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * File loader for metric threshold configuration files.
 */
public class MetricThresholdConfigurationLoader extends BinaryConfigurationLoaderBase {

	/** file name extension (without leading '.') */
	public static final String EXTENSION = "tsthresholds";

	@Override
	protected void createConfiguration(IndexLayer indexLayer, SpecificationLoader specificationLoader, byte[] fileContent)
			throws StorageException, ServiceException {
		// The threshold index comes from openGlobalIndex, not from a project-specific index.
		MetricThresholdConfigurationIndex metricThresholdIndex = indexLayer
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);
		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

		// The null and true arguments are fixed, so every file this loader reads is created with
		// the same settings.
		MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(fileContent, metricThresholdIndex,
				specificationLoader, null, true, globalStorageSystem);
	}

}
