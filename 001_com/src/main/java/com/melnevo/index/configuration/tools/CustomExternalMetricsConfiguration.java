/*
 * Exposes the metrics registered in the global external metrics description index as a tool
 * configuration. The constructor reads all registered entries once, and both later hooks work from
 * that list. registerQualityIndicators groups the entries by analysis group, creates one metric
 * descriptor per entry and attaches each group to the shared custom metrics quality indicator.
 * configureProject then adds only those entries whose descriptor is enabled to the code metric
 * schema, and schedules a cheap parallel synchronizer trigger. A separate static validation path
 * checks incoming metric changes for duplicate IDs, and for duplicate names within a group, before
 * they are accepted.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.external.metrics.ExternalMetricsSynchronizer;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Configuration for custom external metrics. Adds Trigger of {@link ExternalMetricsSynchronizer}.
 */
public class CustomExternalMetricsConfiguration extends ToolConfigurationBase {

    /**
     * Custom external metrics category.
     */
    public static final String CUSTOM_EXTERNAL_METRICS_CATEGORY = "Custom External Metrics";

    /**
     * Metrics description folder containing metric entries
     */
    public static final String CUSTOM_METRICS_FOLDER = "custom-external-metrics";

    /**
     * Metric entries description file
     */
    public static final String CUSTOM_METRICS_FILE = CUSTOM_METRICS_FOLDER + "/metric-entries.json";

    /**
     * Custom Metrics quality indicator
     */
    public static final String CUSTOM_METRICS_QUALITY_INDICATOR = "Custom Metrics";

    /**
     * Custom external metric entries.
     */
    private final List<MetricSchemaChangeEntry> entries;

    /**
     * The global external metrics index for reading the external metrics
     */
    private final ExternalMetricsDescriptionIndex metricsDescriptionIndex;

    /**
     * The index is opened once here, and the entries field keeps the list returned at this point;
     * registerQualityIndicators and configureProject use that list rather than querying the index
     * again.
     */
    public CustomExternalMetricsConfiguration(SchemaAwareStorageSystem globalStorageSystem)
            throws ProjectConfigurationException {
        super(EAnalysisTool.CUSTOM_METRICS, CUSTOM_EXTERNAL_METRICS_CATEGORY, null);

        try {
            metricsDescriptionIndex = globalStorageSystem.openGlobalIndex(
                    ExternalMetricsDescriptionIndex.class, null);
            entries = getCustomExternalMetrics();
        } catch (SolmeRioException e) {
            // A failure while opening the index or reading its metrics reaches callers as the
            // single configuration exception type the constructor declares.
            throw new ProjectConfigurationException(e);
        }
    }

    /**
     * Returns all custom external metrics registered in the description index.
     */
    public List<MetricSchemaChangeEntry> getCustomExternalMetrics()
            throws SolmeRioException {
        // Queries the index on every call, unlike the entries field, which is filled only in the
        // constructor.
        return metricsDescriptionIndex.getAllMetrics();
    }

    /**
     * Validates a set of metric changes against all registered metrics of the external metrics index.
     */
    public static void validateCustomExternalMetrics(
            List<MetricSchemaChangeEntry> metricEntries,
            ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex)
            throws StorageException,
            BadRequestException {
        // multiple errors may occur at once
        Set<String> errorMessages = new HashSet<>(0);
        // Both checks always run, so one exception can report every problem at once, and the set
        // keeps identical messages only once.
        errorMessages.addAll(validateUniqueMetricIds(metricEntries));
        errorMessages.addAll(validateUniqueMetricDefinitionNamesInGroups(metricEntries,
                externalMetricsDescriptionIndex));
        if (!errorMessages.isEmpty()) {
            // Messages are joined with newlines after a fixed header line; their order follows
            // HashSet iteration and is not fixed.
            throw new BadRequestException(
                    "Invalid external metric description.\n" + String.join("\n", errorMessages));
        }
    }

    /**
     * Metric names should not appear multiple times in a single analysis group.
     */
    protected static Set<String> validateUniqueMetricDefinitionNamesInGroups(
            List<MetricSchemaChangeEntry> metricEntries,
            ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex)
            throws StorageException {

        Set<String> errorMessages = new HashSet<>(0);

        // already registered metrics
        List<MetricSchemaChangeEntry> customExternalMetrics =
                externalMetricsDescriptionIndex.getAllMetrics();

        // Set of all metric names grouped by their analysis group
        Map<String, Set<String>> metricDefinitionNames = new HashMap<>();

        // add all existing metrics
        customExternalMetrics.forEach(
                metric -> {
                    // Names already in the index are seeded without checks, so a new entry that
                    // reuses a registered name in the same group is reported.
                    Set<String> namesInAnalysisGroup =
                            getNamesInMetricAnalysisGroup(metric, metricDefinitionNames);
                    namesInAnalysisGroup.add(metric.getMetricDirectoryEntry().getName());
                });

        // add any new metrics and ensure uniqueness
        for (MetricSchemaChangeEntry metricEntry : metricEntries) {
            // Example: the index holds name Size in group G; a new Size in G is reported, while
            // Size in group H is accepted and recorded.
            Set<String> namesInAnalysisGroup = getNamesInMetricAnalysisGroup(metricEntry, metricDefinitionNames);
            String metricDirectoryEntryName = metricEntry.getMetricDirectoryEntry().getName();
            if (namesInAnalysisGroup.contains(metricDirectoryEntryName)) {
                errorMessages.add(
                        "Metric name \"" + metricDirectoryEntryName + "\" is not unique in analysis group \"" +
                                metricEntry.getAnalysisGroup() + "\".");
            } else {
                // Recording each accepted name means a second new entry with the same name in the
                // same group is also reported, not only clashes with registered metrics.
                namesInAnalysisGroup.add(metricDirectoryEntryName);
            }
        }
        return errorMessages;
    }

