/*
 * Rates and compares plain numeric metrics. The trend comes from the sign of a baseline-to-current
 * comparison, which is flipped when the threshold treats low values as bad. The delta is the
 * signed difference, formatted as text. The rating checks one number against both the yellow and
 * the red threshold.
 */
package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.text.DecimalFormat;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.NumericMetricValue;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Metric computation for numeric metrics.
 */
public class NumericMetricComputation extends MetricComputationBase<Double> {
	/**
	 * The pattern has separate positive and negative subpatterns, so a delta such as current 12.5
	 * minus baseline 10 is written with an explicit leading "+".
	 */
	private final DecimalFormat numericTrendNumberFormat = NumericMetricValue
			.createNumberFormat("+###.##;-###.##");

	public NumericMetricComputation(MetricDirectorySchemaEntry schemaEntry) {
		super(schemaEntry);
	}

	@Override
	public ETrend execComputeTrend(EvaluatedMetricThreshold threshold, Double current, Double baseline) {
		// For baseline 10 and current 12 this gives a negative result. For a metric where low is
		// bad, it is negated to positive, so the same rise maps to the opposite trend.
		int comparisonResult = Double.compare(baseline, current);
		if (this.isLowIsBad(threshold)) {
			comparisonResult = comparisonResult * -1;
		}
		return ETrend.fromValueComparison(comparisonResult);
	}

	@Override
	protected String execComputeTrendDeltaText(Double current, Double baseline) {
		double numericDelta = current.doubleValue() - baseline.doubleValue();
		return numericTrendNumberFormat.format(numericDelta);
	}
	
	@Override
	protected ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold,
			IMetricValue<?> metricValue) {
		// A null color asks for the plain numeric value, and the same number is compared with both
		// thresholds. A missing value counts as 0.0.
		return this.getRatingColor(threshold, metricValue.getValueAsDoubleForRating(null)
				.orElse(0.0D), metricValue.getValueAsDoubleForRating(null).orElse(0.0D));
	}

}
