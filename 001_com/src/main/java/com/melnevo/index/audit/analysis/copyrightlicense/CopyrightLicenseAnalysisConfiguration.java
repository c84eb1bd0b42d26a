package com.melnevo.index.audit.analysis.copyrightlicense;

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
 * Project configuration for execute Copyright License analysis.
 */
public class CopyrightLicenseAnalysisConfiguration extends AnalysisConfigurationBase {

	@ConfigExposed(name = "Enable Copyright License Analysis", description = "Enable Copyright License Analysis")
	public boolean enabled = false;

	/** Constructor */
	public CopyrightLicenseAnalysisConfiguration() {
		// Runs in the constructor so the ConfigExposed fields are set up before getOptionForField
		// looks them up.
		autoExpose();
	}

	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// A disabled analysis adds neither the index nor the trigger to the project.
		if (!enabled) {
			return;
		}

		proxy.createProjectIndex(CopyrightLicenseIndex.class);

		TriggerBuilder incrementalUpdate = new TriggerBuilder(CopyrightLicenseIndexUpdater.class,
				ETriggerConcurrency.PARALLEL);
		proxy.createTrigger(incrementalUpdate);
	}

	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// Without the audit license the configuration and its option are not registered at all.
		if (LicenseManager.getInstance().isAuditLicensed()) {
			template.registerConfiguration(this);

			template.registerGlobalOption(getOptionForField("enabled"));
		}
	}
}
