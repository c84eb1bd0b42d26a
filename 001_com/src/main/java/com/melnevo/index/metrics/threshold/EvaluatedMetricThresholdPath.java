package com.melnevo.index.metrics.threshold;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.configuration.instance.EAssessmentSpecification;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Data class for the evaluated thresholds at various points in time. */
@ExportToTypeScript
public class EvaluatedMetricThresholdPath implements Serializable {

	/**
	 * Fixed version for Java serialization; changing the field layout incompatibly calls for a new
	 * value so old streams are rejected.
	 */
	private static final long serialVersionUID = 1L;

	/** Number of days to subtract from the center date to cover the non-specified period around the specified date. */
	protected static final int DEFAULT_DAYS_FROM_BORDER_FOR_INTERVAL_WITHOUT_DATE = 90;

	/** Number of days to be between the data points. */
	protected static final int DEFAULT_DAYS_BETWEEN_DATA_POINTS = 7;

	/** The maximum number of data points in a threshold interval. */
	protected static final int MAX_DATA_POINTS_IN_INTERVAL = 26;

	@JsonProperty("thresholdConfigurationName")
	private final String thresholdConfigurationName;

	@JsonProperty("thresholdGroupName")
	private final String thresholdGroupName;

	@JsonProperty("thresholdDisplayName")
	private final String thresholdDisplayName;

	@JsonProperty("assessmentSpecification")
	private final EAssessmentSpecification assessmentSpecification;

	/** The computed thresholds for yellow for each time point. */
	@JsonProperty("yellowThresholdPoints")
	private List<MetricThresholdTimePoint> yellowThresholdPoints;

	/** The computed thresholds for red for each time point. */
	@JsonProperty("redThresholdPoints")
	private List<MetricThresholdTimePoint> redThresholdPoints;

	/* package */ EvaluatedMetricThresholdPath(String thresholdConfigurationName, String thresholdGroupName,
			String thresholdDisplayName, EvaluatedMetricThreshold... metricThresholds) {
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.thresholdGroupName = thresholdGroupName;
		this.thresholdDisplayName = thresholdDisplayName;

		// An empty array is rejected because the assessment specification is taken from the first
		// threshold.
		if (metricThresholds.length < 1) {
			throw new IllegalArgumentException("At least one evaluated threshold must be provided");
		}
		// All thresholds are assumed to share the first one's assessment specification; the others
		// are not checked.
		this.assessmentSpecification = metricThresholds[0].getAssessmentSpecification();

		initializeDataPoints(metricThresholds);
	}

	/** Intializes the data points from the given thresholds. */
	private void initializeDataPoints(EvaluatedMetricThreshold... metricThresholds) {
		CCSMAssert.isTrue(metricThresholds.length > 0, "No thresholds exist");

		this.yellowThresholdPoints = new ArrayList<>();
		this.redThresholdPoints = new ArrayList<>();

		// Note: The order of the thresholds must be preserved to ensure the correct point order.
		for (EvaluatedMetricThreshold currentThreshold : metricThresholds) {
			// A threshold missing a yellow or red value contributes no point to that colour, so
			// the two lists may differ in length and dates.
			if (currentThreshold.getThresholdYellow() != null) {
				yellowThresholdPoints.add(new MetricThresholdTimePoint(currentThreshold.getEvaluationDate(),
						currentThreshold.getThresholdYellow()));
			}
			if (currentThreshold.getThresholdRed() != null) {
				redThresholdPoints.add(new MetricThresholdTimePoint(currentThreshold.getEvaluationDate(),
						currentThreshold.getThresholdRed()));
			}
		}
	}

