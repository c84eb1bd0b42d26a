/*
 * Holds the override values for one named metric as an immutable object that Jackson builds
 * through the annotated constructor and writes back under the constant property keys. Rating,
 * trend and trend delta are each stored next to their own boolean flag, and the constructor does
 * not check that a flag and its value agree. equals and hashCode use all seven fields, so two
 * overrides match only when every value and every flag is the same.
 */
package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Holds the overridden values of an external assessment override value for a set of groups of metrics. It holds either
 * the rating override, or the trend and trend delta overrides or both.
 */
@ExportToTypeScript
public class MetricOverride implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The field annotations and the constructor parameters share these keys, so the JSON names
	 * match when writing and reading; changing a key renames it in both directions.
	 */
	private static final String NAME_PROPERTY = "name";
	private static final String RATING_PROPERTY = "rating";
	private static final String RATING_OVERRIDE_PROPERTY = "isRatingOverridden";
	private static final String TREND_PROPERTY = "trend";
	private static final String TREND_OVERRIDE_PROPERTY = "isTrendOverridden";
	private static final String TREND_DELTA_PROPERTY = "trendDelta";
	private static final String TREND_DELTA_OVERRIDE_PROPERTY = "isTrendDeltaOverridden";

	@JsonProperty(NAME_PROPERTY)
	private final String name;

	@JsonProperty(RATING_PROPERTY)
	@Nullable
	private final ETrafficLightColor rating;

	/**
	 * This flag is stored apart from rating, so a false flag can sit next to a non-null rating.
	 */
	@JsonProperty(RATING_OVERRIDE_PROPERTY)
	private final boolean isRatingOverridden;

	@JsonProperty(TREND_PROPERTY)
	@Nullable
	private final ETrend trend;

	@JsonProperty(TREND_OVERRIDE_PROPERTY)
	private final boolean isTrendOverridden;

	@JsonProperty(TREND_DELTA_PROPERTY)
	@Nullable
	private final String trendDelta;

	@JsonProperty(TREND_DELTA_OVERRIDE_PROPERTY)
	private final boolean isTrendDeltaOverridden;

	/** Constructor to create {@link MetricOverride} from JSON */
	@JsonCreator
	public MetricOverride(@JsonProperty(NAME_PROPERTY) String name, @JsonProperty(RATING_PROPERTY)
			ETrafficLightColor rating,
			@JsonProperty(RATING_OVERRIDE_PROPERTY) boolean isRatingOverridden,
			@JsonProperty(TREND_PROPERTY) ETrend trend,
			@JsonProperty(TREND_OVERRIDE_PROPERTY) boolean isTrendOverridden,
			@JsonProperty(TREND_DELTA_PROPERTY) String trendDelta,
			@JsonProperty(TREND_DELTA_OVERRIDE_PROPERTY) boolean isTrendDeltaOverridden) {
		// Arguments are stored as given; a boolean property missing from the JSON arrives as
		// false, the Jackson default for primitives.
		this.name = name;
		this.rating = rating;
		this.isRatingOverridden = isRatingOverridden;
		this.trend = trend;
		this.isTrendOverridden = isTrendOverridden;
		this.trendDelta = trendDelta;
		this.isTrendDeltaOverridden = isTrendDeltaOverridden;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MetricOverride that = (MetricOverride) o;
		// The primitive flags are compared first and then name through name.equals, so this
		// instance's name must be non-null; enums are compared by identity and trendDelta through
		// Objects.equals, which accepts null.
		return isRatingOverridden == that.isRatingOverridden && isTrendOverridden == that.isTrendOverridden
				&& isTrendDeltaOverridden == that.isTrendDeltaOverridden && name.equals(that.name)
				&& rating == that.rating && trend == that.trend && Objects.equals(trendDelta, that.trendDelta);
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so equal overrides always get equal
		// hash codes.
		return Objects.hash(name, rating, isRatingOverridden, trend, isTrendOverridden, trendDelta, isTrendDeltaOverridden);
	}
}
