package com.melnevo.index.metrics.threshold;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/** Computes the linear step between two threshold configurations. */
/* package */ class LinearThresholdComputationLogic implements IThresholdComputationLogic {

	/** Creates an {@link EvaluatedMetricThreshold} with the constant values of the given threshold. */
	@Override
	public EvaluatedMetricThreshold createThresholdInFirstInterval(MetricThreshold threshold, Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
	public EvaluatedMetricThreshold createThresholdInOnlyInterval(MetricThreshold threshold, Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
	public EvaluatedMetricThreshold createThresholdThatExistsOnlyAtIntervalBegin(MetricThreshold threshold,
			Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
	public EvaluatedMetricThreshold createThresholdThatExistsOnlyAtIntervalEnd(MetricThreshold threshold,
			boolean isFirstInterval, Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
	public EvaluatedMetricThreshold createThresholdInInterval(MetricThreshold thresholdInCurrentConfiguration,
			MetricThreshold thresholdInNextConfiguration, boolean isLastInterval, Date intervalStartDate,
			Date intervalEndDate, Date evaluationDate) {
		// Preconditions: start <= evaluation, and evaluation <= end unless this is the last
		// interval.
		CCSMAssert.isFalse(intervalStartDate.after(intervalEndDate), "interval start after end date");
		CCSMAssert.isFalse(evaluationDate.before(intervalStartDate), "evaluation date before interval start");
		CCSMAssert.isTrue(isLastInterval || !evaluationDate.after(intervalEndDate),
				"evaluation date after interval end");
		CCSMAssert.isNotNull(thresholdInCurrentConfiguration);
		CCSMAssert.isNotNull(thresholdInNextConfiguration);

		// Day counts are truncated to whole days, so values step once per day instead of varying
		// smoothly.
		int intervalLengthInDays = (int) DateUtils.diff(intervalStartDate, intervalEndDate, TimeUnit.DAYS);
		int daysSinceIntervalStart = (int) DateUtils.diff(intervalStartDate, evaluationDate, TimeUnit.DAYS);
		Double computedThresholdYellow = computeLinearThresholdValue(
				thresholdInCurrentConfiguration.getThresholdYellow(),
				thresholdInNextConfiguration.getThresholdYellow(), daysSinceIntervalStart, intervalLengthInDays);
		Double computedThresholdRed = computeLinearThresholdValue(thresholdInCurrentConfiguration.getThresholdRed(),
				thresholdInNextConfiguration.getThresholdRed(), daysSinceIntervalStart, intervalLengthInDays);
		// Base metadata comes from the current configuration's threshold; only the yellow and red
		// values are interpolated.
		return new EvaluatedMetricThreshold(thresholdInCurrentConfiguration, evaluationDate, computedThresholdYellow,
				computedThresholdRed);
	}

	/** Creates a {@link EvaluatedMetricThreshold} with the constant values of the given threshold. */
	protected static EvaluatedMetricThreshold createConstantThreshold(MetricThreshold threshold,
			Date evaluationDate) {
		return new EvaluatedMetricThreshold(threshold, evaluationDate, threshold.getThresholdYellow(),
				threshold.getThresholdRed());
	}

	/**
	 * Computes the value of a threshold in a given interval assuming a linear movement. If the threshold at the
	 * interval begin is null, null is returned; if only the threshold at the interval end is null, the begin value is
	 * returned.
	 *
	 * @param rawThresholdAtIntervalBegin
	 *            The raw value for the threshold at the beginning of the interval.
	 * @param rawThresholdAtIntervalEnd
	 *            The raw value for the threshold at the end of the interval
	 * @param daysSinceIntervalStart
	 *            The length between the interval begin and the point in time for which the threshold value should be
	 *            computed.
	 * @param intervalLengthInDays
	 *            The length of interval in days.
	 */
	protected static Double computeLinearThresholdValue(Double rawThresholdAtIntervalBegin,
			Double rawThresholdAtIntervalEnd, int daysSinceIntervalStart, int intervalLengthInDays) {
		// No begin value means no threshold for that colour, whatever the end value is.
		if (rawThresholdAtIntervalBegin == null) {
			return null;
		}
		// With no end value, the begin value is held constant across the interval.
		if (rawThresholdAtIntervalEnd == null) {
			return rawThresholdAtIntervalBegin;
		}
		if (daysSinceIntervalStart < 0) {
			// If the assertion does not abort, the begin value is used as a fallback.
			CCSMAssert.fail("daysSinceIntervalStart (with value " + daysSinceIntervalStart + ") is negative!");
			return rawThresholdAtIntervalBegin;
		}
		if (intervalLengthInDays < 0) {
			CCSMAssert.fail("Negative interval length");
			return rawThresholdAtIntervalBegin;
		}
		// A zero-length interval would divide by zero, so the begin value is returned instead.
		if (intervalLengthInDays == 0) {
			return rawThresholdAtIntervalBegin;
		}
		// Clamps at the end value, which covers last intervals evaluated past their end.
		if (daysSinceIntervalStart >= intervalLengthInDays) {
			// We are already at the end of the interval
			return rawThresholdAtIntervalEnd;
		}
		// We compute a linear step between rawThresholdAtIntervalBegin and rawThresholdAtIntervalEnd to approach
		// the end value of the interval
		double slope = (rawThresholdAtIntervalEnd - rawThresholdAtIntervalBegin) / intervalLengthInDays;
		// Example: begin 10, end 20 over 10 days, at day 3 gives 10 + 3 * 1.0 = 13.
		return rawThresholdAtIntervalBegin + daysSinceIntervalStart * slope;
	}
}
