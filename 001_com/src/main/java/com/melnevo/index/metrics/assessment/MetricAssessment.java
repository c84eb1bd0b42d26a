package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Represents an assessment of a {@link IMetricValue} by {@link MetricAssessmentAggregator}. */
@ExportToTypeScript
public class MetricAssessment implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String METRIC_NAME_PROPERTY = "name";
	private static final String DESCRIPTION_PROPERTY = "description";
	private static final String VALUE_TYPE_PROPERTY = "valueType";
	private static final String AGGREGATION_PROPERTY = "aggregation";
	private static final String PROPERTIES_PROPERTY = "properties";
	private static final String STRING_VALUE_PROPERTY = "stringValue";
	private static final String FORMATTED_TEXT_VALUE_PROPERTY = "formattedTextValue";
	private static final String VALUE_PROPERTY = "value";
	private static final String RATING_PROPERTY = "rating";
	private static final String TREND_PROPERTY = "trend";
	private static final String TREND_DELTA_PROPERTY = "trendDelta";
	private static final String AVAILABLE_IN_PROJECT_PROPERTY = "availableInProject";
	private static final String METRIC_THRESHOLDS_PROPERTY = "metricThresholds";

	@JsonProperty(METRIC_NAME_PROPERTY)
	private final String name;

	@JsonProperty("displayName")
	private final String displayName;

	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	@JsonProperty(VALUE_PROPERTY)
	private final Object value;

	@JsonProperty(STRING_VALUE_PROPERTY)
	private final String stringValue;

	@JsonProperty(FORMATTED_TEXT_VALUE_PROPERTY)
	private final String formattedTextValue;

	@JsonProperty("subPath")
	@Nullable
	private final String subPath;

	@JsonProperty(VALUE_TYPE_PROPERTY)
	private final EMetricValueType valueType;

	/**
	 * Some metric values cannot be evaluated, e.g., since they could not be measured for a specific file. This is
	 * represented by a undefined assessment.
	 */
	@JsonProperty(RATING_PROPERTY)
	@Nullable
	private final ETrafficLightColor rating;

	@JsonProperty(TREND_PROPERTY)
	@Nullable
	private final ETrend trend;
	@JsonProperty(TREND_DELTA_PROPERTY)
	@Nullable
	private final String trendDelta;

	@JsonProperty(PROPERTIES_PROPERTY)
	private final EnumSet<EMetricProperty> properties;

	@JsonProperty(AGGREGATION_PROPERTY)
	private final EAggregation aggregation;

	@JsonProperty(AVAILABLE_IN_PROJECT_PROPERTY)
	private final boolean availableInProject;

	@JsonProperty(METRIC_THRESHOLDS_PROPERTY)
	private final EvaluatedMetricThreshold metricThresholds;

	/**
	 * Constructor.
	 *
	 * @param value
	 *            The value that was rated. May only be <code>null</code> if the metric couldn't be measured for
	 *            technical reasons.
	 * @param rating
	 *            The color that was assigned to the value by applying the current assessment thresholds which may have
	 *            been overridden by an external assessment. May be <code>null</code> if the metric couldn't be measured
	 *            for technical reasons e.g. when the resource checksum is not valid or this is a
	 *            {@link ExternalMetricValue}.
	 * @param trend
	 *            The trend relative to its compared metric value
	 * @param trendDelta
	 *            The movement delta relative to its compared metric value
	 * @param metricThreshold
	 *            The base {@link MetricThresholdBase} use to get the threshold sub path (may be <code>null</code>)
	 */
	public MetricAssessment(IMetricValue<?> value, ETrafficLightColor rating, ETrend trend, String trendDelta,
			EvaluatedMetricThreshold metricThreshold) {
		// Always marks the metric as available in the project; the schema entry is taken from the
		// value itself, so value must not be null here even though the parameter docs allow it.
		this(value.getSchemaEntry(), value, rating, trend, trendDelta, metricThreshold, /* availableInProject */ true);
	}

	/**
	 * Constructor.
	 *
	 * @param schemaEntry
	 *            the metric directory schema
	 * @param value
	 *            The value that was rated. May only be <code>null</code> if the metric couldn't be measured for
	 *            technical reasons.
	 * @param rating
	 *            The color that was assigned to the value by applying the current assessment thresholds which may have
	 *            been overridden by an external assessment. May be <code>null</code> if the metric couldn't be measured
	 *            for technical reasons e.g. when the resource checksum is not valid or this is a
	 *            {@link ExternalMetricValue}.
	 * @param trend
	 *            The trend relative to its compared metric value
	 * @param trendDelta
	 *            The movement delta relative to its compared metric value
	 * @param metricThreshold
	 *            The base {@link MetricThresholdBase} use to get the threshold sub path (may be <code>null</code>)
	 * @param availableInProject
	 *            Whether this metric is available in the project
	 */
	public MetricAssessment(MetricDirectorySchemaEntry schemaEntry, IMetricValue<?> value, ETrafficLightColor rating,
			ETrend trend, String trendDelta, EvaluatedMetricThreshold metricThreshold, boolean availableInProject) {
		// Dereferences both schemaEntry and value, so neither may be null on this path. The
		// parseable and display strings fall back to the literal text "null" when the value has
		// nothing to render, which differs from a Java null in stringValue or formattedTextValue.
		this(schemaEntry.getName(), schemaEntry.getDescription(), schemaEntry.getValueType(),
				schemaEntry.getAggregation(), schemaEntry.getProperties(), value.getOrNull(),
				value.toParseableString("null"), value.toDisplayText("null"), trend, rating, trendDelta,
				availableInProject, metricThreshold);
	}

	/**
	 * Constructor.
	 *
	 * @param metricName
	 *            The name of the metric. See {@link #getMetricName()}.
	 * @param description
	 *            The description of the metric. See {@link #getDescription()}.
	 * @param valueType
	 *            The type of the value. See {@link #getType()}.
	 * @param aggregation
	 *            The type of the {@link EAggregation}. See {@link #getAggregation()}.
	 * @param value
	 *            The value that was rated. May only be <code>null</code> if the metric couldn't be measured for
	 *            technical reasons.
	 * @param trend
	 *            The trend relative to its compared metric value
	 * @param rating
	 *            The color that was assigned to the value by applying the current assessment thresholds which may have
	 *            been overridden by an external assessment. May be <code>null</code> if the metric couldn't be measured
	 *            for technical reasons e.g. when the resource checksum is not valid or this is a
	 *            {@link ExternalMetricValue}.
	 * @param properties
	 *            The properties of the metric see {@link #getProperties()}
	 * @param trendDelta
	 *            The movement delta relative to its compared metric value
	 * @param metricThreshold
	 *            The base {@link MetricThresholdBase} use to extract the threshold's subpath (may be <code>null</code>)
	 */
	@JsonCreator
	public MetricAssessment(@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(VALUE_TYPE_PROPERTY) EMetricValueType valueType,
			@JsonProperty(AGGREGATION_PROPERTY) EAggregation aggregation,
			@JsonProperty(PROPERTIES_PROPERTY) EnumSet<EMetricProperty> properties,
			@JsonProperty(VALUE_PROPERTY) Object value,
			@JsonProperty(STRING_VALUE_PROPERTY) String stringValue,
			@JsonProperty(FORMATTED_TEXT_VALUE_PROPERTY) String formattedTextValue,
			@JsonProperty(TREND_PROPERTY) ETrend trend,
			@JsonProperty(RATING_PROPERTY) ETrafficLightColor rating,
			@JsonProperty(TREND_DELTA_PROPERTY) String trendDelta,
			@JsonProperty(AVAILABLE_IN_PROJECT_PROPERTY) boolean availableInProject,
			@JsonProperty(METRIC_THRESHOLDS_PROPERTY) EvaluatedMetricThreshold metricThreshold) {
		this.name = metricName;
		// The display name and sub path are derived from the threshold rather than read from JSON,
		// so a missing threshold yields the metric name as display name and a null sub path.
		this.displayName = getMetricDisplayName(metricName, metricThreshold);
		this.description = description;
		this.valueType = valueType;
		this.aggregation = aggregation;
		this.properties = properties;
		this.value = value;
		this.stringValue = stringValue;
		this.formattedTextValue = formattedTextValue;
		this.trend = trend;
		this.rating = rating;
		this.trendDelta = trendDelta;
		this.availableInProject = availableInProject;
		this.metricThresholds = metricThreshold;
		// Sub path is kept as its own field so it is serialized alongside the threshold even
		// though it can be recomputed from it.
		this.subPath = metricThreshold == null ? null : metricThreshold.getSubPath();
	}

	/**
	 * Accepts the base threshold type so any threshold variant supplies its display name; a null
	 * threshold falls back to the metric id.
	 */
	private static String getMetricDisplayName(String metricName, MetricThresholdBase metricThreshold) {
		if (metricThreshold == null) {
			return metricName;
		}
		return metricThreshold.getDisplayName();
	}

	/**
	 * The rating value of this metric assessment. May be <code>null</code> if the metric could not be measured for a
	 * some technical reason e.g. when the resource checksum is not valid or this is a {@link ExternalMetricValue}.
	 */
	public ETrafficLightColor getRating() {
		return rating;
	}

	/**
	 * Return the type of this metric's value.
	 */
	public EMetricValueType getType() {
		return valueType;
	}

	/**
	 * Returns the contained type safe metric value. Is <code>null</code> if the value could not be measured for the
	 * value type i.e. if {@link #getType()} returns DOUBLE or LONG.
	 */
	public Object getValue() {
		return value;
	}

	/** Returns the formatted text representation of the metric value. */
	public String getFormattedTextValue() {
		return formattedTextValue;
	}

	/**
	 * Returns the metric value as a string. Is used for collections such as e.g. MAP or TABLE. Is <code>null</code> if
	 * the value could not be measured for the value type i.e. if {@link #getType()} returns DOUBLE or LONG.
	 */
	public String getStringValue() {
		return stringValue;
	}

	/** Returns the id of the metric that this instance represents an assessment for. */
	public String getName() {
		return name;
	}

	/** Alias for {@link #getName()}. */
	public String getMetricName() {
		// Kept alongside getName so both accessors return the same stored id.
		return getName();
	}

	/** Returns the display name of the metric. */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the {@link EAggregation} for this metric. If {@link #aggregation} is null, then {@link EAggregation#NONE}
	 * is returned.
	 */
	public EAggregation getAggregation() {
		// A null aggregation, for example from JSON that omits the field, is reported as NONE;
		// equals and hashCode use this getter so null and NONE compare equal.
		if (aggregation == null) {
			return EAggregation.NONE;
		}
		return aggregation;
	}

	/** Returns the description of the Metric. */
	public String getDescription() {
		return description;
	}

	/** Returns the properties of the metric */
	public EnumSet<EMetricProperty> getProperties() {
		// Returns the stored set itself, so callers that modify it change this assessment and its
		// hash code.
		return properties;
	}

	/** Returns the arithmetic trend movement delta of a metric value compared to the previous one */
	public String getTrendDelta() {
		return trendDelta;
	}

	/** Returns <b>true</b> if this metric is measureable in this project */
	public boolean isAvailableInProject() {
		return availableInProject;
	}

	/** Exposes the metric value type. */
	public EMetricValueType getValueType() {
		// Returns the same field as getType.
		return valueType;
	}

	/** The trend relative to its compared metric value */
	public ETrend getTrend() {
		return trend;
	}

	/** The evaluated metric threshold (may be <code>null</code>) */
	public EvaluatedMetricThreshold getMetricThreshold() {
		return metricThresholds;
	}

	/** Path to associated configuration, if applicable. */
	public String getSubPath() {
		return subPath;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MetricAssessment that = (MetricAssessment) o;
		// Compares aggregation through getAggregation so that a null aggregation and NONE are
		// treated as equal; enum fields use identity comparison, which is exact for enums.
		return availableInProject == that.availableInProject && Objects
				.equals(name, that.name) && Objects.equals(displayName, that.displayName) && Objects
						.equals(description, that.description) && Objects.equals(value, that.value) && Objects
								.equals(stringValue, that.stringValue) && Objects
										.equals(formattedTextValue, that.formattedTextValue) && Objects
												.equals(subPath, that.subPath) && valueType == that.valueType
				&& rating == that.rating && trend == that.trend && Objects.equals(trendDelta, that.trendDelta) && Objects
						.equals(properties, that.properties) && getAggregation() == that
								.getAggregation() && Objects.equals(metricThresholds, that.metricThresholds);
	}

	@Override
	public int hashCode() {
		// Must hash the same fields as equals, with aggregation normalised through the getter, or
		// equal instances could land in different hash buckets.
		return Objects
				.hash(name, displayName, description, value, stringValue, formattedTextValue, subPath, valueType, rating,
						trend, trendDelta, properties, getAggregation(), availableInProject, metricThresholds);
	}
}
