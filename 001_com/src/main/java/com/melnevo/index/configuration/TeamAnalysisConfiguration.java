/*
 * Sets up code ownership analysis. configureProject creates the ownership index and an
 * output-isolated trigger for its synchronizer, with no option or language check.
 * registerQualityIndicators registers the configuration itself with the template whatever
 * languages and tools are given, and isCoreConfiguration reports true.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.index.code_ownership.CodeOwnershipSynchronizer;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Creates OWNERSHIP analysis
 */
public class TeamAnalysisConfiguration extends AnalysisConfigurationBase {

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Languages and tools are ignored, so registration happens on every call.
		template.registerConfiguration(this);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		configureOwnershipAnalysis(proxy);
	}

	private static void configureOwnershipAnalysis(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The index is created before the synchronizer trigger.
		proxy.createProjectIndex(CodeOwnershipIndex.class);

		proxy.createTrigger(
				new TriggerBuilder(CodeOwnershipSynchronizer.class,
						ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
