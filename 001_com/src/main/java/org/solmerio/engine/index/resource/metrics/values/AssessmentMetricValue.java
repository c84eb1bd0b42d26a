package org.solmerio.engine.index.resource.metrics.values;

import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The value of an assessment metric (the frequencies of the traffic light colors). */
public class AssessmentMetricValue extends MetricValueBase<Assessment> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public AssessmentMetricValue(@JsonProperty("schemaEntry") MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty("value") Assessment value) {
		super(schemaEntry, value);
	}

	/** Returns the ratio of the given color in the assessment. */
	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		// A null value or color gives empty, so callers skip the rating instead of failing.
		if (getRawValue() == null || color == null) {
			return Optional.empty();
		}
		// The ratio comes from the assessment's color counts.
		return Optional.of(getRawValue().getColorRatio(color));
	}
}
