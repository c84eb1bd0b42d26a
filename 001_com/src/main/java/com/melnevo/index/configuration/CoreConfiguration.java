/*
 * Builds the per-project index and trigger setup for the core analyses and exposes four boolean
 * options that shape it. configureProject calls a series of private helpers in a fixed sequence.
 * Each helper asks the ProjectCreationProxy to create indexes, create triggers through
 * TriggerBuilder, or add metric entries to a schema. The option fields are read only while those
 * helpers run: searchEnabled and simulinkTracingEnabled decide whether some triggers exist, and
 * the other two are passed on as string block parameters. registerQualityIndicators publishes the
 * options to a ConfigurationTemplate, and two of them only when the matching language is present.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;
import com.melnevo.index.blacklisting.BlacklistAwareMetricSynchronizer;
import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistChangePersister;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.blacklisting.FindingsBlacklistMerger;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.code_change.CodeChangeIndexSynchronizer;
import com.melnevo.index.code_change.MatchRegionCloneIndex;
import com.melnevo.index.code_change.TemporaryCodeChangeSynchronizerDataIndex;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;
import com.melnevo.index.external.update.ExternalAnalysisResultsUpdater;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.models.rhapsody.RhapsodyContentSynchronizer;
import com.melnevo.index.notifications.NotificationTrigger;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.parse_log.ParseLogIndex;
import com.melnevo.index.parse_log.ParseLogSynchronizer;
import com.melnevo.index.report.AnalysisReportIntegrator;
import com.melnevo.index.report.AnalysisReportPersister;
import com.melnevo.index.report.AnalysisReportSorter;
import com.melnevo.index.report.CompileCommandIntegrator;
import com.melnevo.index.report.ParsedReportIndex;
import com.melnevo.index.report.ReportResultByCodePathIndex;
import com.melnevo.index.repository.tfs.UniformPathCasingIndex;
import com.melnevo.index.search.CodeSearchIndex;
import com.melnevo.index.search.CodeSearchIndexInverter;
import com.melnevo.index.search.CodeSearchSynchronizer;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageIndex;
import com.melnevo.index.simulink.tracing.SimulinkGeneratedCodeCoverageSynchronizer;
import com.melnevo.index.simulink.tracing.SimulinkGeneratedCodeFindingsSynchronizer;
import com.melnevo.index.simulink.tracing.TracelinkAbbreviationIndex;
import com.melnevo.index.simulink.tracing.TracelinkAbbreviationIndexSynchronizer;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tracking.FindingsTracker;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.dependencies.ExternalDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeDeltaIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** Setup for core indexes. */
public class CoreConfiguration extends AnalysisConfigurationBase {

    /**
     * A compile-time constant, so it can serve as the annotation name on
     * methodUsageAnalysisEnabled below; being public lets other code refer to the same option by
     * this display name.
     */
    public static final String USAGE_ANALYSIS_ENABLED_OPTION_NAME = "Enable Method Usage Tracking";

    /**
     * Defaults to on; when false, configureCodeSearch still creates both search indexes but
     * registers neither search trigger.
     */
    @ConfigExposed(name = "Enable search", description = "Enables search in source code, commits and issues.", visibility = EConfigVisibility.EXPERT)
    private boolean searchEnabled = true;

    /**
     * Only has an effect while searchEnabled is true, because it is read solely when building the
     * CodeSearchSynchronizer trigger, where it becomes the string "true" or "false".
     */
    @ConfigExposed(name = "Include all tokens in search", description = "Includes all source code tokens in the search. Otherwise, search will be limited to comments, string literals, and method names.", visibility = EConfigVisibility.EXPERT)
    private boolean searchAllTokens = false;

    /**
     * Needs both this flag and SIMULINK among the configured languages: configureSimulinkSupport
     * returns before reading it when SIMULINK is absent, and the option is only published for
     * Simulink projects.
     */
    @ConfigExposed(name = "Enable Simulink tracing", description = "Enables support for tracing from generated code to simulink models.", visibility = EConfigVisibility.EXPERT)
    private boolean simulinkTracingEnabled = false;

    /**
     * Passed to AnalysisReportIntegrator as the "integrate-usage-data.value" block parameter;
     * MethodUsageCountIndex itself is created in configureCoreIndexes whatever this value is.
     */
    @ConfigExposed(name = USAGE_ANALYSIS_ENABLED_OPTION_NAME, description = "Enables usage tracking for methods (ABAP only).", visibility = EConfigVisibility.EXPERT)
    private boolean methodUsageAnalysisEnabled = false;

