package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Represents an assessment of a entry for a single {@link MetricGroupAssessmentAggregator}. */
@ExportToTypeScript
public class GroupAssessment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These names are shared by the field annotations and the JSON creator parameters, so renaming
	 * one keeps serialization and deserialization in step.
	 */
	private static final String NAME_PROPERTY = "name";
	private static final String RATING_PROPERTY = "rating";
	private static final String METRICS_PROPERTY = "metrics";

	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/**
	 * Rating may be null, and the constructor stores whatever is passed without checks, including
	 * a null name or metrics list.
	 */
	@JsonProperty(RATING_PROPERTY)
	@Nullable
	private final ETrafficLightColor rating;

	@JsonProperty(METRICS_PROPERTY)
	private final List<MetricAssessment> metrics;

	/** Constructor to create {@link GroupAssessment} from JSON */
	@JsonCreator
	public GroupAssessment(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(RATING_PROPERTY) ETrafficLightColor metricRating,
			@JsonProperty(METRICS_PROPERTY) List<MetricAssessment> metrics) {
		this.name = name;
		this.rating = metricRating;
		// The list is kept as given rather than copied, so later changes by the caller show
		// through getMetrics.
		this.metrics = metrics;
	}

	/** The name of the group */
	public String getName() {
		return name;
	}

	/** The overall rating of the metrics of the group */
	public ETrafficLightColor getRating() {
		return rating;
	}

	/** The metrics of the group */
	public List<MetricAssessment> getMetrics() {
		return metrics;
	}

	@Override
	public String toString() {
		// The metrics list is rendered through each element's own toString.
		return "GroupAssessment [name=" + name + ", rating=" + rating + ", metrics=" + metrics + "]";
	}

}
