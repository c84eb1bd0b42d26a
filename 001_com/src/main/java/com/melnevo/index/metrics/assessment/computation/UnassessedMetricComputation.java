/*
 * A fixed answer for metrics the factory does not assess: quality-neutral metrics that are not
 * size metrics, and value types other than numeric or assessment. Every call ignores its arguments
 * and returns NA, an empty text or UNKNOWN.
 */
package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Implementation for {@link IMetricComputation} for unassessed metrics.
 */
public class UnassessedMetricComputation implements IMetricComputation<Object> {

	@Override
	public ETrend computeTrend(EvaluatedMetricThreshold threshold, Object current, Object baseline) {
		return ETrend.NA;
	}

	@Override
	public String computeTrendDeltaText(Object current, Object baseline) {
		return "";
	}

	@Override
	public ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object value) {
		return ETrafficLightColor.UNKNOWN;
	}
}
