/*
 * Builds and holds an ordered list of dated threshold configurations, loading each named
 * configuration from storage and resolving its time specification into a start date through the
 * baseline and revision indexes. Entries keep the order in which they are added.
 * validateDatedConfigurations requires every entry after the first to have a start date strictly
 * later than its predecessor's. getAllIntervals turns neighbouring entries into intervals.
 * getConfigurationInterval walks those intervals in order, so it depends on a non-empty list that
 * was added in ascending order.
 */
package com.melnevo.index.metrics.threshold;

import com.melnevo.index.thresholds.MetricThresholdConfigurationWithTimeSpecification;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Contains dated {@link MetricThresholdConfiguration}s. Multiple entries specify different time ranges, that define
 * which configuration is valid.
 */
public class DatedMetricThresholdConfigurations implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * List of all the {@link DatedMetricThresholdConfiguration}s in this list.
     */
    private final List<DatedMetricThresholdConfiguration> entries = new ArrayList<>();

    /**
     * Converts a list of {@link MetricThresholdConfigurationWithTimeSpecification} to {@link DatedMetricThresholdConfigurations}.
     */
    public static DatedMetricThresholdConfigurations createFromConfigurationsWithTimeSpecification(
            List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification, String projectName,
            SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
            throws StorageException {

        DatedMetricThresholdConfigurations list = new DatedMetricThresholdConfigurations();

        // Both indexes are opened once, before the loop, and are shared by the date evaluation of
        // every entry.
        BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
        RepositoryRevisionIndex revisionIndex = projectStorageSystem
                .openProjectIndex(RepositoryRevisionIndex.class, null);

        for (MetricThresholdConfigurationWithTimeSpecification configurationWithTimeSpecification : thresholdConfigurationsWithTimeSpecification) {
            MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils
                    .loadThresholdConfiguration(configurationWithTimeSpecification.getThresholdConfigurationName(),
                            true, projectName, projectStorageSystem, globalStorageSystem);

            // One unknown configuration name aborts the whole conversion with a StorageException,
            // so the caller never receives a partially filled list.
            if (thresholdConfiguration == null) {
                throw new StorageException("Threshold configuration with name " + configurationWithTimeSpecification
                        .getThresholdConfigurationName() + " does not exist.");
            }

            // evaluateDate must run before getEvaluatedDate is read. A null evaluated date
            // produces an entry without a start date, because the entry wraps the date with
            // Optional.ofNullable.
            configurationWithTimeSpecification.evaluateDate(baselineIndex, revisionIndex);

            DatedMetricThresholdConfiguration listEntry = new DatedMetricThresholdConfiguration(thresholdConfiguration,
                    configurationWithTimeSpecification.getEvaluatedDate());

            // No sorting happens here, so validation later judges the entries in the caller's
            // input order.
            list.addEntry(listEntry);
        }

        return list;
    }

    /**
     * Checks whether a list of  {@link MetricThresholdConfigurationWithTimeSpecification} is valid. Returns a message describing the problem if an error occurred, returns <code>null</code> if no problems exits.
     */
    public static String areConfigurationsWithTimeSpecificationValid(
            List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification,
            IStorageInfo storageInfo) {
        try {
            // The project id is passed where the project name is expected.
            DatedMetricThresholdConfigurations
                    datedConfigurations = DatedMetricThresholdConfigurations
                    .createFromConfigurationsWithTimeSpecification(thresholdConfigurationsWithTimeSpecification,
                            storageInfo.getProjectId(), storageInfo.getProjectStorageSystem(),
                            storageInfo.getGlobalStorageSystem());
            datedConfigurations.validateDatedConfigurations();
        } catch (StorageException | MetricThresholdConfigurationException e) {
            // Loading failures and validation failures are both reported only through their
            // message. A null return therefore means every configuration loaded and the order
            // passed validation.
            return e.getMessage();
        }
        return null;
    }

    /** Returns all the entries in this list. */
    public List<DatedMetricThresholdConfiguration> getEntries() {
        // The live list is returned, so callers that modify it change this object's entries.
        return entries;
    }

    /**
     * Creates and adds list entry to list.
     */
    public DatedMetricThresholdConfiguration addEntry(MetricThresholdConfiguration configuration, Date date) {
        DatedMetricThresholdConfiguration entry = new DatedMetricThresholdConfiguration(configuration, date);
        addEntry(entry);
        return entry;
    }

    /**
     * Adds a new entry.
     */
    public void addEntry(DatedMetricThresholdConfiguration entry) {
        entries.add(entry);
    }

    /**
     * Validates that all the provided {@link DatedMetricThresholdConfiguration} are not ambiguous.
     */
    public void validateDatedConfigurations() throws MetricThresholdConfigurationException {
        // An empty list counts as valid.
        if (entries.isEmpty()) {
            return;
        }

        // The first entry is never checked for a start date, so it may stay open-ended.
        DatedMetricThresholdConfiguration previousEntry = entries.get(0);

        for (int i = 1; i < entries.size(); i++) {
            DatedMetricThresholdConfiguration currentEntry = entries.get(i);

            if (!currentEntry.getStartDate().isPresent()) {
                throw new MetricThresholdConfigurationException("Entry must have a start date: " + currentEntry);
            }

            // The comparison is strict. For example, start days 5, 3 fail at the second pair
            // because day 3 is not after day 5. Equal start days also fail.
            if (!currentEntry.doesValidityStartAfter(previousEntry)) {
                throw new MetricThresholdConfigurationException(
                        "Entry start date of " + currentEntry + " must be after " + previousEntry);
            }

            previousEntry = currentEntry;
        }
    }

    /**
     * Returns the last interval that is valid at the given date.
     */
    public MetricThresholdConfigurationInterval getConfigurationInterval(Date date) {
        List<MetricThresholdConfigurationInterval> allIntervals = getAllIntervals();

        // Asking for an interval on an empty list is an assertion failure rather than an empty
        // result.
        CCSMAssert.isFalse(allIntervals.isEmpty(), "No intervals exist");

        MetricThresholdConfigurationInterval matchingInterval = null;

        // Intervals are scanned in order, and the loop stops at the first one for which
        // isValidAfter is false. If the results run true, true, false, the second interval is
        // returned, even when later intervals would match again.
        for (MetricThresholdConfigurationInterval currentInterval : allIntervals) {
            if (!currentInterval.isValidAfter(date)) {
                break;
            }
            matchingInterval = currentInterval;
        }

        // This assertion fails when not even the first interval is valid after the given date.
        CCSMAssert.isNotNull(matchingInterval, "the first interval must always match");
        return matchingInterval;
    }

    /**
     * Returns a lists of the intervals for which configuration are given.
     */
    public List<MetricThresholdConfigurationInterval> getAllIntervals() {
        if (entries.isEmpty()) {
            return Collections.emptyList();
        }

        if (entries.size() == 1) {
            // A single entry yields one interval built from that entry alone.
            return Arrays.asList(MetricThresholdConfigurationInterval.createFromSingleConfiguration(entries.get(0)));
        }

        List<MetricThresholdConfigurationInterval> result = new ArrayList<>();

        // NOTE: A list with a length of l has l -1 intervals
        for (int i = 1; i < entries.size(); i++) {
            // Each interval pairs neighbouring entries. For example, entries A, B, C give the
            // intervals (A, B) and (B, C).
            DatedMetricThresholdConfiguration previousEntry = entries.get(i - 1);
            DatedMetricThresholdConfiguration currentEntry = entries.get(i);
            boolean isFirstInterval = i == 1;
            // With exactly two entries, the single interval is flagged as both first and last.
            boolean isLastInterval = i == entries.size() - 1;
            result.add(new MetricThresholdConfigurationInterval(previousEntry, currentEntry, isFirstInterval,
                    isLastInterval));
        }

        return result;
    }

}
