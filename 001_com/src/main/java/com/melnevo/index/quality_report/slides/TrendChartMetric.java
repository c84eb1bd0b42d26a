package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Object Holder for a trend chart metric entry. Consists of the metric name and the metric color which is used to display a line of
 * the display color in a trend chart.
 */
@ExportToTypeScript
public class TrendChartMetric implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These names serve both the fields and the creator parameters, so they must match.
	 */
	private static final String PROPERTY_NAME = "name";
	private static final String PROPERTY_COLOR = "color";

	/** Name of the metric represented by the trend chart line */
	@JsonProperty(PROPERTY_NAME)
	private final String name;

	/** Color in which the line will be displayed in the trend chart */
	@JsonProperty(PROPERTY_COLOR)
	private final String color;

	@JsonCreator
	public TrendChartMetric(@JsonProperty(PROPERTY_NAME) String metricName, @JsonProperty(PROPERTY_COLOR) String metricColor) {
		this.name = metricName;
		this.color = metricColor;
	}

	public String getName() {
		return name;
	}

	public String getColor() {
		return color;
	}

	/**
	 * The hash uses the same two fields as equals, and both tolerate null values.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, color);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// The instanceof check also makes null unequal. Subclasses can compare as equal.
		if (!(obj instanceof TrendChartMetric)) {
			return false;
		}
		TrendChartMetric other = (TrendChartMetric) obj;
		return Objects.equals(name, other.name) && Objects.equals(color, other.color);
	}

}
