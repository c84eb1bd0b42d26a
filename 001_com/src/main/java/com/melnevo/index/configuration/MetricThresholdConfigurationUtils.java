/*
 * Helpers that turn uploaded XML into a metric threshold configuration and store it in the
 * threshold index. Creation parses and migrates the XML to the current version, optionally
 * validates it, and checks permissions when any are given. It then writes the configuration under
 * its own name. Validation first loads base configurations, then adjusts and checks the data, then
 * runs project-level checks. Validation and storage failures are rethrown as
 * InternalServiceException.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Util methods to validate and create metric threshold configurations
 */
public class MetricThresholdConfigurationUtils {

	/** Parse the metric threshold sent by the caller */
	static MetricThresholdConfiguration parseAndMigrateThresholdConfiguration(byte[] xmlContent) {
		// Migrates older XML up to CURRENT_VERSION; the label string names the content type for
		// this call.
		return MelnevoVersionContainer.fromXml(xmlContent, MetricThresholdConfiguration.class,
				EMetricThresholdConfigurationVersion.CURRENT_VERSION, "metric threshold configuration");
	}

	/**
	 * Optionally validates the metric threshold configuration and stores it if the caller is authorized
	 */
	public static MetricThresholdConfiguration createMetricThresholdConfiguration(byte[] data,
																				  MetricThresholdConfigurationIndex metricThresholdIndex,
																				  SpecificationLoader loader,
																				  ServicePermissions permissions,
																				  boolean validate,
																				  SchemaAwareStorageSystem globalStorageSystem) throws ServiceException {

		// Parsing runs outside the try, so its exceptions are not wrapped by the catch blocks
		// below.
		MetricThresholdConfiguration metricThresholdConfiguration = parseAndMigrateThresholdConfiguration(data);
		try {
			if (validate) {
				validateMetricThresholdConfiguration(metricThresholdConfiguration, loader, metricThresholdIndex,
						globalStorageSystem);
			}

			// A null permissions object skips both permission checks, and the configuration is
			// still stored.
			if (permissions != null) {
				// The lookup skips loading base configurations because it only needs to know
				// whether the name exists.
				MetricThresholdConfiguration currentMetricThresholdConfiguration =
						metricThresholdIndex.getConfigurationWithoutLoadingBaseConfiguration(metricThresholdConfiguration.getName());

				// A new name needs the global create permission. An existing name needs EDIT on
				// that configuration, so an upload reusing a name overwrites it only with edit
				// rights.
				if (currentMetricThresholdConfiguration == null) {
					permissions.checkGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS);
				} else {
					permissions.checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
							metricThresholdConfiguration.getName(),
							EBasicPermission.EDIT);
				}
			}

			// Keyed by the configuration's own name, so a stored entry with the same name is
			// replaced.
			metricThresholdIndex.setValue(metricThresholdConfiguration.getName(), metricThresholdConfiguration);
		} catch (MetricThresholdConfigurationException e) {
			// Both failure types become InternalServiceException, with the cause message appended
			// to the text.
			throw new InternalServiceException(
					"Configuration is invalid: " + e.getMessage(), e);
		} catch (StorageException e) {
			throw new InternalServiceException(
					"Storage error during creation of metric threshold configuration: " + e.getMessage(),
					e);
		}

		return metricThresholdConfiguration;
	}

	/** Validates the metric threshold configuration */
	public static void validateMetricThresholdConfiguration(
			MetricThresholdConfiguration metricThresholdConfiguration, SpecificationLoader specificationLoader,
			MetricThresholdConfigurationIndex metricThresholdIndex,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, MetricThresholdConfigurationException {

		// Base configurations are loaded into the object before adjustment, so the validation
		// below sees inherited values.
		metricThresholdIndex.loadBaseConfigurations(metricThresholdConfiguration);
		metricThresholdConfiguration.adjustAndValidateData();
		ProjectValidationUtils.validateMetricThresholdConfiguration(specificationLoader,
				metricThresholdConfiguration, globalStorageSystem);
	}
}
