package com.melnevo.index.metrics.threshold;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Stores the data necessary to compute thresholds within an interval of two configurations.
 * <p>
 * The thresholds of both configurations are loaded lazily on first use; the loading is synchronized.
 */
public class MetricThresholdConfigurationInterval {

    private final DatedMetricThresholdConfiguration currentConfigurationEntry;
    private final DatedMetricThresholdConfiguration nextConfigurationEntry;
    private final boolean isFirstInterval;
    private final boolean isLastInterval;

    private transient Map<MetricThresholdIdentifier, MetricThreshold> cachedThresholdMapOfCurrentConfiguration;
    private transient Map<MetricThresholdIdentifier, MetricThreshold> cachedThresholdMapOfNextConfiguration;

    /** Creates a new interval from the given two {@link DatedMetricThresholdConfiguration}s. */
    public MetricThresholdConfigurationInterval(DatedMetricThresholdConfiguration currentConfigurationEntry,
            DatedMetricThresholdConfiguration nextConfigurationEntry, boolean isFirstInterval, boolean isLastInterval) {
        // Both entries must be non-null; a single configuration is passed as both current and
        // next, so lookups never need a null check.
        CCSMAssert.isNotNull(currentConfigurationEntry);
        CCSMAssert.isNotNull(nextConfigurationEntry);
        this.currentConfigurationEntry = currentConfigurationEntry;
        this.nextConfigurationEntry = nextConfigurationEntry;
        this.isFirstInterval = isFirstInterval;
        this.isLastInterval = isLastInterval;
    }

    /**
     * Creates an interval for a single configuration, which is both first and last, with an unbounded time interval.
     */
    public static MetricThresholdConfigurationInterval createFromSingleConfiguration(
            DatedMetricThresholdConfiguration datedConfiguration) {
        // Passing the same entry twice means both caches hold the same thresholds, so evaluation
        // always takes the "both present" path.
        return new MetricThresholdConfigurationInterval(datedConfiguration, datedConfiguration, true, true);
    }

    /** Creates an interval for a single configuration with the given date. */
    public static MetricThresholdConfigurationInterval createFromSingleConfiguration(
            MetricThresholdConfiguration thresholdConfiguration, Date date) {
        return createFromSingleConfiguration(new DatedMetricThresholdConfiguration(thresholdConfiguration, date));
    }

    /** Returns the configuration valid at a given time point */
    public MetricThresholdConfiguration getConfigurationAtDate(Date evaluationDate) {
        MetricThresholdConfiguration currentConfiguration = getCurrentConfigurationEntry().getThresholdConfiguration();
        // Without dates there is no boundary to compare against, so the current configuration
        // applies for every evaluation date.
        if (isSingleIntervalWithoutDate()) {
            return currentConfiguration;
        }

        // Only the last interval is open to the right, so only it can see dates past the next
        // configuration's start; inner intervals assume the caller picked the interval containing
        // the date.
        if (isLastInterval()) {
            // compare to start date next configuration
            CCSMAssert.isTrue(nextConfigurationEntry.getStartDate().isPresent(),
                    "start date of non-first configuration is not set");
            // The comparison is strict: a date equal to the next start still resolves to the
            // current configuration.
            boolean evaluationDateIsAfterNextConfigurationStart = evaluationDate
                    .after(nextConfigurationEntry.getStartDate().get());
            if (evaluationDateIsAfterNextConfigurationStart) {
                return getNextConfigurationEntry().getThresholdConfiguration();
            }
        }

        return currentConfiguration;
    }

    /** Returns the first {@link DatedMetricThresholdConfiguration} entry of this interval. */
    public DatedMetricThresholdConfiguration getCurrentConfigurationEntry() {
        return currentConfigurationEntry;
    }

    /** Returns the second {@link DatedMetricThresholdConfiguration} entry of this interval. */
    public DatedMetricThresholdConfiguration getNextConfigurationEntry() {
        return nextConfigurationEntry;
    }

    /**
     * Returns whether this interval is the first one. The first interval may behave a bit different from other
     * intervals, as it is not bounded on the left.
     */
    public boolean isFirstInterval() {
        return isFirstInterval;
    }

    /**
     * Returns whether this interval is the last one. The last interval may behave a bit different from other intervals,
     * as it is not bounded on the right.
     */
    public boolean isLastInterval() {
        return isLastInterval;
    }

    /**
     * Returns if this interval represents an unbounded interval without start date which is used when no configuration
     * dates are used.
     */
    public boolean isSingleIntervalWithoutDate() {
        // A single dated configuration is also first and last, but because its start date is
        // present it is still range-checked and date-compared.
        return isFirstInterval() && isLastInterval() && !getNextConfigurationEntry().getStartDate().isPresent();
    }

