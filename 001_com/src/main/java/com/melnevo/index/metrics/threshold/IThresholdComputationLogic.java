package com.melnevo.index.metrics.threshold;

import java.util.Date;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;

/** Defines the method for computing a threshold at a specific time point for a configuration interval. */
public interface IThresholdComputationLogic {

	/** Creates the default computation logic currently configured. */
	static IThresholdComputationLogic createDefault() {
		// Callers that need other behaviour pass their own logic to the protected
		// evaluateThresholds overload.
		return new LinearThresholdComputationLogic();
	}

	/** Creates the threshold at the date in the first interval. */
	EvaluatedMetricThreshold createThresholdInFirstInterval(MetricThreshold threshold, Date evaluationDate);

	/** Creates the threshold at the date in the only interval. */
	EvaluatedMetricThreshold createThresholdInOnlyInterval(MetricThreshold threshold, Date evaluationDate);

	/** Creates the threshold that only exists at the start date of the entry. */
	EvaluatedMetricThreshold createThresholdThatExistsOnlyAtIntervalBegin(MetricThreshold threshold,
			Date evaluationDate);

	/** Creates the threshold that only exists at the end date of the entry. */
	EvaluatedMetricThreshold createThresholdThatExistsOnlyAtIntervalEnd(MetricThreshold threshold,
			boolean isFirstInterval, Date evaluationDate);

	/** Creates the value for the threshold at a point in time in a non-first or only interval. */
	EvaluatedMetricThreshold createThresholdInInterval(MetricThreshold thresholdInCurrentConfiguration,
			MetricThreshold thresholdInNextConfiguration, boolean isLastInterval, Date intervalStartDate,
			Date intervalEndDate, Date evaluationDate);
}