	/**
	 * Evaluates the threshold identified by configuration, group and display name and its sub path within the given
	 * time range.
	 */
	public static EvaluatedMetricThresholdPath createWithinRange(String thresholdConfigurationName,
			String thresholdGroupName, String thresholdDisplayName, Date evaluationDate, Date firstThresholdPointDate,
			Date lastThresholdPointDate, IStorageInfo storageInfo)
					throws MetricThresholdConfigurationException, StorageException {
		// Requires first <= evaluation <= last; equal dates are allowed.
		checkDateRange(evaluationDate, firstThresholdPointDate, lastThresholdPointDate);

		EvaluatedMetricThreshold[] evaluatedThresholdPathOfFullTimeRange = evaluateThresholds(
				thresholdConfigurationName, thresholdGroupName, thresholdDisplayName, evaluationDate, storageInfo);
		Optional<EvaluatedMetricThreshold> firstRelevantThreshold = ProjectThresholdConfigurationUtils
				.evaluateThreshold(thresholdConfigurationName, storageInfo, thresholdGroupName, thresholdDisplayName,
						firstThresholdPointDate);
		Optional<EvaluatedMetricThreshold> lastRelevantThreshold = ProjectThresholdConfigurationUtils.evaluateThreshold(
				thresholdConfigurationName, storageInfo, thresholdGroupName, thresholdDisplayName,
				lastThresholdPointDate);
		// The full path is evaluated relative to the evaluation date and then trimmed to the
		// requested range, with explicit points added at both range ends.
		List<EvaluatedMetricThreshold> evaluatedThresholds = filterEvaluatedThresholdsInDateRange(
				firstThresholdPointDate, lastThresholdPointDate, evaluatedThresholdPathOfFullTimeRange,
				firstRelevantThreshold, lastRelevantThreshold);

		return new EvaluatedMetricThresholdPath(thresholdConfigurationName, thresholdGroupName, thresholdDisplayName,
				evaluatedThresholds.toArray(new EvaluatedMetricThreshold[evaluatedThresholds.size()]));
	}

	/**
	 * Leaves the first and last threshold and removes other thresholds if they are outside of the date range.
	 */
	protected static List<EvaluatedMetricThreshold> filterEvaluatedThresholdsInDateRange(
			Date firstThresholdPointDate, Date lastThresholdPointDate,
			EvaluatedMetricThreshold[] evaluatedThresholdPathOfFullTimeRange,
			Optional<EvaluatedMetricThreshold> firstRelevantThreshold,
			Optional<EvaluatedMetricThreshold> lastRelevantThreshold) {
		// Result order is first boundary threshold, then in-range path points in their original
		// order, then last boundary threshold; the constructor relies on this order for point
		// sequence.
		List<EvaluatedMetricThreshold> evaluatedThresholds = new ArrayList<>();
		if (firstRelevantThreshold.isPresent()) {
			evaluatedThresholds.add(firstRelevantThreshold.get());
		}
		for (EvaluatedMetricThreshold threshold : evaluatedThresholdPathOfFullTimeRange) {
			if (isThresholdInDateRange(threshold, firstThresholdPointDate, lastThresholdPointDate)) {
				evaluatedThresholds.add(threshold);
			}
		}
		if (lastRelevantThreshold.isPresent()) {
			evaluatedThresholds.add(lastRelevantThreshold.get());
		}
		return evaluatedThresholds;
	}

	private static boolean isThresholdInDateRange(EvaluatedMetricThreshold threshold, Date firstThresholdPointDate,
			Date lastThresholdPointDate) {
		// Both bounds are exclusive, so thresholds dated exactly on the first or last date are
		// dropped here; the separately evaluated boundary thresholds cover those dates instead.
		return firstThresholdPointDate.before(threshold.getEvaluationDate())
				&& lastThresholdPointDate.after(threshold.getEvaluationDate());
	}

	private static void checkDateRange(Date evaluationDate, Date firstThresholdPointDate, Date lastThresholdPointDate) {
		CCSMAssert.isFalse(lastThresholdPointDate.before(firstThresholdPointDate),
				"last threshold date before first threshold date");
		CCSMAssert.isFalse(evaluationDate.before(firstThresholdPointDate),
				"evaluation date before first threshold date");
		CCSMAssert.isFalse(evaluationDate.after(lastThresholdPointDate), "evaluation date after last threshold date");
	}

	private static EvaluatedMetricThreshold[] evaluateThresholds(String thresholdConfigurationName,
			String thresholdGroupName, String thresholdDisplayName, Date evaluationDate, IStorageInfo storageInfo)
					throws MetricThresholdConfigurationException, StorageException {
		DatedMetricThresholdConfigurations datedConfigurations = ProjectThresholdConfigurationUtils
				.getDatedThresholdConfigurations(storageInfo, thresholdConfigurationName, evaluationDate);
		List<MetricThresholdConfigurationInterval> configurationIntervals = datedConfigurations.getAllIntervals();

		return evaluateThresholds(thresholdDisplayName, thresholdGroupName, evaluationDate, configurationIntervals);
	}

