package com.melnevo.index.thresholds;

import com.melnevo.index.metrics.threshold.DatedMetricThresholdConfigurations;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationDefaults;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Utility methods for working with threshold configurations in the context of a project
 */
public class ProjectThresholdConfigurationUtils {

	/**
	 * Get the valid {@link MetricThresholdConfigurationInterval} for the given threshold configuration name. If the default 
	 * project configuration should be used, all configurations are loaded (see
	 * {@link ProjectThresholdConfigurationsOption})
	 */
	public static MetricThresholdConfigurationInterval getConfigurationInterval(
			String thresholdConfigurationName, Date date, IStorageInfo serviceInfo)
					throws StorageException {
		return getConfigurationInterval(thresholdConfigurationName,
				serviceInfo.getProjectId(), date, serviceInfo.getProjectStorageSystem(),
				serviceInfo.getGlobalStorageSystem());
	}

	/**
	 * Get the valid {@link MetricThresholdConfigurationInterval} for the given threshold configuration name. If the default
	 * project configuration should be used, all configurations are loaded (see
	 * {@link ProjectThresholdConfigurationsOption})
	 */
	public static MetricThresholdConfigurationInterval getConfigurationInterval(
			String thresholdConfigurationName, String projectName, Date date,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
					throws StorageException {
		// The project default name never resolves to a single stored configuration; it stands for
		// a dated list held in the project option, so it takes a separate path.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getDefaultConfigurationIntervalAtDate(projectName, date, projectStorageSystem, globalStorageSystem);
		}

		// Any other name yields one configuration, which is wrapped as an interval around the
		// given date.
		return createConfigurationIntervalFromConfigurationName(thresholdConfigurationName, date,
				projectName, projectStorageSystem, globalStorageSystem);
	}

	private static MetricThresholdConfigurationInterval createConfigurationIntervalFromConfigurationName(
			String thresholdConfigurationName, Date date, String projectName,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
					throws StorageException {
		// Throws StorageException when the name cannot be resolved, so the interval is never built
		// from null.
		MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
				thresholdConfigurationName, projectName, projectStorageSystem, globalStorageSystem);
		return MetricThresholdConfigurationInterval.createFromSingleConfiguration(thresholdConfiguration, date);
	}

