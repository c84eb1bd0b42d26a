package org.solmerio.engine.index.resource.metrics.values;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** Base class of metric values. */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class MetricValueBase<T extends Serializable> implements IMetricValue<T>, Serializable {

	/**
	 * The class name is written into the JSON, so renaming or moving a subclass breaks reading
	 * JSON written before.
	 */
	private static final long serialVersionUID = 1L;

	/** The schema entry of the metric. */
	@JsonProperty("schemaEntry")
	private final MetricDirectorySchemaEntry schemaEntry;

	/** The value (may be null). */
	@JsonProperty("value")
	private final T value;

	/** Constructor. */
	protected MetricValueBase(MetricDirectorySchemaEntry schemaEntry, T value) {
		this.schemaEntry = schemaEntry;
		this.value = value;
	}

	/**
	 * Creates the value object for the raw value of the metric described by the schema entry: a numeric value
	 * for numbers, an assessment value for assessments and a plain value for all others.
	 */
	public static MetricValueBase<?> createWithRawValue(MetricDirectorySchemaEntry schemaEntry, Object rawValue) {
		// Any Number is widened to Double, e.g. an Integer 3 becomes a numeric value of 3.0.
		if (rawValue instanceof Number) {
			return new NumericMetricValue(schemaEntry, ((Number) rawValue).doubleValue());
		}
		if (rawValue instanceof Assessment) {
			return new AssessmentMetricValue(schemaEntry, (Assessment) rawValue);
		}
		// For null, the schema's value type picks the class, so a missing numeric or assessment
		// value keeps its kind.
		if (rawValue == null) {
			switch (schemaEntry.getValueType()) {
			case NUMERIC:
				return new NumericMetricValue(schemaEntry, null);
			case ASSESSMENT:
				return new AssessmentMetricValue(schemaEntry, null);
			default:
				return new UnratedMetricValue(schemaEntry, null);
			}
		}
		// Values must be Serializable because the value object is; anything else throws
		// IllegalArgumentException.
		if (!(rawValue instanceof Serializable)) {
			throw new IllegalArgumentException("Metric values must be serializable: " + rawValue);
		}
		return new UnratedMetricValue(schemaEntry, (Serializable) rawValue);
	}

	@Override
	public MetricDirectorySchemaEntry getSchemaEntry() {
		return schemaEntry;
	}

	@Override
	public T getRawValue() {
		return value;
	}

	@Override
	public T getOrNull() {
		// Same as getRawValue.
		return value;
	}

	@Override
	public String toParseableString(String nullText) {
		if (value == null) {
			return nullText;
		}
		return value.toString();
	}

	@Override
	public String toDisplayText(String nullText) {
		// By default the display text is the parseable form; subclasses override it to format the
		// value.
		return toParseableString(nullText);
	}

	@Override
	public String toString() {
		return toDisplayText("null");
	}

	/** A value of a metric (e.g. a timestamp or counter set) that cannot be rated. */
	private static class UnratedMetricValue extends MetricValueBase<Serializable> {

		private static final long serialVersionUID = 1L;

		private UnratedMetricValue(MetricDirectorySchemaEntry schemaEntry, Serializable value) {
			super(schemaEntry, value);
		}

		@Override
		public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
			// Never rated, whatever the color.
			return Optional.empty();
		}
	}
}