    /**
     * This fills the cache with thresholds from both configurations if the two configurations haven't been loaded yet.
     * It makes sure that the cache is initialized exactly once. The live time of the cache is until the object gets
     * deleted.
     *
     * @throws MetricThresholdConfigurationException
     *             if a threshold group could not be resolved
     */
    private synchronized void ensureCacheInitialized() throws MetricThresholdConfigurationException {
        // The current map is written first, so a non-null current map with a null next map can
        // only mean the second load threw; the assertion flags that state.
        if (cachedThresholdMapOfCurrentConfiguration != null) {
            CCSMAssert.isNotNull(cachedThresholdMapOfNextConfiguration);
            return;
        }

        // If either load throws, the cache stays unset or half set and the next call retries the
        // load.
        cachedThresholdMapOfCurrentConfiguration = createCacheForConfiguration(currentConfigurationEntry);
        cachedThresholdMapOfNextConfiguration = createCacheForConfiguration(nextConfigurationEntry);
    }

    /** Creates a map from {@link MetricThresholdIdentifier}s to {@link MetricThreshold}s for a configuration */
    private static Map<MetricThresholdIdentifier, MetricThreshold> createCacheForConfiguration(
            DatedMetricThresholdConfiguration configurationEntry) throws MetricThresholdConfigurationException {
        List<MetricThresholdGroup> thresholdGroups = configurationEntry.getThresholdConfiguration()
                .computeTransitiveMetricThresholdGroups();
        Map<MetricThresholdIdentifier, MetricThreshold> result = new HashMap<>();

        for (MetricThresholdGroup group : thresholdGroups) {
            for (MetricThreshold threshold : group.getMetricThresholdList()) {
                // Identifiers that collide across groups overwrite earlier ones, so the last group
                // in the transitive order wins.
                result.put(new MetricThresholdIdentifier(group, threshold), threshold);
            }
        }

        return result;
    }

    /**
     * Evaluates the threshold identified by (thresholdDisplayName, groupName) for the given evaluation date using a
     * default threshold merging logic.
     */
    public Optional<EvaluatedMetricThreshold> evaluateThresholdWithDefaultLogic(String thresholdDisplayName,
            String groupName, Date evaluationDate) throws MetricThresholdConfigurationException {
        return evaluateThreshold(thresholdDisplayName, groupName, evaluationDate,
                IThresholdComputationLogic.createDefault());
    }

    /**
     * Evaluates the threshold identified by (thresholdDisplayName, groupName) for the given evaluation date.
     *
     * @return Optional without value if the threshold is present in neither configuration of this interval
     */
    public Optional<EvaluatedMetricThreshold> evaluateThreshold(String thresholdDisplayName, String groupName,
            Date evaluationDate, IThresholdComputationLogic thresholdComputationLogic)
            throws MetricThresholdConfigurationException {
        return Optional.ofNullable(
                evaluateThresholdInternal(thresholdDisplayName, groupName, evaluationDate, thresholdComputationLogic));
    }

    /**
     * @throws AssertionError
     *             if the evaluationDate is out of range
     */
    private EvaluatedMetricThreshold evaluateThresholdInternal(String thresholdDisplayName, String groupName,
            Date evaluationDate, IThresholdComputationLogic thresholdComputationLogic)
            throws MetricThresholdConfigurationException {
        // The range check runs before loading so an out-of-range date fails without paying for the
        // threshold computation.
        assertDateInRange(evaluationDate);
        ensureCacheInitialized();

        // Lookups must build the identifier from the same group name and display name that the
        // group/threshold constructor yields, otherwise the cached entries are never found.
        MetricThresholdIdentifier thresholdIdentifier = new MetricThresholdIdentifier(groupName, thresholdDisplayName);
        MetricThreshold thresholdInCurrentConfiguration = cachedThresholdMapOfCurrentConfiguration
                .get(thresholdIdentifier);
        MetricThreshold thresholdInNextConfiguration = cachedThresholdMapOfNextConfiguration.get(thresholdIdentifier);
        return evaluateThresholdInternal(evaluationDate, thresholdComputationLogic, thresholdInCurrentConfiguration,
                thresholdInNextConfiguration);
    }