	/**
	 * For the given threshold configuration name (that can be normal or project default) returns the threshold
	 * configuration to use at the given reference date.
	 */
	public static DatedMetricThresholdConfigurations getDatedThresholdConfigurations(
			IStorageInfo storageInfo, String thresholdConfigurationName, Date referenceDate)
					throws StorageException {
		// Mirrors getConfigurationInterval: the project default yields the option's full dated
		// list, any other name yields a one-entry list.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getDefaultDatedConfigurations(storageInfo.getProjectId(), referenceDate,
					storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem());
		}

		MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
				thresholdConfigurationName, storageInfo.getProjectId(),
				storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem());
		DatedMetricThresholdConfigurations list = new DatedMetricThresholdConfigurations();
		// The single entry is keyed by the reference date passed in.
		list.addEntry(thresholdConfiguration, referenceDate);
		return list;
	}

	private static DatedMetricThresholdConfigurations getDefaultDatedConfigurations(String projectName,
			Date date, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
					throws StorageException {
		// The null passed as second argument is kept exactly as the other index openings in these
		// files do.
		ProjectOptionIndex projectOptionIndex = projectStorageSystem
				.openProjectIndex(ProjectOptionIndex.class, null);
		ProjectThresholdConfigurationsOption option = ProjectOptionRegistry
				.getInstance().getOption("<p>", ProjectThresholdConfigurationsOption.OPTION_NAME, null,
						ProjectThresholdConfigurationsOption.class, projectOptionIndex);
		// The option is expected to be registered for every project; a missing registration fails
		// this assertion.
		CCSMAssert.isNotNull(option, "Option with name'" + ProjectThresholdConfigurationsOption.OPTION_NAME + "' does not exist");

		// A null list means the option was never set for the project; the fallback then uses the
		// built-in "Melnevo Default" configuration at the given date.
		if (option.thresholdConfigurationsWithTimeSpecification != null) {
			return DatedMetricThresholdConfigurations.createFromConfigurationsWithTimeSpecification(
					option.thresholdConfigurationsWithTimeSpecification, projectName, projectStorageSystem,
					globalStorageSystem);
		} else {
			DatedMetricThresholdConfigurations datedMetricThresholdConfigurations = new DatedMetricThresholdConfigurations();
			datedMetricThresholdConfigurations
			.addEntry(
					loadThresholdConfiguration("Melnevo Default",
							true, projectName, projectStorageSystem, globalStorageSystem),
							date);
			return datedMetricThresholdConfigurations;
		}

	}

	private static MetricThresholdConfigurationInterval getDefaultConfigurationIntervalAtDate(
			String projectName, Date date, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem)
					throws StorageException {
		// Builds the whole dated list, then narrows it to the interval that contains the date.
		return getDefaultDatedConfigurations(projectName, date, projectStorageSystem, globalStorageSystem)
				.getConfigurationInterval(date);
	}

	private static MetricThresholdConfiguration loadNonProjectDefaultThresholdConfiguration(
			String thresholdConfigurationName, String projectName,
			SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Guards the contract, since the project default has no single stored configuration to
		// load by name.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			throw new IllegalArgumentException("This method is for all configurations except the project default.");
		}

		MetricThresholdConfiguration thresholdConfiguration = loadThresholdConfiguration(
				thresholdConfigurationName, true, projectName, projectStorageSystem, globalStorageSystem);
		// The lookup may return null for an unknown name; it is turned into a StorageException
		// carrying the name.
		if (thresholdConfiguration == null) {
			throw new StorageException(
					"Threshold configuration with name " + thresholdConfigurationName + " not found");
		}
		return thresholdConfiguration;
	}

	/**
	 * Returns the threshold configuration and (optionally) the base configuration, if it is requested to load it.
	 * Loading from the project default configuration interval is not allowed here.
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(
			String thresholdConfigurationName, boolean loadBaseConfigurations,
			String projectName, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// A null date and a false flag mean the project default name always trips the assertion in
		// the overload it calls.
		return loadThresholdConfiguration(thresholdConfigurationName, loadBaseConfigurations, projectName,
				projectStorageSystem, globalStorageSystem, null, false);
	}

	/**
	 * @param historyAccessOption
	 *            the {@link HistoryAccessOption} to get the point in time, when to get the threshold configuration.
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(
			String thresholdConfigurationName, boolean loadBaseConfigurations, IStorageInfo storageInfo,
			HistoryAccessOption historyAccessOption, boolean allowLoadingConfigurationFromDefaultInterval)
					throws StorageException {
		// Reading head uses today with the time part cleared; otherwise the history timestamp
		// picks the day.
		Date date = DateUtils.getNowWithoutTime();
		if (!historyAccessOption.isReadHead()) {
			date = new Date(historyAccessOption.getTimestamp());
		}
		return loadThresholdConfiguration(thresholdConfigurationName, loadBaseConfigurations,
				storageInfo.getProjectId(), storageInfo.getProjectStorageSystem(),
				storageInfo.getGlobalStorageSystem(), date, allowLoadingConfigurationFromDefaultInterval);
	}

	/**
	 * Returns the threshold configuration and (optionally) the base configuration, if it is requested to load it.
	 * 
	 * @param date
	 *            The date to load the corresponding configuration in an interval.
	 * @param allowLoadingConfigurationFromDefaultInterval
	 *            True if configurations could be loaded from the interval.
	 *            Else an assertion error will be thrown if the configuration belongs to the project default
	 *            configuration.
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(
			String thresholdConfigurationName, boolean loadBaseConfigurations, String projectName,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			Date date, boolean allowLoadingConfigurationFromDefaultInterval) throws StorageException {

		// Resolution order matters: project default first, then built-in names, then the global
		// index. A built-in name never reaches the global index.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			// This assertion runs before the date is used, so a null date never reaches the
			// interval lookup.
			CCSMAssert.isTrue(allowLoadingConfigurationFromDefaultInterval,
					"Not allowed to pick a configuration from the interval");
			return getDefaultConfigurationIntervalAtDate(projectName, date, projectStorageSystem,
					globalStorageSystem).getConfigurationAtDate(date);
		}
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			// Built-in configurations are created from the project's metric directory schema
			// rather than read from storage.
			MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(projectName,
					projectStorageSystem);
			return MetricThresholdConfigurationDefaults.createMelnevoDefaultConfiguration(schema,
					thresholdConfigurationName);
		}

		// Only configurations that are neither the project default nor built in live in the global
		// index.
		return loadNonBuiltInThresholdConfiguration(globalStorageSystem, thresholdConfigurationName,
				loadBaseConfigurations);
	}

	private static MetricThresholdConfiguration loadNonBuiltInThresholdConfiguration(
			SchemaAwareStorageSystem globalStorageSystem, String thresholdConfigurationName,
			boolean loadBaseConfigurations) throws StorageException {
		MetricThresholdConfigurationIndex metricConfigurationIndex = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);

		// The flag decides whether the base configuration is resolved together with the
		// configuration itself.
		if (loadBaseConfigurations) {
			return metricConfigurationIndex.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		} else {
			return metricConfigurationIndex.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
		}
	}

	/**
	 * Gets the threshold of the specified group at the specified date based on the given threshold configuration.
	 */
	public static Optional<EvaluatedMetricThreshold> evaluateThreshold(String thresholdConfigurationName,
			IStorageInfo storageInfo, String thresholdGroupName, String thresholdDisplayName, Date evaluationDate)
			throws MetricThresholdConfigurationException, StorageException {
		// The interval is picked for the evaluation date, and the same date is then passed on for
		// the evaluation itself.
		MetricThresholdConfigurationInterval relevantThresholdInterval = getConfigurationInterval(
				thresholdConfigurationName,
				evaluationDate, storageInfo);
		return relevantThresholdInterval.evaluateThresholdWithDefaultLogic(thresholdDisplayName,
				thresholdGroupName, evaluationDate);
	}
}