	/**
	 * Evaluates thresholds of a specific metric for all the intervals of its configuration. Evaluation of the new
	 * thresholds is done so that a data point is evaluated at every interval begin and end as well as at every
	 * {@link #DEFAULT_DAYS_BETWEEN_DATA_POINTS th day} between begin and end.
	 */
	private static EvaluatedMetricThreshold[] evaluateThresholds(String thresholdDisplayName, String groupName,
			Date evaluationDate, List<MetricThresholdConfigurationInterval> configurationIntervals)
					throws MetricThresholdConfigurationException {
		return evaluateThresholds(thresholdDisplayName, groupName, evaluationDate, configurationIntervals,
				IThresholdComputationLogic.createDefault());
	}

	/** @see #evaluateThresholds(String, String, Date, List) */
	protected static EvaluatedMetricThreshold[] evaluateThresholds(String thresholdDisplayName, String groupName,
			Date evaluationDate, List<MetricThresholdConfigurationInterval> configurationIntervals,
			IThresholdComputationLogic computationLogic) throws MetricThresholdConfigurationException {
		List<EvaluatedMetricThreshold> evaluatedThresholds = new ArrayList<>();

		for (MetricThresholdConfigurationInterval currentInterval : configurationIntervals) {
			evaluateThresholdsInInterval(thresholdDisplayName, groupName, evaluationDate, evaluatedThresholds,
					currentInterval, computationLogic);
		}

		return evaluatedThresholds.toArray(new EvaluatedMetricThreshold[evaluatedThresholds.size()]);
	}

	/** Evaluates the thresholds within the given interval. */
	protected static void evaluateThresholdsInInterval(String thresholdDisplayName, String groupName,
			Date evaluationDate, List<EvaluatedMetricThreshold> evaluatedThresholds,
			MetricThresholdConfigurationInterval interval, IThresholdComputationLogic computationLogic)
					throws MetricThresholdConfigurationException {
		Date intervalStartDate = getIntervalStartDate(interval, evaluationDate);
		Date intervalEndDate = getIntervalEndDate(interval, evaluationDate);
		// Start and end dates come from independent rules, so this guards that they still form a
		// valid span.
		CCSMAssert.isFalse(intervalStartDate.after(intervalEndDate), "Interval start date after end date");

		// The last interval passes a flag into the point generator, which may change how the end
		// date is handled there.
		List<Date> datePointsInTimespan = DateUtils.getDatePointsInTimespan(intervalStartDate, intervalEndDate,
				getDaysBetweenDataPoints(intervalStartDate, intervalEndDate), interval.isLastInterval());

		for (Date date : datePointsInTimespan) {
			Optional<EvaluatedMetricThreshold> evaluatedThresholdAtDate = interval.evaluateThreshold(
					thresholdDisplayName, groupName, date, computationLogic);
			// Dates where the interval yields no threshold are skipped, not recorded as gaps.
			if (evaluatedThresholdAtDate.isPresent()) {
				evaluatedThresholds.add(evaluatedThresholdAtDate.get());
			}
		}
	}

