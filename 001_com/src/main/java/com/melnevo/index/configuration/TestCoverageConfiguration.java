/*
 * Holds the user-editable test coverage options (line, method, branch and MC/DC coverage) and
 * turns them into metric schemas and triggers when a project is configured. Each coverage kind has
 * an enable flag, an expose flag and a grouping that maps metric names to upload partition
 * patterns. configureProject hands each kind's settings to createCoverageSupportIfEnabled, which
 * checks every pattern, adds count and ratio metrics through addCoverageMetricSchema, and creates
 * one parallel trigger carrying a covered partition and a pattern for each group.
 * registerQualityIndicators offers the line and method options for every tool set, adds branch and
 * MC/DC options only for capable tools, and registers the group under the "Testing" indicator.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testcoverage.BranchCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.McDcCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.MethodCoverageMetricSynchronizer;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration of the test coverage metrics.
 */
public class TestCoverageConfiguration extends AnalysisConfigurationBase {

    /**
     * Descriptions start in lower case because they are used twice: after ENABLES_PREFIX as option
     * text, and capitalized in configureProject as the metric description.
     */
    private static final String METHOD_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of functions/methods covered by at least one test. Partially covered methods are counted as fully covered.";
    private static final String EXPOSE_METHOD_COVERAGE = "Expose Absolute Method Coverage";
    private static final String EXPOSE_METHOD_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered functions/methods visible to the end user.";

    private static final String LINE_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of coverable lines covered by at least one test. Partially covered lines are counted as fully covered.";
    private static final String EXPOSE_LINE_COVERAGE = "Expose Absolute Line Coverage";
    private static final String EXPOSE_LINE_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered lines visible to the end user.";

    private static final String MCDC_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of MC/DC conditions that were met.";
    private static final String EXPOSE_MCDC_COVERAGE = "Expose Absolute MC/DC Coverage";
    private static final String EXPOSE_MCDC_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered MC/DC conditions visible to the end user.";

    private static final String BRANCH_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of coverable branches covered by at least one test.";
    private static final String EXPOSE_BRANCH_COVERAGE = "Expose Absolute Branch Coverage";
    private static final String EXPOSE_BRANCH_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered branches visible to the end user.";

    /**
     * For example "Enables a " plus the line description gives "Enables a metric for the relative
     * amount of coverable lines covered by at least one test...".
     */
    private static final String ENABLES_PREFIX = "Enables a ";

    /**
     * Base metric ids; every group after the first appends its index, so a second line coverage
     * group gets the id "test-coverage1".
     */
    private static final String LINE_COVERAGE_METRIC_ID = "test-coverage";
    private static final String METHOD_COVERAGE_METRIC_ID = "method-coverage";
    private static final String BRANCH_COVERAGE_METRIC_ID = "branch-coverage";
    private static final String MCDC_COVERAGE_METRIC_ID = "mcdc-coverage";

    private static final String GROUPING_SUFFIX = " Partition Grouping";
    private static final String GROUPING_DESCRIPTION = "Mapping of names of coverage metrics to regular expressions that match the upload partitions that should be grouped into this metric. Patterns are not required to be disjunctive. Separate the name and pattern with -> and multiple name/pattern pairs with comma. Example: 'UI Test Coverage -> ui-test-.*'";

    /**
     * Also listed in the melnevo.io profile's disabled indicators, so that profile gets no test
     * coverage options.
     */
    public static final String TESTING_QUALITY_INDICATOR_NAME = "Testing";

    /**
     * The coverage tools that can produce branch coverage.
     */
    public static final Set<EAnalysisTool> COVERAGE_TOOLS_WITH_BRANCH_COVERAGE = EnumSet.of(
            EAnalysisTool.CTC_TESTCOVERAGE, EAnalysisTool.BULLSEYE_TESTCOVERAGE, EAnalysisTool.JACOCO,
            EAnalysisTool.COBERTURA, EAnalysisTool.GCOV, EAnalysisTool.LCOV);

