/*
 * Sets up the indexes and the trigger that the class comment describes. configureProject walks the
 * fixed list of 28 index classes in CORE_PROJECT_INDEXES and creates each one the proxy does not
 * yet have, then adds one MetricDirectoryIndexSynchronizer trigger. isCoreConfiguration always
 * answers true. registerQualityIndicators only registers the configuration with the template and
 * contributes no analysis group or quality indicator. The list is the one place to extend when a
 * further index must exist in every project.
 */
package org.solmerio.engine.index.configuration.analyses;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.repository.FirstCodeCommitIndex;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.tests.TestExecutionIndex;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * The engine's core configuration, which every project has: it creates the project indexes that the repository
 * connectors fill (content, binary elements, containers, repository logs, revisions and changes, element history)
 * and that the analyses read and write (findings and their schema, metrics, test executions, analysis progress and
 * logs), and the trigger that aggregates the metrics of files into the metric directory. The product's core
 * configuration builds on it.
 */
public class CoreConfiguration extends AnalysisConfigurationBase {

	/** The index classes that every project has. */
	private static final List<Class<?>> CORE_PROJECT_INDEXES = Arrays.asList(TokenElementIndex.class,
			BinaryElementIndex.class, ContainerIndex.class, ExtendedResourceTypeIndex.class,
			ReportContentIndex.class, CompileCommandIndex.class, MetricsIndex.class, MetricDirectoryIndex.class,
			MetricSchemaIndex.class, FindingsIndex.class, FindingsSchemaIndex.class, DerivedFindingsIndex.class,
			RepositoryLogIndex.class, RepositoryLogFileIndex.class, RepositoryRevisionIndex.class,
			RepositoryChangeIndex.class, ProjectRepositoryChangeIndex.class, RepositoryCommitIssueMappingIndex.class,
			RepositoryToTriggerMappingIndex.class, FirstCodeCommitIndex.class, ElementHistoryIndex.class,
			PathLookupIndex.class, CommitDescriptorIndex.class, TestExecutionIndex.class,
			BranchAnalysisStateIndex.class, ProjectAnalysisProgressIndex.class, ProjectWorkerLogIndex.class,
			ProjectServiceLogIndex.class);

	/**
	 * Returns a constant; this class has no fields or options that could change the answer.
	 */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Iterates in list order, so the indexes are created in the order they are listed in
		// CORE_PROJECT_INDEXES.
		for (Class<?> indexClass : CORE_PROJECT_INDEXES) {
			// Skips indexes the proxy reports as already present, so a proxy that already holds
			// some of the list gets only the missing ones and no index is created twice.
			if (!proxy.isProjectIndexAlreadyCreated(indexClass)) {
				proxy.createProjectIndex(indexClass);
			}
		}
		// Unlike the indexes, the trigger is created without a presence check. The scheduling
		// parameter takes a string, so MERGE_INPUT_DELTAS is set to "true" through
		// Boolean.toString. OUTPUT_ISOLATED is the same concurrency mode that the clone trigger
		// uses.
		proxy.createTrigger(new TriggerBuilder(MetricDirectoryIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS,
						Boolean.toString(true)));
	}

	/**
	 * The languages and tools are ignored, because the core setup is the same for every profile.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Only registration happens here; no analysis group or quality indicator is added to the
		// template.
		template.registerConfiguration(this);
	}
}
