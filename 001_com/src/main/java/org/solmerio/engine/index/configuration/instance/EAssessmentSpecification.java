package org.solmerio.engine.index.configuration.instance;

import java.util.function.BiFunction;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** How a metric value is compared with a threshold. */
public enum EAssessmentSpecification {

	/**
	 * Values above the threshold violate it, unless the metric's schema entry says that low values
	 * are bad.
	 */
	DEFAULT,

	/** Values below the threshold violate it, e.g. for coverage metrics. */
	LOWER_IS_WORSE;

	/** Returns whether low values of the metric of the schema entry (may be {@code null}) are bad. */
	public boolean isLowIsBad(MetricDirectorySchemaEntry schemaEntry) {
		if (this == LOWER_IS_WORSE) {
			return true;
		}
		// With DEFAULT the direction comes from the schema; a null entry (metric not in the
		// schema) means high values are bad.
		return schemaEntry != null && schemaEntry.getProperties().contains(EMetricProperty.LOW_IS_BAD);
	}

	/**
	 * Returns the function that tells for a threshold and a value whether the value violates the
	 * threshold, for metrics of the given schema entry.
	 */
	public BiFunction<Double, Double, Boolean> createExceedsThresholdFunction(MetricDirectorySchemaEntry schemaEntry) {
		if (isLowIsBad(schemaEntry)) {
			// Comparisons are strict: a value equal to the threshold never violates it, e.g.
			// threshold 80 and value 80. Unboxing a null threshold or value throws.
			return (threshold, value) -> value < threshold;
		}
		return (threshold, value) -> value > threshold;
	}
}
