/*
 * Contract for turning metric values into a trend, a delta text and a traffic-light rating.
 * Callers pass raw objects, the baseline may be null, and each implementation decides how to
 * interpret the values.
 */
package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import javax.annotation.Nullable;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Interface to calculate metric colors and trends based on values.
 */
public interface IMetricComputation<T> {
	ETrend computeTrend(EvaluatedMetricThreshold threshold, Object current, @Nullable Object baseline);

	String computeTrendDeltaText(Object current, @Nullable Object baseline);

	ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object metricValueRaw);
}
