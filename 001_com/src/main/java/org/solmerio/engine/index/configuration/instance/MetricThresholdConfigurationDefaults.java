package org.solmerio.engine.index.configuration.instance;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** The threshold configurations every instance has without storing them. */
public class MetricThresholdConfigurationDefaults {

	/** Name of the built-in configuration. */
	public static final String MELNEVO_DEFAULT_CONFIGURATION_NAME = "Melnevo Default";

	/** Name that stands for the configurations set for a project over time. */
	public static final String PROJECT_DEFAULT_CONFIGURATION_NAME = "Project Default";

	/** Name of the group of the built-in configuration. */
	private static final String DEFAULT_GROUP_NAME = "Metrics";

	/** Returns whether the name stands for the configurations set for a project. */
	public static boolean isProjectDefaultConfiguration(String configurationName) {
		// Calling equals on the constant makes a null name give false.
		return PROJECT_DEFAULT_CONFIGURATION_NAME.equals(configurationName);
	}

	/** Returns whether the name is that of a built-in configuration. */
	public static boolean isBuiltInThresholdConfiguration(String configurationName) {
		// Only this one name counts as built in; the project default name does not.
		return MELNEVO_DEFAULT_CONFIGURATION_NAME.equals(configurationName);
	}

	/**
	 * Creates the built-in configuration of the given name for a project with the given metric
	 * schema: one group listing each metric of the schema, without thresholds.
	 */
	public static MetricThresholdConfiguration createMelnevoDefaultConfiguration(MetricDirectorySchema schema,
			String configurationName) {
		// The name comes from the argument, not the constant, so the same content can be created
		// under any name.
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(configurationName);
		MetricThresholdGroup group = new MetricThresholdGroup(DEFAULT_GROUP_NAME);
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			// Thresholds stay unset, so isAnyThresholdSet is false for each listed metric.
			group.getMetricThresholdList().add(new MetricThreshold(entry.getName()));
		}
		configuration.getMetricThresholdGroupList().add(group);
		return configuration;
	}
}