    /**
     * Creates the concrete threshold for the given evaluation date and the given two optional thresholds which may be
     * present on the start or end date of the interval or both.
     */
    private EvaluatedMetricThreshold evaluateThresholdInternal(Date evaluationDate,
            IThresholdComputationLogic thresholdComputationLogic, MetricThreshold thresholdInCurrentConfiguration,
            MetricThreshold thresholdInNextConfiguration) throws AssertionError {
        // Null here becomes an empty Optional in the public method.
        if (thresholdInCurrentConfiguration == null && thresholdInNextConfiguration == null) {
            return null;
        }

        if (thresholdInCurrentConfiguration == null) {
            // The first-interval flag is passed so the logic can decide how a threshold that
            // appears only at the end behaves over a left-open interval.
            return thresholdComputationLogic.createThresholdThatExistsOnlyAtIntervalEnd(thresholdInNextConfiguration,
                    isFirstInterval, evaluationDate);
        } else if (thresholdInNextConfiguration == null) {
            return thresholdComputationLogic.createThresholdThatExistsOnlyAtIntervalBegin(
                    thresholdInCurrentConfiguration, evaluationDate);
        } else {
            return evaluateThresholdInternalWithBothThresholdsPresent(evaluationDate, thresholdComputationLogic,
                    thresholdInCurrentConfiguration, thresholdInNextConfiguration);
        }
    }

    /**
     * Creates the concrete threshold for the given evaluation date, assuming two thresholds are present for this
     * interval at the start and end date.
     */
    private EvaluatedMetricThreshold evaluateThresholdInternalWithBothThresholdsPresent(Date evaluationDate,
            IThresholdComputationLogic thresholdComputationLogic, MetricThreshold thresholdInCurrentConfiguration,
            MetricThreshold thresholdInNextConfiguration) throws AssertionError {
        EvaluatedMetricThreshold thresholdAtEvaluationDate;
        // First and last together means one configuration covers all time, so no interpolation
        // bounds exist.
        if (isFirstInterval && isLastInterval) {
            thresholdAtEvaluationDate = thresholdComputationLogic
                    .createThresholdInOnlyInterval(thresholdInCurrentConfiguration, evaluationDate);
        } else if (isFirstInterval) {
            // The first interval has no start date, so only the current threshold is handed over
            // and the next one is ignored.
            thresholdAtEvaluationDate = thresholdComputationLogic
                    .createThresholdInFirstInterval(thresholdInCurrentConfiguration, evaluationDate);
        } else {
            // Every non-first interval must have both boundaries dated; the last interval passes
            // its flag so the logic can treat dates past the end.
            CCSMAssert.isTrue(currentConfigurationEntry.getStartDate().isPresent(),
                    "Start date of current configuration is missing");
            CCSMAssert.isTrue(nextConfigurationEntry.getStartDate().isPresent(),
                    "Start date of next configuration is missing");
            Date intervalStartDate = currentConfigurationEntry.getStartDate().get();
            Date intervalEndDate = nextConfigurationEntry.getStartDate().get();
            thresholdAtEvaluationDate = thresholdComputationLogic.createThresholdInInterval(
                    thresholdInCurrentConfiguration, thresholdInNextConfiguration, isLastInterval, intervalStartDate,
                    intervalEndDate, evaluationDate);
        }
        return thresholdAtEvaluationDate;
    }

    /** Returns if this interval and its thresholds would be valid on a given time point. */
    public boolean isValidAfter(Date date) {
        // The first interval is open to the left and counts as valid for any date.
        if (this.isFirstInterval) {
            return true;
        }

        return currentConfigurationEntry.isValidAfter(date);
    }

    /** Throws an assertion error if the date is out of range */
    private void assertDateInRange(final Date date) throws AssertionError {
        if (isSingleIntervalWithoutDate()) {
            return;
        }

        // For a first interval with dates, no right-bound check happens either.
        if (isFirstInterval()) {
            // this is the first interval which is open to the left, so this date can not be out of range on the left
            return;
        }

        // A non-first current entry is assumed to be dated; calling get on an empty start date
        // throws instead of reaching this assertion.
        CCSMAssert.isFalse(date.before(currentConfigurationEntry.getStartDate().get()),
                date + " is before the start date of the current configuration");

        CCSMAssert.isTrue(nextConfigurationEntry.getStartDate().isPresent(),
                "Start date of the next configuration is not set and this is not the first interval");

        // Equality with the next start date is still in range, matching the strict comparison in
        // the date lookup.
        if (!isLastInterval()) {
            // if it is not the last interval, then it must also not be out of range to the right
            CCSMAssert.isFalse(date.after(nextConfigurationEntry.getStartDate().get()),
                    date + " is after the start date of the next configuration and this is not the first or last "
                            + "interval");
        }
    }

    @Override
    public String toString() {
        return "MetricThresholdConfigurationInterval [currentConfigurationEntry="
                + currentConfigurationEntry.getThresholdConfiguration().getName() + ", nextConfigurationEntry="
                + nextConfigurationEntry.getThresholdConfiguration().getName() + "]";
    }
}