    /**
     * Helper method to get the set of metric names in the analysis group of the metric.
     */
    private static Set<String> getNamesInMetricAnalysisGroup(MetricSchemaChangeEntry metric,
            Map<String, Set<String>> metricDefinitionNames) {
        String analysisGroupName = metric.getAnalysisGroup();
        // The group set is created on first use, and the returned set is the live one inside the
        // map, so callers that add to it update the map directly.
        metricDefinitionNames.putIfAbsent(analysisGroupName, new HashSet<>());
        return metricDefinitionNames.get(analysisGroupName);
    }

    /**
     * Metric ids should be unique during import
     */
    protected static Set<String> validateUniqueMetricIds(
            List<MetricSchemaChangeEntry> metricEntries) {
        Set<String> errorMessages = new HashSet<>(0);

        Set<String> uniqueMetricIds = new HashSet<>();
        for (MetricSchemaChangeEntry metricEntry : metricEntries) {
            // The first occurrence of an ID is accepted and each later repeat yields the same
            // message, kept once by the set; only IDs within the given list are compared, not
            // those in the index.
            if (uniqueMetricIds.contains(metricEntry.getMetricId())) {
                errorMessages.add("Metric id \"" + metricEntry.getMetricId() + "\" is not unique.");
            } else {
                uniqueMetricIds.add(metricEntry.getMetricId());
            }
        }
        return errorMessages;
    }

    /** {@inheritDoc} */
    @Override
    public void registerQualityIndicators(ConfigurationTemplate template,
            Set<ELanguage> languages, Set<EAnalysisTool> tools) {
        // Does nothing unless the custom metrics tool is selected; the languages argument is not
        // consulted.
        if (!tools.contains(EAnalysisTool.CUSTOM_METRICS)) {
            return;
        }

        // Collectors.groupingBy throws a NullPointerException if any entry has a null analysis
        // group.
        Map<String, List<MetricSchemaChangeEntry>> byGroupMap = entries.stream()
                .collect(Collectors.groupingBy(MetricSchemaChangeEntry::getAnalysisGroup));

        // The indicator is fetched from the template by name, so it may already exist and simply
        // gain further groups here.
        QualityIndicatorTemplate qualityIndicator =
                template.getOrCreateQualityIndicatorTemplate(CUSTOM_METRICS_QUALITY_INDICATOR);

        for (Map.Entry<String, List<MetricSchemaChangeEntry>> mapEntry : byGroupMap.entrySet()) {
            String groupName = mapEntry.getKey();
            AnalysisGroupDescriptor groupDescriptor = getGroup(groupName);

            for (MetricSchemaChangeEntry metricSchemaChangeEntry : mapEntry.getValue()) {
                MetricDescriptor descriptor = new MetricDescriptor(
                        metricSchemaChangeEntry.getMetricDirectoryEntry().getName(),
                        metricSchemaChangeEntry.getMetricDirectoryEntry().getDescription());
                // Each descriptor is recorded as provided by this configuration and also added to
                // its group; configureProject later decides enablement by looking descriptors up
                // by metric name among the provided metrics.
                addMetricDescriptor(descriptor);
                groupDescriptor.add(descriptor);
            }
            template.registerAnalysisGroup(groupDescriptor);
            qualityIndicator.addGroup(groupDescriptor);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void configureProject(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        // Descriptors are grouped by name, so if two share a name, for example in different
        // groups, only the first in list order decides enablement for every entry with that name.
        // Each entry's name must have at least one descriptor, because the lookup below uses the
        // first one directly.
        MetricSchemaProxy schema = proxy.getCodeMetricSchema();
        Map<String, List<MetricDescriptor>> metricsByName =
                getProvidedMetrics().stream()
                        .collect(Collectors.groupingBy(ConfigurationItemBase::getName));

        // use all entries in the index
        for (MetricSchemaChangeEntry metricSchemaChangeEntry : entries) {

            // if the metric is disabled don't add it
            if (!metricsByName.get(metricSchemaChangeEntry.getMetricDirectoryEntry().getName()).get(0).isMetricEnabled()) {
                continue;
            }

            // The entry's metric ID serves both as the schema key and as the source ID, so values
            // are read from the index under the same ID the schema exposes.
            MetricDirectorySchemaEntry directoryEntry = metricSchemaChangeEntry.getMetricDirectoryEntry();
            schema.addMetric(metricSchemaChangeEntry.getMetricId(),
                    new IndexMetricSource(metricSchemaChangeEntry.getMetricId()),
                    directoryEntry.getName(),
                    directoryEntry.getDescription(),
                    directoryEntry.getValueType(),
                    directoryEntry.getAggregation(),
                    CollectionUtils.toArray(directoryEntry.getProperties(), EMetricProperty.class));
        }

        // Exactly one trigger is created after the loop, whether or not any entries exist or were
        // skipped as disabled.
        proxy.createTrigger(new TriggerBuilder(ExternalMetricsSynchronizer.class,
                ETriggerConcurrency.PARALLEL).setCost(ETriggerCost.CHEAP));
    }

}
