/*
 * Wires the redundant-literal analysis into project setup. When enabled, configureProject creates
 * the literal count index and a trigger that runs RedundantLiteralIndexUpdater with parallel
 * concurrency. registerQualityIndicators registers this configuration and its single enabled
 * option only when an audit license is present; the option defaults to false.
 */
package com.melnevo.index.audit.analysis.redundantliterals;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.license.LicenseManager;

/**
 * The configuration for the analysis
 */
public class RedundantLiteralAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Enable this analysis */
	@ConfigExposed(name = "Enable Redundant Literal Analysis", description = "Enable Redundant Literal Analysis")
	public boolean enabled = false;

	/** Constructor */
	public RedundantLiteralAnalysisConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// When disabled, neither the index nor the trigger is created, so the updater is never
		// scheduled.
		if (!enabled) {
			return;
		}
		// The index is created before the trigger because the updater writes to it, naming it
		// through RedundantLiteralIndex.INDEX_NAME.
		proxy.createProjectIndex(RedundantLiteralIndex.class);
		TriggerBuilder trigger = new TriggerBuilder(RedundantLiteralIndexUpdater.class, ETriggerConcurrency.PARALLEL);
		proxy.createTrigger(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		if (LicenseManager.getInstance().isAuditLicensed()) {
			template.registerConfiguration(this);
			// The option is found by the field's name, so renaming the enabled field requires
			// changing this string too.
			template.registerGlobalOption(getOptionForField("enabled"));
		}
	}
}