    /** Constructor */
    public CoreConfiguration() {
        // Runs in the constructor, so it happens before any of the overridden methods below can be
        // invoked on this instance.
        autoExpose();
    }

    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // The helpers run strictly one after another; a ProjectConfigurationException from any of
        // them propagates out of this method and the remaining helpers are not called.
        configureDependencySupport(proxy);
        configureFindingSupport(proxy);
        configureCodeChangeSupport(proxy);
        configureCodeSearch(proxy);
        configureParseErrorLog(proxy);
        configureExternalAnalysisSupport(proxy);
        configureFindingBlacklistingSupport(proxy);
        configureCoreIndexes(proxy);
        configureAdditionalInputFormats(proxy);
        configureSimulinkSupport(proxy);
        configureNotifications(proxy);
        configureReportSupport(proxy);
        configureServiceSupportIndices(proxy);
        configureAuditSupport(proxy);
    }

    /**
     * Only creates the index; no trigger for it is registered in this class.
     */
    private static void configureAuditSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createProjectIndex(ExternalXCloneIndex.class);
    }

    /**
     * Registers the same trigger class for two analysis states, so it runs after revisions in live
     * analysis and in catch-up live analysis; any other state gets no notification trigger from
     * here.
     */
    private static void configureNotifications(ProjectCreationProxy proxy) {
        proxy.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS, NotificationTrigger.class);
        proxy.addPostRevisionAnalysisTrigger(EAnalysisState.CATCHUP_LIVE_ANALYSIS, NotificationTrigger.class);
    }

    /** Builds the dependency indexes. */
    private static void configureDependencySupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Both indexes are created with no trigger in this class.
        proxy.createProjectIndex(TypeIndex.class);
        proxy.createProjectIndex(TypeDeltaIndex.class);
    }

    /** Sets up a number of core Melnevo-Indexes */
    private static void configureCoreIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Every index here is created unconditionally, independent of the option fields and the
        // configured languages.
        proxy.createProjectIndex(LineCoverageIndex.class);
        proxy.createProjectIndex(ProbeCoverageIndex.class);
        proxy.createProjectIndex(IssueIndex.class);
        proxy.createProjectIndex(IssueHistoryIndex.class);
        proxy.createProjectIndex(IssueMetricIndex.class);
        proxy.createProjectIndex(UniformPathCasingIndex.class);
        proxy.createProjectIndex(TaskIndex.class);
        proxy.createProjectIndex(BaselineIndex.class);
        proxy.createProjectIndex(ProjectOptionIndex.class);
        proxy.createProjectIndex(CommitAlertIndex.class);
        proxy.createProjectIndex(MetricsToArchitectureMetricsMappingIndex.class);
        proxy.createProjectIndex(ExternalArchitectureUploadIndex.class);
        proxy.createProjectIndex(ArchitectureUploadAnalysisStateIndex.class);
        proxy.createProjectIndex(MethodUsageCountIndex.class);
    }

    /** Sets up indices for service support */
    private static void configureServiceSupportIndices(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Creates only the merge-base cache index, with no accompanying trigger.
        proxy.createProjectIndex(MergeBaseCacheIndex.class);
    }

    /** Setup for the parse error log index */
    private static void configureParseErrorLog(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createProjectIndex(ParseLogIndex.class);
        // The synchronizer uses PARALLEL concurrency, unlike the OUTPUT_ISOLATED triggers used for
        // findings and code changes.
        proxy.createTrigger(new TriggerBuilder(ParseLogSynchronizer.class, ETriggerConcurrency.PARALLEL));
    }

    /** Builds the search indexes and triggers. */
    private void configureCodeSearch(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // The indexes are created before the searchEnabled check, so they exist even when search
        // is off; only the triggers depend on the flag.
        proxy.createProjectIndex(CodeSearchIndex.class);
        proxy.createProjectIndex(InvertedCodeSearchIndex.class);
        if (searchEnabled) {
            // Block parameters take strings, hence Boolean.toString, which yields exactly "true"
            // or "false".
            proxy.createTrigger(new TriggerBuilder(CodeSearchSynchronizer.class, ETriggerConcurrency.PARALLEL)
                    .addBlockParameter("index-all-tokens.value", Boolean.toString(searchAllTokens)));
            // The inverter is OUTPUT_ISOLATED and EXPENSIVE and sets MERGE_INPUT_DELTAS to "true",
            // the same scheduling setting given to FindingsTracker, the process-metric
            // synchronizer, the Simulink coverage synchronizer and AnalysisReportSorter.
            proxy.createTrigger(new TriggerBuilder(CodeSearchIndexInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED)
                    .setCost(ETriggerCost.EXPENSIVE).setSchedulingParameter(
                            ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
        }
    }

    /** Builds the findings indexes and triggers. */
    private static void configureFindingSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // The five tracking indexes are created before the tracker trigger is registered in the
        // same method.
        proxy.createProjectIndex(TrackedFindingsIndex.class);
        proxy.createProjectIndex(TrackedFindingsByIdIndex.class);
        proxy.createProjectIndex(FindingChurnListIndex.class);
        proxy.createProjectIndex(FindingChurnCountIndex.class);
        proxy.createProjectIndex(FindingIdentificationIndex.class);
        // Gets the same three settings as CodeSearchIndexInverter (OUTPUT_ISOLATED, merged input
        // deltas, EXPENSIVE), set in a different call order on the chained builder.
        proxy.createTrigger(new TriggerBuilder(FindingsTracker.class, ETriggerConcurrency.OUTPUT_ISOLATED)
                .setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true))
                .setCost(ETriggerCost.EXPENSIVE));
    }

    /** Builds the code change indexes and triggers. */
    private static void configureCodeChangeSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Four indexes, including MethodInfoIndex, are set up here together with a single
        // synchronizer trigger.
        proxy.createProjectIndex(CodeChangeIndex.class);
        proxy.createProjectIndex(TemporaryCodeChangeSynchronizerDataIndex.class);
        proxy.createProjectIndex(MatchRegionCloneIndex.class);
        proxy.createProjectIndex(MethodInfoIndex.class);

        // Registered with OUTPUT_ISOLATED concurrency and no cost or scheduling parameters.
        proxy.createTrigger(new TriggerBuilder(CodeChangeIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
    }

    /** Builds the external analysis indexes and triggers. */
    private static void configureExternalAnalysisSupport(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        proxy.createProjectIndex(ExternalAnalysisImportSessionIndex.class);
        proxy.createProjectIndex(ExternalAnalysisResultIndex.class);
        proxy.createProjectIndex(ExternalAnalysisPartitionIndex.class);
        proxy.createProjectIndex(ExternalAnalysisStatusIndex.class);
        proxy.createProjectIndex(ExternalResultsPartitionLastUpdateIndex.class);
        // The two-argument form creates this index under an explicit name; the same class is
        // created again as "finding-blacklist-commit-tree" in configureFindingBlacklistingSupport,
        // and the names keep the two apart.
        proxy.createProjectIndex(CommitTreeIndex.class, "external-analysis-commit-tree");
        // The change retriever is not passed to proxy.createTrigger directly but handed, with the
        // proxy, to ExternalUploadChangeRetrieverBase.createPeriodicTrigger; its builder gets no
        // concurrency argument. FindingBlacklistChangeRetriever is set up the same way.
        ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
                new TriggerBuilder(ExternalAnalysisResultsChangeRetriever.class));
        // Created after the retriever trigger but within the same external-analysis setup.
        proxy.createProjectIndex(ExternalDependencyIndex.class);

        // The persister and the updater are both registered as PARALLEL triggers.
        proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsPersister.class, ETriggerConcurrency.PARALLEL));
        proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsUpdater.class, ETriggerConcurrency.PARALLEL));
        // Process metrics are set up only from here, so they are part of the external-analysis
        // configuration in this class.
        configureNonCodeMetrics(proxy);
    }

    /**
     * The non-code metrics (count, time and assessment of the process artifacts, as uploaded) are
     * aggregated into their own metric directory, as the code metrics are.
     */
    private static void configureNonCodeMetrics(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // These two instance names must match the renameIndex targets in the trigger below;
        // changing one without the other would point the synchronizer at different indexes.
        proxy.createProjectIndex(MetricSchemaIndex.class, "process-metric-schema");
        proxy.createProjectIndex(MetricDirectoryIndex.class, "process-metrics-dir");
        // Entries go into the process metric schema obtained from the proxy, not into the code
        // metric schema that addModelCoverageMetrics uses.
        MetricSchemaProxy schema = proxy.getProcessMetricSchema();
        // count and time are plain numeric metrics, both aggregated with SUM.
        schema.addNumericMetric("count", "Count", "The uploaded count.", MetricDirectorySchemaEntry.EAggregation.SUM);
        schema.addNumericMetric("time", "Time", "The uploaded time.", MetricDirectorySchemaEntry.EAggregation.SUM);
        // Unlike count and time, assessment is added through addMetric with a source from
        // createMetricIndexSource and the ASSESSMENT value type, still with SUM aggregation.
        schema.addMetric("assessment", schema.createMetricIndexSource("assessment"), "Assessment",
                "The uploaded assessment.", EMetricValueType.ASSESSMENT, MetricDirectorySchemaEntry.EAggregation.SUM);
        // The three renameIndex calls map the synchronizer's standard schema, metrics and
        // directory index names onto the "process-" named indexes, so this trigger instance works
        // on process metrics; the trailing "process" is passed as an extra argument to
        // createTrigger.
        proxy.createTrigger(new TriggerBuilder(MetricDirectoryIndexSynchronizer.class,
                ETriggerConcurrency.OUTPUT_ISOLATED).renameIndex(MetricSchemaIndex.INDEX_NAME, "process-metric-schema")
                .renameIndex(MetricsIndex.INDEX_NAME, "process-metrics")
                .renameIndex(MetricDirectoryIndex.INDEX_NAME, "process-metrics-dir")
                .setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)), "process");
    }

    /** Builds the finding blacklisting indexes and triggers. */
    private static void configureFindingBlacklistingSupport(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        // Staging, main and branch-agnostic blacklist indexes are created together with a
        // separately named commit tree.
        proxy.createProjectIndex(FindingBlacklistIndex.class);
        proxy.createProjectIndex(FindingBlacklistStagingIndex.class);
        proxy.createProjectIndex(CommitTreeIndex.class, "finding-blacklist-commit-tree");
        proxy.createProjectIndex(BranchAgnosticFindingBlacklistIndex.class);
        // Uses the same periodic-trigger helper as the external-analysis change retriever.
        ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
                new TriggerBuilder(FindingBlacklistChangeRetriever.class));
        // The persister and merger are PARALLEL, while the metric synchronizer below is
        // OUTPUT_ISOLATED.
        proxy.createTrigger(new TriggerBuilder(FindingBlacklistChangePersister.class, ETriggerConcurrency.PARALLEL));
        proxy.createTrigger(new TriggerBuilder(FindingsBlacklistMerger.class, ETriggerConcurrency.PARALLEL));
        proxy.createTrigger(
                new TriggerBuilder(BlacklistAwareMetricSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
    }

    /** Builds triggers for additional input formats */
    private static void configureAdditionalInputFormats(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        // the extracted code goes where the analyses read the files' text
        proxy.createTrigger(new TriggerBuilder(RhapsodyContentSynchronizer.class, ETriggerConcurrency.PARALLEL)
                .renameIndex(BasicTokenElementIndex.INDEX_NAME, TokenElementIndex.INDEX_NAME));
    }

    /** Builds the simulink support indexes and triggers. */
    private void configureSimulinkSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // These three indexes are created before the language check, so they exist even in
        // projects without Simulink.
        proxy.createProjectIndex(SimulinkModelInfoIndex.class);
        proxy.createProjectIndex(SimulinkDataDictionaryIndex.class);
        proxy.createProjectIndex(DerivedTestCoverageIndex.class);

        // Without SIMULINK among the configured languages the method ends here, skipping the file
        // synchronizer and all tracing setup even if simulinkTracingEnabled is true.
        if (!proxy.getConfiguredLanguages().contains(ELanguage.SIMULINK)) {
            return;
        }

        // Registered for every Simulink project, independent of the tracing flag.
        proxy.createTrigger(new TriggerBuilder(SimulinkFileSynchronizer.class, ETriggerConcurrency.PARALLEL));

        // Everything in this block depends on the tracing flag: the abbreviation index, three
        // OUTPUT_ISOLATED triggers and the model coverage metrics.
        if (simulinkTracingEnabled) {
            proxy.createProjectIndex(TracelinkAbbreviationIndex.class);
            proxy.createTrigger(new TriggerBuilder(TracelinkAbbreviationIndexSynchronizer.class,
                    ETriggerConcurrency.OUTPUT_ISOLATED));
            proxy.createTrigger(new TriggerBuilder(SimulinkGeneratedCodeFindingsSynchronizer.class,
                    ETriggerConcurrency.OUTPUT_ISOLATED));
            proxy.createTrigger(new TriggerBuilder(SimulinkGeneratedCodeCoverageSynchronizer.class,
                    ETriggerConcurrency.OUTPUT_ISOLATED).setSchedulingParameter(
                    ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
            // The coverage metrics go into the code metric schema, in contrast to the process
            // schema used in configureNonCodeMetrics.
            addModelCoverageMetrics(proxy.getCodeMetricSchema());
        }
    }

    /** Registers metrics for model coverage. */
    private static void addModelCoverageMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
        // A hidden numeric metric read from the index under its own name and aggregated with SUM;
        // it serves as the denominator of model-line-coverage.
        schema.addMetric("model-coverable-lines", new IndexMetricSource("model-coverable-lines"),
                "Model Coverable Lines", "internal", EMetricValueType.NUMERIC,
                MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);
        // Hidden numeric SUM metric used as the numerator of model-line-coverage.
        schema.addMetric("model-covered-lines", new IndexMetricSource("model-covered-lines"), "Model Covered Lines",
                "internal", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
                EMetricProperty.HIDDEN);
        // Computed as covered divided by coverable lines, e.g. 30 covered of 40 coverable gives
        // 0.75; it uses EAggregation.NONE, unlike the two SUM metrics it is derived from, and is
        // flagged as a ratio where low values are bad.
        schema.addMetric("model-line-coverage",
                schema.createDivisionMetricSource("model-covered-lines", "model-coverable-lines", 0.0),
                "Model Line Coverage",
                "The line coverage of the model determined from test coverage of generated code.",
                EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC,
                EMetricProperty.LOW_IS_BAD);
    }

    /**
     * Adds indexes and triggers for reports
     */
    private void configureReportSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Both report indexes are created before the four report triggers are registered.
        proxy.createProjectIndex(ParsedReportIndex.class);
        proxy.createProjectIndex(ReportResultByCodePathIndex.class);
        TriggerBuilder integratorTrigger = new TriggerBuilder(AnalysisReportIntegrator.class,
                ETriggerConcurrency.PARALLEL);
        // The usage option reaches the integrator only as this string block parameter, "true" or
        // "false".
        integratorTrigger.addBlockParameter("integrate-usage-data.value",
                Boolean.toString(methodUsageAnalysisEnabled));
        // Marked EXPENSIVE, the same cost given to the search inverter and the findings tracker.
        integratorTrigger.setCost(ETriggerCost.EXPENSIVE);
        proxy.createTrigger(integratorTrigger);
        // The compile-command integrator runs PARALLEL with no extra parameters.
        proxy.createTrigger(new TriggerBuilder(CompileCommandIntegrator.class, ETriggerConcurrency.PARALLEL));
        // The sorter's builder gets no concurrency argument, only the merged-input-deltas
        // scheduling setting.
        proxy.createTrigger(new TriggerBuilder(AnalysisReportSorter.class).setSchedulingParameter(
                ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
        // The persister is registered last in this method, as a PARALLEL trigger.
        proxy.createTrigger(new TriggerBuilder(AnalysisReportPersister.class, ETriggerConcurrency.PARALLEL));
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCoreConfiguration() {
        // Always true for this class.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
        // The fully qualified name is needed because that required class has the same simple name
        // as this class; Arrays.asList returns a fixed-size list, so callers cannot add to it.
        return Arrays.asList(org.solmerio.engine.index.configuration.analyses.CoreConfiguration.class);
    }

    /** {@inheritDoc} */
    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
                                          Set<EAnalysisTool> tools) {
        // This configuration is registered with the template before any of its options.
        template.registerConfiguration(this);
        // Options are looked up by field name as a string, so renaming one of the four fields
        // requires changing the matching string here.
        template.registerGlobalOption(getOptionForField("searchEnabled"));
        template.registerGlobalOption(getOptionForField("searchAllTokens"));

        // The tracing option is published only for Simulink projects, matching the language check
        // in configureSimulinkSupport.
        if (languages.contains(ELanguage.SIMULINK)) {
            template.registerGlobalOption(getOptionForField("simulinkTracingEnabled"));
        }
        // The method usage option is published only when ABAP is among the languages, although the
        // integrator always receives its value as a block parameter.
        if (languages.contains(ELanguage.ABAP)) {
            template.registerGlobalOption(getOptionForField("methodUsageAnalysisEnabled"));
        }
    }
}
