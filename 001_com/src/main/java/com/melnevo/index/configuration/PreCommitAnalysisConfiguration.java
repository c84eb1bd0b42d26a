package com.melnevo.index.configuration;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadPersister;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;

/**
 * Configures the project indexes and triggers for pre-commit uploads.
 */
public class PreCommitAnalysisConfiguration extends AnalysisConfigurationBase {
	/**
	 * Name of the {@link CommitTreeIndex} index used for pre-commit analysis.
	 */
	public static final String PRECOMMIT_COMMIT_TREE_INDEX = "precommit-commit-tree";

	/** Constructor. */
	public PreCommitAnalysisConfiguration() {
		// autoExpose registers this configuration's options and findings. There are no hand-built
		// descriptors here, unlike the naming configuration.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		createIndexes(proxy);
		createTriggers(proxy);
	}

	/** Creates and configures the indexes needed for the pre-commit analysis. */
	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// This commit tree index is created under its own name, so it is kept apart from any other
		// CommitTreeIndex of the project.
		proxy.createProjectIndex(CommitTreeIndex.class, PRECOMMIT_COMMIT_TREE_INDEX);
		proxy.createProjectIndex(PreCommitUploadStagingIndex.class);
	}

	/** Creates and configures the triggers needed for the pre-commit analysis. */
	private static void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The retriever runs on the periodic schedule defined by the shared upload base class. The
		// persister that follows is a separate trigger allowed to run in parallel.
		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
				new TriggerBuilder(PreCommitUploadChangeRetriever.class));
		proxy.createTrigger(new TriggerBuilder(PreCommitUploadPersister.class, ETriggerConcurrency.PARALLEL));
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Registers this configuration regardless of the given languages and tools.
		template.registerConfiguration(this);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		// As a core configuration, it is set up for every project rather than being chosen per
		// project.
		return true;
	}
}
