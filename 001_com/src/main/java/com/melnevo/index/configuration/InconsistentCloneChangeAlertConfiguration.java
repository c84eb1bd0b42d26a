/*
 * Registers an advanced option for alerting on inconsistent clone changes and, at project setup,
 * adds an output-isolated trigger running InconsistentCloneChangeAlerter. The option joins the
 * "Cloning" group only if that group exists. The trigger is created only when a CloneSynchronizer
 * trigger has already been created for the project and the option is enabled, which is why the
 * cloning configuration is declared as a requirement.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.commit_alert.clone.InconsistentCloneChangeAlerter;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.code_clones.CloneSynchronizer;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.CloningConfiguration;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration for the alert presented if cloned code is changed inconsistently.
 */
public class InconsistentCloneChangeAlertConfiguration extends AnalysisConfigurationBase {

	/**
	 * Defaults to true, so the alert trigger is set up unless a project turns it off.
	 */
	@ConfigExposed(name = "Alert inconsistent changes", description = "Whether to add alerts for inconsistent clone changes.", visibility = EConfigVisibility.ADVANCED)
	private boolean alertInconsistentChanges = true;

	/** Constructor */
	public InconsistentCloneChangeAlertConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);

		// The lookup can return null when no "Cloning" group is registered; the option is then
		// left out of any group rather than failing.
		AnalysisGroupDescriptor cloningAnalysisGroup = template.getAnalysisGroup("Cloning");
		if (cloningAnalysisGroup != null) {
			cloningAnalysisGroup.add(getOptionForField("alertInconsistentChanges"));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The check matches the trigger by the CloneSynchronizer simple class name. If no such
		// trigger exists yet, nothing is created even when the flag is on.
		if (proxy.isTriggerAlreadyCreated(CloneSynchronizer.class.getSimpleName()) && alertInconsistentChanges) {
			createCloneAlertTrigger(proxy);
		}
	}

	/** Create the {@link InconsistentCloneChangeAlerter} trigger */
	private static void createCloneAlertTrigger(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(InconsistentCloneChangeAlerter.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// Merging input deltas is enabled, passed as the string "true" because scheduling
		// parameters take string values.
		triggerBuilder.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true));
		proxy.createTrigger(triggerBuilder);
	}

	/** {@inheritDoc} */
	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Declares the dependency on the cloning configuration, whose trigger the check in
		// configureProject looks for.
		return Collections.singletonList(CloningConfiguration.class);
	}

}
