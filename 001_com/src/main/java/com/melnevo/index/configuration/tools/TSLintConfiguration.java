/*
 * Configures TSLint on top of NodeJsLinterConfiguration, which receives the bundled rules and
 * categories resource paths. Each project gets an expensive parallel TSLintFindingsSynchronizer
 * trigger carrying the settings file and, when set, the executable path. The linter is probed
 * before that trigger is created. Groups whose names contain "other" or "stylistic" get no quality
 * indicator. Indicators and the two path options are registered only when TSLint is among the
 * selected tools.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.findings.tslint.TSLintFindingsSynchronizer;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.lib.commons.string.StringUtils;

public class TSLintConfiguration extends NodeJsLinterConfiguration {

	public static final String FINDING_CATEGORY = "TSLint";
	private static final String TSLINT_RULES_FILE = "tslint/rules.txt";

	private static final String TSLINT_CATEGORIES_FILE = "tslint/categories.txt";
	/**
	 * Custom settings file for the TSLint analysis. Can be left empty to fall back to the default configuration.
	 */
	@ConfigExposed(name = "TSLint settings file", description = "Absolute path to a custom TSLint settings file", visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	/** Absolute path to the TSLint executable. */
	@ConfigExposed(name = "TSLint executable path", description = "Absolute path to the TSLint executable that is to be used.", visibility = EConfigVisibility.EXPERT)
	public String tslintExecutablePath;

	/** We know the available rules at compile time. Therefore we create all finding descriptors in the constructor. */
	public TSLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.TSLINT, "TSLint", "JavaScript", TSLINT_RULES_FILE, TSLINT_CATEGORIES_FILE);
		// Exposes the two path fields after the parent constructor has set up the findings.
		autoExpose();
	}

	/** We add our TSLint findings synchronizer to every project. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(TSLintFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// The cost is set on the builder before the trigger is created from it.
		trigger.setCost(ETriggerCost.EXPENSIVE);

		// How an empty settings path is handled is left to the inherited addFileParameter; no
		// emptiness check is made here.
		addFileParameter(trigger, "settings-file.file", settingsFile);

		if (!StringUtils.isEmpty(tslintExecutablePath)) {
			// Added only for a non-empty path.
			trigger.addBlockParameter("ts-lint-path.file", tslintExecutablePath);
		}

		// The probe succeeds only on normal termination with return code 0 and an empty stderr.
		// The configured path is passed even when empty, and because the probe runs before
		// createTrigger, an exception from it leaves the trigger out.
		checkLinterAvailable("tslint", tslintExecutablePath,
				process -> process.isNormalTermination() && process.getReturnCode() == 0 && process.getStderr().isEmpty());

		proxy.createTrigger(trigger);
		super.configureProject(proxy);
	}

	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
		// groups containing "other" or "stylistic" are not assigned to any quality indicator
		if (groupName.contains("other") || groupName.contains("stylistic")) {
			return null;
		}
		return super.determineQualityIndicator(template, groupName);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, java.util.Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Returning here also skips the base registration, so nothing from TSLint is added unless
		// TSLint is selected.
		if (!tools.contains(EAnalysisTool.TSLINT)) {
			return;
		}
		super.registerQualityIndicators(template, languages, tools);

		// Both fields were exposed by autoExpose in the constructor, which getOptionForField
		// relies on to find them.
		template.registerGlobalOption(getOptionForField("settingsFile"));
		template.registerGlobalOption(getOptionForField("tslintExecutablePath"));
	}
}
