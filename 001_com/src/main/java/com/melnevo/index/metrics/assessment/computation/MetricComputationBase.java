package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import org.solmerio.engine.index.configuration.instance.EAssessmentSpecification;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Base metric computation containing the general computation logic and metric
 * info needed to get specifics from the metric schema entry.
 */
public abstract class MetricComputationBase<T> implements IMetricComputation<T> {
	
	/**
	 * Used by the factory-created implementations to wrap raw values and to decide whether low
	 * values are bad.
	 */
	private MetricDirectorySchemaEntry schemaEntry;

	public MetricComputationBase(MetricDirectorySchemaEntry schemaEntry) {
		this.schemaEntry = schemaEntry;
	}

	/**
	 * Called only with a non-null baseline, since computeTrend filters null first.
	 */
	protected abstract ETrend execComputeTrend(EvaluatedMetricThreshold threshold, T current, T baseline);

	/**
	 * Factory method that creates a metric value specific
	 * {@link IMetricComputation}.
	 */
	public static IMetricComputation<?> createInstance(IMetricValue<? extends Serializable> metricValue) {
		return createInstance(metricValue.getSchemaEntry());
	}

	/**
	 * Factory method that creates a metric entry specific
	 * {@link IMetricComputation} given the schema.
	 */
	public static IMetricComputation<?> createInstance(MetricDirectorySchemaEntry schemaEntry) {
		EnumSet<EMetricProperty> metricProperties = schemaEntry.getProperties();
		// Quality-neutral metrics are never rated unless they are also size metrics, which then
		// fall through to the value-type switch.
		if (metricProperties.contains(EMetricProperty.QUALITY_NEUTRAL)
				&& !metricProperties.contains(EMetricProperty.SIZE_METRIC)) {
			return new UnassessedMetricComputation();
		}
		switch (schemaEntry.getValueType()) {
			case NUMERIC:
				return new NumericMetricComputation(schemaEntry);
			case ASSESSMENT:
				return new AssessmentMetricComputation(schemaEntry);
			// Value types other than numeric and assessment get no rating or trend.
			default:
				return new UnassessedMetricComputation();
		}
	}

	public MetricDirectorySchemaEntry getSchemaEntry() {
		return this.schemaEntry;
	}

	public boolean isEvaluationOptionSet(MetricThresholdBase threshold,
			EThresholdEvaluationOption evaluationOption) {
		// Only membership is checked, so the same option listed twice has no extra effect.
		return threshold.getEvaluationOptions().contains(evaluationOption);
	}

	@Override
	public final ETrend computeTrend(EvaluatedMetricThreshold threshold, Object current, @Nullable Object baseline) {
		// Without a baseline there is nothing to compare against, so the trend is NA instead of a
		// comparison on null.
		if (baseline == null) {
			return ETrend.NA;
		}
		// These casts are unchecked; a value of the wrong type fails with ClassCastException
		// inside the subclass method, not here.
		return execComputeTrend(threshold, (T) current, (T) baseline);
	}

	@Override
	public final String computeTrendDeltaText(Object current, @Nullable Object baseline) {
		if (baseline == null) {
			// An empty string stands for "no delta" when no baseline exists.
			return "";
		}
		return execComputeTrendDeltaText((T) current, (T) baseline);
	}

	protected abstract String execComputeTrendDeltaText(T current, T baseline);

	@Override
	public final ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object metricValueRaw) {
		// With neither threshold set the rating is UNKNOWN, not the green that getRatingColor
		// would otherwise return.
		if (!threshold.isAnyThresholdSet()) {
			return ETrafficLightColor.UNKNOWN;
		}
		// The raw value is wrapped with this computation's schema entry, so subclasses read it
		// through IMetricValue.
		IMetricValue<?> wrappedMetricValue = MetricValueBase.createWithRawValue(schemaEntry, metricValueRaw);
		return execComputeMetricRating(threshold, wrappedMetricValue);
	}
	
	protected abstract ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold,
			IMetricValue<?> metricValue);

	protected boolean isLowIsBad(EvaluatedMetricThreshold threshold) {
		return threshold.getAssessmentSpecification().isLowIsBad(getSchemaEntry());
	}

	/**
	 * Return {@link ETrafficLightColor} for a metric rating representing a single
	 * threshold: red if the value exceeds the red threshold, yellow if it exceeds
	 * the yellow threshold, green otherwise. Defaults to green if no thresholds
	 * are set.
	 * 
	 * <b>NOTE:</b> The parameters, for this method can differ, in specific
	 * implementations, in order to accommodate calls to this method where the
	 * default parameters aren't right. So when writing code that needs to call
	 * this, keep in mind that the order and types of the parameters could be
	 * misleading. Always check the implementation to know exactly what is being
	 * passed to this method if the implementation isn't directly in the caller
	 * class.
	 * 
	 * @param valueForComparisonWithYellowThreshold The value to compare with the
	 *                                              yellow threshold.
	 * @param valueForComparisonWithRedThreshold    The value to compare with the
	 *                                              red threshold.
	 * @return green, yellow, or red
	 */
	protected ETrafficLightColor getRatingColor(EvaluatedMetricThreshold threshold,
			double valueForComparisonWithYellowThreshold, double valueForComparisonWithRedThreshold) {
		Double thresholdYellow = threshold.getThresholdYellow();
		Double thresholdRed = threshold.getThresholdRed();
		EAssessmentSpecification assessmentSpecification = threshold.getAssessmentSpecification();
		BiFunction<Double, Double, Boolean> exceedsThresholdFunction = assessmentSpecification
				.createExceedsThresholdFunction(schemaEntry);
		// Red is checked before yellow, so a value beyond both thresholds is rated red; the
		// direction of "exceeds" comes from the assessment specification for this schema entry.
		if (thresholdRed != null && exceedsThresholdFunction.apply(thresholdRed, valueForComparisonWithRedThreshold)) {
			return ETrafficLightColor.RED;
		} 
		// A null threshold is skipped, so with only a red threshold set a value is either red or
		// green.
		if (thresholdYellow != null
				&& exceedsThresholdFunction.apply(thresholdYellow, valueForComparisonWithYellowThreshold)) {
			return ETrafficLightColor.YELLOW;
		} 
		return ETrafficLightColor.GREEN;
	}

}
