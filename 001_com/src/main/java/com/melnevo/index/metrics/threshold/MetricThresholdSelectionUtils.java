package com.melnevo.index.metrics.threshold;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for selecting the best-matching {@link MetricThreshold} from a configuration for a given metric
 */
public class MetricThresholdSelectionUtils {

    /**
     * Scans the given {@link MetricThresholdConfiguration} and returns the best match for the given metric name and
     * path or returns Optional without value if no threshold was found that matches the metric.
     *
     * @throws MetricThresholdConfigurationException
     *             if the threshold groups of the configuration could not be computed
     */
    public static Optional<MetricThresholdIdentifier> findBestMatchingThresholdInConfiguration(
            MetricThresholdConfiguration thresholdConfiguration, String metricName, String metricPath)
            throws MetricThresholdConfigurationException {

        // The search keeps the candidate with the fewest unmatched path levels, and among equally
        // good ones the first encountered, because ties are not "better".
        CCSMAssert.isNotNull(thresholdConfiguration);

        MetricThresholdIdentifier bestCandidate = null;
        PathMatchResult candidateMatchResult = PathMatchResult.NO_MATCH;

        for (MetricThresholdGroup thresholdGroup : thresholdConfiguration.computeTransitiveMetricThresholdGroups()) {

            for (MetricThreshold threshold : thresholdGroup.getMetricThresholdList()) {

                if (!doesMetricNameMatch(threshold, metricName)) {
                    continue;
                }

                PathMatchResult pathMatchResult = computePathMatchResult(threshold, metricPath);
                // A threshold whose path is not a prefix of the metric path yields NO_MATCH, which
                // is never better than the initial NO_MATCH, so it is skipped.
                if (!pathMatchResult.isBetterThan(candidateMatchResult)) {
                    continue;
                }

                bestCandidate = new MetricThresholdIdentifier(thresholdGroup, threshold);
                candidateMatchResult = pathMatchResult;

                // A perfect match cannot be beaten, so the scan stops early.
                if (pathMatchResult == PathMatchResult.PERFECT_MATCH) {
                    return Optional.of(bestCandidate);
                }
            }
        }

        if (candidateMatchResult == PathMatchResult.NO_MATCH) {
            return Optional.empty();
        }
        return Optional.of(bestCandidate);
    }

    /** Returns whether the metric names of the metric and the threshold match */
    private static boolean doesMetricNameMatch(MetricThreshold threshold, String metricName) {
        return threshold.getMetricName().equals(metricName);
    }

    /** Returns how well the path of a {@link MetricThreshold} and a metric path match */
    protected static PathMatchResult computePathMatchResult(MetricThreshold threshold, String metricPath) {
        // A threshold without a sub path normalizes to the empty prefix and so partially matches
        // every metric path.
        String thresholdPath = StringUtils.emptyIfNull(threshold.getSubPath());
        return computePathMatchResult(metricPath, thresholdPath);
    }

    /** Returns how well the two paths match */
    protected static PathMatchResult computePathMatchResult(String metricPath, String thresholdPath) {
        String normalizedMetricPath = normalizePath(metricPath);
        String normalizedThresholdPath = normalizePath(thresholdPath);

        if (normalizedMetricPath.equals(normalizedThresholdPath)) {
            return PathMatchResult.PERFECT_MATCH;
        }

        // The prefix test is on segments: "src/ab" does not count as a partial match of "src/a".
        if (normalizedThresholdPath.isEmpty()
                || normalizedMetricPath.startsWith(normalizedThresholdPath + UniformPathUtils.SEPARATOR)) {
            // Example: metric "src/a/b/C.java" against threshold "src" leaves "/a/b/C.java"; after
            // stripping the separator, three levels remain unmatched.
            String unmatchedPathSuffix = normalizedMetricPath.substring(normalizedThresholdPath.length());
            unmatchedPathSuffix = StringUtils.stripPrefix(unmatchedPathSuffix, UniformPathUtils.SEPARATOR);
            return PathMatchResult.partialMatch(unmatchedPathSuffix.split(UniformPathUtils.SEPARATOR).length);
        }

        return PathMatchResult.NO_MATCH;
    }

    /** Makes a path into canonical form, i.e. with '/' instead of '\', no / at the beginning or end */
    private static String normalizePath(String path) {
        // Only one leading and one trailing separator are removed.
        String normalizedPath = UniformPathUtils.normalizeAllSeparators(path);
        normalizedPath = StringUtils.stripPrefix(normalizedPath, UniformPathUtils.SEPARATOR);
        normalizedPath = StringUtils.stripSuffix(normalizedPath, UniformPathUtils.SEPARATOR);
        return normalizedPath;
    }
}
