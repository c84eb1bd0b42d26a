/*
 * Configures the RAEX analysis for C#: rules come from the RAEX message manager through the
 * rule-based base class, and every rule is assigned the C# language. At project configuration a
 * parallel trigger running RaexFindingsSynchronizer is built with the configured executable path.
 * The executable is probed before that trigger is handed to the project proxy. The path field is
 * also offered as a global option.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.RaexMessageManager;
import com.melnevo.index.findings.RaexFindingsSynchronizer;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Wraps {@link ToolConfigurationBase} for the RAEX tool configuration. */
public class RaexConfiguration extends RuleBasedToolConfigurationBase {

	/** Executable name. */
	public static final String RAEX_EXECUTABLE_NAME = "raex.exe";

	/** Absolute path to the RAEX executable. */
	@ConfigExposed(name = "RAËX executable path", description = "Absolute path to the RAËX (Roslyn Analyzer Executor) executable.")
	public String raexExePath;

	/** Constructor. */
	public RaexConfiguration() throws ProjectConfigurationException {
		// Finding registration for all RAEX rules happens inside this super call, before
		// autoExpose runs; the null suffix is passed on unchanged.
		super(RaexMessageManager.getInstance(), EAnalysisTool.RAEX, null);
		// Auto-expose fields
		autoExpose();
	}

	/**
	 * We add our raex-findings-synchronizer to every project. It also checks that the raex executable is available.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(RaexFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameter("raex-executable.path", raexExePath);

		// The probe succeeds only when the process ends normally with return code 1 and its stderr
		// mentions "raex". Because it runs before createTrigger, an exception from it leaves the
		// project without this trigger.
		AnalysisToolsConfigurationUtils.checkProgramAvailability(RAEX_EXECUTABLE_NAME, raexExePath,
				result -> result.isNormalTermination() && result.getReturnCode() == 1
						&& result.getStderr().contains("raex"),
				false, true);
		proxy.createTrigger(trigger);
		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		super.registerQualityIndicators(template, languages, tools);
		// Adds raexExePath as a global option on top of whatever the base class registers.
		template.registerGlobalOption(getOptionForField("raexExePath"));
	}

	@Override
	protected ELanguage getSupportedLanguage(Rule rule) {
		// Every RAEX rule is treated as C#, whatever its own language field says.
		return ELanguage.CS;
	}

}
