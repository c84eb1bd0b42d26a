/*
 * Sets up the indexes and synchronizer triggers that compute test gap metrics for a project.
 * registerQualityIndicators derives four language flags from the project's languages and analysis
 * tools, then registers this configuration with the template. configureProject reads those flags
 * to decide which language-specific indexes and triggers to add on top of a fixed common set. The
 * flags are instance state, so configureProject only sees them if registerQualityIndicators ran
 * first on the same object.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodIssueSynchronizer;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.TestGapSynchronizer;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;
import com.melnevo.index.testgap.abap.AbapIncludeSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMappingSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMovementSynchronizer;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingSynchronizer;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration to calculate test gap metrics.
 */
public class TestGapConfiguration extends AnalysisConfigurationBase {

	/**
	 * Each of these four flags is assigned only in registerQualityIndicators and stays false until
	 * then, so configureProject adds no language-specific infrastructure on an instance where that
	 * method has not run.
	 */
	private boolean enableDotNetMethodMapping;
	private boolean enableAbapMethodMapping;
	private boolean enableJavaScriptSourceMapping;
	private boolean enablePlSqlMethodMapping;

	/**
	 * Creates the six common indexes, then the language-specific ones per flag, and last the two
	 * synchronizer triggers. A ProjectConfigurationException from the proxy stops the method, so
	 * later indexes and triggers are not created.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Test Gap infrastructure
		proxy.createProjectIndex(MethodLastTestedIndex.class);
		proxy.createProjectIndex(NewlyCoveredMethodsIndex.class);
		proxy.createProjectIndex(TestCoverageDeltaIndex.class);
		proxy.createProjectIndex(ExecutedMethodIndex.class);
		proxy.createProjectIndex(MethodIssueIndex.class);
		// This ABAP index is created whatever enableAbapMethodMapping holds; that flag only
		// controls the include index and the three ABAP synchronizers.
		proxy.createProjectIndex(AbapScovMethodMappingIndex.class);

		// Language specific infrastructure
		if (enableDotNetMethodMapping) {
			proxy.createProjectIndex(DotNetMethodMappingIndex.class);
			proxy.createProjectIndex(DotNetVersionIndex.class);
		}
		if (enableAbapMethodMapping) {
			createAbapMethodMappingInfrastructure(proxy);
		}
		if (enableJavaScriptSourceMapping) {
			proxy.createProjectIndex(JavaScriptSourceMappingIndex.class);
			proxy.createProjectIndex(JavaScriptSourceMapVersionIndex.class);
		}
		if (enablePlSqlMethodMapping) {
			createPlSqlMethodMappingInfrastructure(proxy);
		}

		proxy.createTrigger(new TriggerBuilder(TestGapSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(MethodIssueSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/**
	 * Runs only when the project's tools include PLSQL_HPROF, adding the mapping index before the
	 * trigger that uses it.
	 */
	private static void createPlSqlMethodMappingInfrastructure(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(HProfMethodMappingIndex.class);

		TriggerBuilder hPropMethodMappingSyncTrigger = new TriggerBuilder(HProfMethodMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// Scheduling parameters take string values, so the flag is passed as the text "true".
		hPropMethodMappingSyncTrigger.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS,
				Boolean.toString(true));
		proxy.createTrigger(hPropMethodMappingSyncTrigger);
	}

	/**
	 * Of the three ABAP triggers, only the method mapping one gets MERGE_INPUT_DELTAS.
	 */
	private static void createAbapMethodMappingInfrastructure(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(AbapIncludeIndex.class);

		proxy.createTrigger(new TriggerBuilder(AbapIncludeSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(AbapMethodMovementSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));

		TriggerBuilder methodMappingSyncTrigger = new TriggerBuilder(AbapMethodMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		methodMappingSyncTrigger.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS,
				Boolean.toString(true));
		proxy.createTrigger(methodMappingSyncTrigger);
	}

	/**
	 * Sets the flags and registers this configuration, adding no groups or indicators. For
	 * example, languages {CS} with no tools turns only .NET mapping on, and {JAVASCRIPT} without
	 * PROFILER_COVERAGE leaves JavaScript source mapping off because both are required.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		enableAbapMethodMapping = languages.contains(ELanguage.ABAP);
		enablePlSqlMethodMapping = tools.contains(EAnalysisTool.PLSQL_HPROF);
		enableDotNetMethodMapping = languages.contains(ELanguage.CS) || languages.contains(ELanguage.VB);
		enableJavaScriptSourceMapping =
				languages.contains(ELanguage.JAVASCRIPT) && tools.contains(EAnalysisTool.PROFILER_COVERAGE);
		template.registerConfiguration(this);
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

}
