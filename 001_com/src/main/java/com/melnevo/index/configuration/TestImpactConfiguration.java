/*
 * Sets up test impact analysis for a project. configureProject creates five indexes and five
 * synchronizer triggers, all OUTPUT_ISOLATED, and registerQualityIndicators registers this
 * configuration with the template. Unlike the test gap setup, nothing here depends on the
 * project's languages or tools, so every project gets the same infrastructure.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testimpact.TemporaryTestwiseCoverageIndex;
import com.melnevo.index.testimpact.TestDetailsIndex;
import com.melnevo.index.testimpact.TestDetailsSynchronizer;
import com.melnevo.index.testimpact.TestExecutionSynchronizer;
import com.melnevo.index.testimpact.TestImpactSynchronizer;
import com.melnevo.index.testimpact.TestMetricsAndContentSynchronizer;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;
import com.melnevo.index.testimpact.TestwiseCoverageChangeIndex;
import com.melnevo.index.testimpact.TestwiseCoverageSynchronizer;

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
 * Configuration for test impact analysis
 */
public class TestImpactConfiguration extends AnalysisConfigurationBase {

	/**
	 * All indexes are created before any trigger. A ProjectConfigurationException from the proxy
	 * aborts the method, so any indexes or triggers after the failing call are not created.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(TemporaryTestwiseCoverageIndex.class);
		proxy.createProjectIndex(TestsToMethodsMapIndex.class);
		proxy.createProjectIndex(ImpactedTestsIndex.class);
		proxy.createProjectIndex(TestDetailsIndex.class);
		proxy.createProjectIndex(TestwiseCoverageChangeIndex.class);

		// Each trigger pairs one synchronizer class with OUTPUT_ISOLATED concurrency and sets no
		// scheduling parameters.
		proxy.createTrigger(new TriggerBuilder(TestMetricsAndContentSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestExecutionSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestImpactSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestwiseCoverageSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestDetailsSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/**
	 * Ignores languages and tools and adds no analysis groups or indicators; its only effect is
	 * registering this object with the template.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
	}
}