	/** Computes the number of days between succeeding data points in two dates. */
	protected static int getDaysBetweenDataPoints(Date intervalStartDate, Date intervalEndDate) {
		// Whole days between start and end; the cast to int is fine for any realistic date range.
		int intervalLength = (int) DateUtils.diff(intervalStartDate, intervalEndDate, TimeUnit.DAYS);
		if (intervalLength <= 1) {
			// Intervals of at most one day get a data point every day
			return 1;
		}
		// Number of data point that would have distance default days
		int numberOfDatapointsWithDefaultDistance = intervalLength / DEFAULT_DAYS_BETWEEN_DATA_POINTS;
		// Round up so leftover days count as one more point, e.g. 100 days gives 14 plus one, 15
		// points.
		if (intervalLength % DEFAULT_DAYS_BETWEEN_DATA_POINTS > 0) {
			// Add one data point for the left over days (does not matter if this is precise).
			numberOfDatapointsWithDefaultDistance++;
		}
		// With 7-day spacing, intervals up to 175 days stay under the 26-point cap; 182 days
		// yields exactly 26 and switches to computed spacing.
		if (numberOfDatapointsWithDefaultDistance < MAX_DATA_POINTS_IN_INTERVAL) {
			return DEFAULT_DAYS_BETWEEN_DATA_POINTS;
		}
		// Distance in days that keeps the number of data points at the maximum
		int computedDistance = intervalLength / MAX_DATA_POINTS_IN_INTERVAL;
		if (intervalLength % MAX_DATA_POINTS_IN_INTERVAL > 0) {
			// Add one day for the left over days count (does not matter if this is precise).
			computedDistance++;
		}
		return computedDistance;
	}

	/** Retrieves the start date from the interval. */
	protected static Date getIntervalStartDate(MetricThresholdConfigurationInterval interval, Date evaluationDate) {
		// Undated single configuration: a window of 90 days on each side of the evaluation date,
		// 180 days in all.
		if (interval.isSingleIntervalWithoutDate()) {
			return DateUtils.subtractDaysFromDate(evaluationDate, DEFAULT_DAYS_FROM_BORDER_FOR_INTERVAL_WITHOUT_DATE);
		} else if (interval.isFirstInterval()) {
			// The first interval has no start of its own, so it begins 90 days before the
			// evaluation date or before the interval end, whichever is earlier.
			Date intervalEndDate = getIntervalEndDate(interval, evaluationDate);
			if (evaluationDate.before(intervalEndDate)) {
				return DateUtils.subtractDaysFromDate(evaluationDate,
						DEFAULT_DAYS_FROM_BORDER_FOR_INTERVAL_WITHOUT_DATE);
			}
			return DateUtils.subtractDaysFromDate(intervalEndDate,
					DEFAULT_DAYS_FROM_BORDER_FOR_INTERVAL_WITHOUT_DATE);
		}

		// Intervals other than the first or undated single one must carry a start date on their
		// current entry.
		CCSMAssert.isTrue(interval.getCurrentConfigurationEntry().getStartDate().isPresent(),
				"Start date of current entry not present");
		return interval.getCurrentConfigurationEntry().getStartDate().get();
	}

	/**
	 * Retrieves the end date from the interval. If this interval is the last one and the
	 * <code>evaluationDate</code> lies after its end, the end date is placed after the <code>evaluationDate</code>.
	 */
	protected static Date getIntervalEndDate(MetricThresholdConfigurationInterval interval, Date evaluationDate) {
		if (interval.isSingleIntervalWithoutDate()) {
			return DateUtils.addDaysToDate(evaluationDate, DEFAULT_DAYS_FROM_BORDER_FOR_INTERVAL_WITHOUT_DATE);
		}
		// Every interval except the undated single one ends where the next entry starts, so that
		// date must be present.
		CCSMAssert.isTrue(interval.getNextConfigurationEntry().getStartDate().isPresent(),
				"Start date of next entry not present and this is not a single interval");
		Date intervalEndDate = interval.getNextConfigurationEntry().getStartDate().get();
		// For the last interval, an evaluation date past its end extends the window to 90 days
		// beyond the evaluation date so the current period is still covered.
		if (interval.isLastInterval() && evaluationDate.after(intervalEndDate)) {
			return DateUtils.addDaysToDate(evaluationDate, DEFAULT_DAYS_FROM_BORDER_FOR_INTERVAL_WITHOUT_DATE);
		} else {
			return intervalEndDate;
		}
	}

	public List<MetricThresholdTimePoint> getYellowThresholdPoints() {
		return yellowThresholdPoints;
	}

	public List<MetricThresholdTimePoint> getRedThresholdPoints() {
		return redThresholdPoints;
	}

	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	public String getThresholdConfigurationName() {
		return thresholdConfigurationName;
	}

	public String getThresholdGroupName() {
		return thresholdGroupName;
	}

	public String getThresholdDisplayName() {
		return thresholdDisplayName;
	}
}
