/*
 * Rates and compares assessment-valued metrics, which hold a distribution over traffic-light
 * colors rather than a single number. The trend and delta text come from AssessmentUtils applied
 * to the baseline and current assessments. The rating reads the red and yellow shares of the value
 * and feeds them into the base class's threshold check. The result may then be raised from yellow
 * to red when the threshold asks for it. The base class has already returned UNKNOWN before any of
 * this runs when the threshold sets no limit.
 */
package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.AssessmentUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Metric computation for assessment metrics.
 */
public class AssessmentMetricComputation extends MetricComputationBase<Assessment> {

	public AssessmentMetricComputation(MetricDirectorySchemaEntry schemaEntry) {
		super(schemaEntry);
	}

	@Override
	public ETrend execComputeTrend(EvaluatedMetricThreshold threshold, Assessment current, Assessment baseline) {
		// Baseline is passed first, so a positive result means the baseline ranks below the
		// current assessment; the sign convention is left to ETrend.fromValueComparison.
		int comparisonResult = AssessmentUtils.compareAssessments(baseline, current);
		return ETrend.fromValueComparison(comparisonResult);
	}

	@Override
	protected String execComputeTrendDeltaText(Assessment current, Assessment baseline) {
		return AssessmentUtils.calculateAndFormatDelta(baseline, current);
	}

	@Override
	protected ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold,
			IMetricValue<?> metricValue) {
		// A share that the value does not report counts as 0.0, so a missing color is treated like
		// an empty one instead of failing.
		double assessmentRedRatio = metricValue.getValueAsDoubleForRating(ETrafficLightColor.RED).orElse(0.0);
		double assessmentYellowRatio = metricValue.getValueAsDoubleForRating(ETrafficLightColor.YELLOW).orElse(0.0);
		// The yellow share is passed first and the red share second, matching the parameter order
		// of the base getRatingColor, so each share is checked only against its own threshold.
		return this.getRatingColor(threshold, assessmentYellowRatio, assessmentRedRatio);
	}

	@Override
	protected ETrafficLightColor getRatingColor(EvaluatedMetricThreshold threshold,
			double valueForComparisonWithYellowThreshold, double valueForComparisonWithRedThreshold) {
		ETrafficLightColor ratingColor = super.getRatingColor(threshold, valueForComparisonWithYellowThreshold,
				valueForComparisonWithRedThreshold);
		// With this option, any yellow result is escalated to red, while green and red pass
		// through unchanged. For example, if the red share stays within the red threshold but the
		// yellow share exceeds the yellow one, the base returns YELLOW and this returns RED.
		if (isEvaluationOptionSet(threshold,
				EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED)
				&& ratingColor == ETrafficLightColor.YELLOW) {
			return ETrafficLightColor.RED;
		}
		return ratingColor;
	}

}