    /**
     * Line coverage is the only kind enabled by default; the other three are off until configured.
     */
    @ConfigExposed(name = "Line Coverage", description = ENABLES_PREFIX + LINE_COVERAGE_METRIC_DESCRIPTION)
    private boolean enableLineCoverageMetric = true;

    @ConfigExposed(name = EXPOSE_LINE_COVERAGE, description = EXPOSE_LINE_COVERAGE_DESCRIPTION)
    private boolean exposeLineCoverageMetric = false;

    /**
     * The default grouping is a single metric named after the coverage kind whose pattern ".*"
     * matches every partition.
     */
    @ConfigExposed(name = "Line Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
    private final PairList<String, String> lineCoverageGrouping = PairList.from("Line Coverage", ".*");

    @ConfigExposed(name = "Method Coverage", description = ENABLES_PREFIX + METHOD_COVERAGE_METRIC_DESCRIPTION)
    private boolean enableMethodCoverageMetric = false;

    @ConfigExposed(name = EXPOSE_METHOD_COVERAGE, description = EXPOSE_METHOD_COVERAGE_DESCRIPTION)
    private boolean exposeMethodCoverageMetric = false;

    @ConfigExposed(name = "Method Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
    private final PairList<String, String> methodCoverageGrouping = PairList.from("Method Coverage", ".*");

    @ConfigExposed(name = "Branch Coverage", description = ENABLES_PREFIX + BRANCH_COVERAGE_METRIC_DESCRIPTION)
    private boolean enableBranchCoverageMetric = false;

    @ConfigExposed(name = EXPOSE_BRANCH_COVERAGE, description = EXPOSE_BRANCH_COVERAGE_DESCRIPTION)
    private boolean exposeBranchCoverageMetric = false;

    @ConfigExposed(name = "Branch Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
    private final PairList<String, String> branchCoverageGrouping = PairList.from("Branch Coverage", ".*");

    @ConfigExposed(name = "MC/DC Coverage", description = ENABLES_PREFIX + MCDC_COVERAGE_METRIC_DESCRIPTION)
    private boolean enableMcdcCoverageMetric = false;

    @ConfigExposed(name = EXPOSE_MCDC_COVERAGE, description = EXPOSE_MCDC_COVERAGE_DESCRIPTION)
    private boolean exposeMcDcCoverageMetric = false;

    @ConfigExposed(name = "MC/DC Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
    private final PairList<String, String> mcdcCoverageGrouping = PairList.from("MC/DC Coverage", ".*");

    public TestCoverageConfiguration() {
        autoExpose();
    }

    /**
     * Configures the project.
     */
    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // The four calls differ only in their flags, grouping, names and partition ids; all groups
        // of one kind share one coverable partition, while their covered partitions differ.
        createCoverageSupportIfEnabled(enableLineCoverageMetric, exposeLineCoverageMetric, lineCoverageGrouping,
                "Line Coverage", LineCoverageMetricSynchronizer.class, "Lines", LINE_COVERAGE_METRIC_ID,
                "test-coverable-lines", "test-covered-lines",
                StringUtils.capitalize(LINE_COVERAGE_METRIC_DESCRIPTION), proxy);

        createCoverageSupportIfEnabled(enableMethodCoverageMetric, exposeMethodCoverageMetric, methodCoverageGrouping,
                "Method Coverage", MethodCoverageMetricSynchronizer.class, "Methods", METHOD_COVERAGE_METRIC_ID,
                "test-coverable-methods", "test-covered-methods",
                StringUtils.capitalize(METHOD_COVERAGE_METRIC_DESCRIPTION), proxy);

        createCoverageSupportIfEnabled(enableBranchCoverageMetric, exposeBranchCoverageMetric, branchCoverageGrouping,
                "Branch Coverage", BranchCoverageMetricSynchronizer.class, "Branches", BRANCH_COVERAGE_METRIC_ID,
                "test-coverable-branches", "test-covered-branches",
                StringUtils.capitalize(BRANCH_COVERAGE_METRIC_DESCRIPTION), proxy);

        createCoverageSupportIfEnabled(enableMcdcCoverageMetric, exposeMcDcCoverageMetric, mcdcCoverageGrouping,
                "MC/DC Coverage", McDcCoverageMetricSynchronizer.class, "MC/DC criteria", MCDC_COVERAGE_METRIC_ID,
                "test-coverable-mcdc", "test-covered-mcdc",
                StringUtils.capitalize(MCDC_COVERAGE_METRIC_DESCRIPTION), proxy);
    }

    /**
     * Does nothing when disabled; otherwise adds the metrics for each group and creates one
     * trigger for this coverage kind. The coverable partition is shared by all groups, while
     * coveredPartitionBase and metricIdBase receive a numeric suffix from the second group on.
     */
    private static void createCoverageSupportIfEnabled(boolean enabled, boolean exposeMetric,
                                                       PairList<String, String> grouping, String defaultMetricName,
                                                       Class<? extends CoverageMetricSynchronizerBase> triggerClass,
                                                       String volumeName, String metricIdBase,
                                                       String coverablePartition, String coveredPartitionBase,
                                                       String description, ProjectCreationProxy proxy) throws ProjectConfigurationException {
        if (!enabled) {
            return;
        }

        // An enabled kind with an empty grouping falls back to one group under the default name
        // matching every partition, so it still gets a metric and a trigger entry.
        if (grouping.isEmpty()) {
            grouping = PairList.from(defaultMetricName, ".*");
        }

        TriggerBuilder trigger = new TriggerBuilder(triggerClass, ETriggerConcurrency.PARALLEL);

        for (int i = 0; i < grouping.size(); i++) {
            String name = grouping.getFirst(i);
            String pattern = grouping.getSecond(i);

            try {
                // The pattern is compiled only to check its syntax; the raw string, not the
                // compiled Pattern, goes to the trigger. A bad pattern aborts with an exception
                // before any trigger is created.
                Pattern.compile(pattern);
            } catch (PatternSyntaxException e) {
                throw new ProjectConfigurationException("Could not compile pattern '" + pattern + "' for "
                        + volumeName + " coverage metric " + name + ": " + e.getMessage(), e);
            }

            String metricId = metricIdBase;
            String coveredPartition = coveredPartitionBase;
            // Example: groups ("UI", "ui-.*") and ("Unit", "unit-.*") for line coverage give ids
            // test-coverage and test-coverage1 and covered partitions test-covered-lines and
            // test-covered-lines1, both divided by test-coverable-lines.
            if (i > 0) {
                metricId += i;
                coveredPartition += i;
            }

            // The coverable count metric is requested only for the first group, because every
            // group shares that partition and adding it again would register it twice.
            addCoverageMetricSchema(proxy.getCodeMetricSchema(),
                    new MetricDescriptor(name, name + ": " + description), coverablePartition, coveredPartition,
                    metricId, volumeName, i == 0, exposeMetric);

            // One covered partition and one pattern are added per group, in group order, so the
            // entries for a group sit at the same position in both parameter lists.
            trigger.addBlockParameter("coverage-group.covered-partition", coveredPartition);
            trigger.addBlockParameter("coverage-group.pattern", pattern);
        }

        // A single trigger per coverage kind is created after the loop and covers all of its
        // groups.
        proxy.createTrigger(trigger);
    }

    private static void addCoverageMetricSchema(MetricSchemaProxy schema, MetricDescriptor coverageMetric,
                                                String coverableVolumePartition, String coveredVolumePartition,
                                                String coverageMetricName, String volumeName, boolean createCoverableMetric,
                                                boolean exposeMetric) throws ProjectConfigurationException {
        // Coverable and covered counts are summed on aggregation; their visibility depends on the
        // expose flag through the two property helpers.
        if (createCoverableMetric) {
            schema.addMetric(coverableVolumePartition, schema.createMetricIndexSource(coverableVolumePartition),
                    "Test Coverable " + volumeName, "The absolute number of coverable " + volumeName.toLowerCase(),
                    EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
                    createMetricPropertiesForCoverableLines(exposeMetric));
        }

        schema.addMetric(coveredVolumePartition, schema.createMetricIndexSource(coveredVolumePartition),
                "Test Covered " + volumeName, "The absolute number of covered " + volumeName.toLowerCase(),
                EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
                createMetricPropertiesForCoveredLines(exposeMetric));
        // The ratio metric is a division source of the covered partition over the coverable
        // partition; unlike the counts it uses aggregation NONE and is a ratio where a low value
        // is bad.
        schema.addMetric(coverageMetricName,
                schema.createDivisionMetricSource(coveredVolumePartition, coverableVolumePartition, 1.0),
                coverageMetric.getName(), coverageMetric.getDescription(), EMetricValueType.NUMERIC,
                MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC, EMetricProperty.LOW_IS_BAD);
    }

    /**
     * When exposed, the coverable count is shown as a quality-neutral size metric; otherwise it is
     * only hidden input for the ratio.
     */
    private static EMetricProperty[] createMetricPropertiesForCoverableLines(boolean exposeMetric) {
        if (exposeMetric) {
            return new EMetricProperty[]{EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL};
        }
        return new EMetricProperty[]{EMetricProperty.HIDDEN};
    }

    /**
     * When exposed, the covered count is shown as a low-is-bad metric; otherwise it is hidden like
     * the coverable count.
     */
    private static EMetricProperty[] createMetricPropertiesForCoveredLines(boolean exposeMetric) {
        if (exposeMetric) {
            return new EMetricProperty[]{EMetricProperty.LOW_IS_BAD};
        }
        return new EMetricProperty[]{EMetricProperty.HIDDEN};
    }

    /**
     * Registers quality indicators.
     */
    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
                                          Set<EAnalysisTool> tools) {
        // The line and method options are always in the group, whatever tools the profile uses;
        // the option names passed here must match the field names above.
        AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("Test Coverage",
                getOptionForField("enableLineCoverageMetric"),
                getOptionForField("lineCoverageGrouping"),
                getOptionForField("exposeLineCoverageMetric"),
                getOptionForField("enableMethodCoverageMetric"),
                getOptionForField("methodCoverageGrouping"),
                getOptionForField("exposeMethodCoverageMetric")
        );
        // Branch options appear only if at least one selected tool is in
        // COVERAGE_TOOLS_WITH_BRANCH_COVERAGE.
        if (!CollectionUtils.intersectionSet(tools, COVERAGE_TOOLS_WITH_BRANCH_COVERAGE).isEmpty()) {
            group.add(getOptionForField("enableBranchCoverageMetric"));
            group.add(getOptionForField("branchCoverageGrouping"));
            group.add(getOptionForField("exposeBranchCoverageMetric"));
        }
        // MC/DC options appear only when CTC_TESTCOVERAGE is among the tools, since it is the only
        // tool checked for them.
        if (tools.contains(EAnalysisTool.CTC_TESTCOVERAGE)) {
            group.add(getOptionForField("enableMcdcCoverageMetric"));
            group.add(getOptionForField("mcdcCoverageGrouping"));
            group.add(getOptionForField("exposeMcDcCoverageMetric"));
        }
        template.registerAnalysisGroup(group);

        // The group is registered both as an analysis group and under the "Testing" quality
        // indicator, so a profile that removes "Testing" loses these options.
        template.registerQualityIndicatorTemplate(
                new QualityIndicatorTemplate(TESTING_QUALITY_INDICATOR_NAME, group));
    }

}
