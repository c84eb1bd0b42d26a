package org.solmerio.engine.index.resource.metrics.values;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** A value of a metric together with the schema entry that describes the metric. */
public interface IMetricValue<T extends Serializable> {

	/** Returns the schema entry of the metric. */
	MetricDirectorySchemaEntry getSchemaEntry();

	/** Returns the value (may be null). */
	T getRawValue();

	/** Returns the value or <code>null</code> if there is none. */
	T getOrNull();

	/**
	 * Returns the number that a rating compares with thresholds: the value of a numeric metric or, for an
	 * assessment, the ratio of the given color. Empty if the value cannot be rated.
	 */
	Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color);

	/** Returns the value in a form that can be parsed again, or the given text if there is no value. */
	String toParseableString(String nullText);

	/** Returns the value as shown to users, or the given text if there is no value. */
	String toDisplayText(String nullText);
}
