/*
 * Configures ABAPLint, a Node.js-based linter, by passing its tool id, finding category, the
 * "ABAP" label and the rule and category resource paths to NodeJsLinterConfiguration. The two
 * public path fields hold user-set values that later feed the trigger. configureProject builds a
 * parallel, expensive trigger for ABAPLintFindingsSynchronizer, attaches both paths, checks that
 * the linter can run, and creates the trigger before handing over to the superclass.
 * registerQualityIndicators adds the two paths as global options only when ABAPLint is among the
 * selected tools.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.findings.abaplint.ABAPLintFindingsSynchronizer;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;

/** Configuration of an ABAPLint analysis run. */
public class ABAPLintConfiguration extends NodeJsLinterConfiguration {

	/** Finding category used by ABAPLint */
	public static final String ABAPLINT_FINDING_CATEGORY = "ABAPLint";

	/** Path for reading the rule definitions. */
	private static final String ABAPLINT_RULES_FILE = "abaplint/rules.txt";

	/** Path for reading the category definitions. */
	private static final String ABAPLINT_CATEGORIES_FILE = "abaplint/categories.txt";

	/** Path to a custom ABAPLint settings file. */
	@ConfigExposed(name = "ABAPLint config file", description = "Absolute path to a custom ABAPLint settings file. If an abaplint.json config file exists in the project, it will be used by default. If no file is specified here or in the project the default abaplint config will be used.", //
			visibility = EConfigVisibility.EXPERT)
	public String configFile;

	/** ABAPLint executable path */
	@ConfigExposed(name = "ABAPLint cli executable path", description = "Absolute path to the ABAPLint cli executable that is to be used.", //
			visibility = EConfigVisibility.EXPERT)
	public String abaplintExecutablePath;

	/** Constructor. */
	public ABAPLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.ABAPLINT, ABAPLINT_FINDING_CATEGORY, "ABAP", ABAPLINT_RULES_FILE,
				ABAPLINT_CATEGORIES_FILE);
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(ABAPLintFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);

		// Each path goes to the trigger under its own key, "configFile.file" or
		// "abaplintExecutablePath.file", and may still be null or empty here if the user left it
		// unset.
		addFileParameter(triggerBuilder, "configFile.file", configFile);
		addFileParameter(triggerBuilder, "abaplintExecutablePath.file", abaplintExecutablePath);

		// The availability check passes only if the process ended normally, returned 0 and wrote
		// nothing to stderr, so a run that succeeds but prints a warning to stderr still fails it.
		checkLinterAvailable("abaplint", abaplintExecutablePath,
				result -> result.isNormalTermination() && result.getReturnCode() == 0 && result.getStderr().isEmpty());

		// The ABAPLint trigger is created before the superclass configures the project, so the
		// superclass sees it already in place.
		proxy.createTrigger(triggerBuilder);
		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Returning early skips both the base indicators and the two global options, so ABAPLint
		// settings only appear in templates that select this tool.
		if (!tools.contains(EAnalysisTool.ABAPLINT)) {
			return;
		}
		super.registerQualityIndicators(template, languages, tools);
		template.registerGlobalOption(getOptionForField("configFile"));
		template.registerGlobalOption(getOptionForField("abaplintExecutablePath"));
	}
}
