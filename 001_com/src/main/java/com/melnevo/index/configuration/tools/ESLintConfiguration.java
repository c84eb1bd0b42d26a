package com.melnevo.index.configuration.tools;

import com.melnevo.index.findings.eslint.ESLintFindingsSynchronizer;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.HashMap;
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

/**
 * Configuration for the ESLinter. ESLint identifies problematic patterns found in ECMAScript/JavaScript code.
 */
public class ESLintConfiguration extends NodeJsLinterConfiguration {

	/**
	 * The category under which the ESLint findings are listed in the issue explorer. May be used in other places where
	 * ESLint findings should be displayed in a special category.
	 */
	public static final String ES_LINT_FINDING_CATEGORY = "ESLint";

	/**
	 * This resource and the categories file are passed to the superclass constructor, which builds
	 * the finding types from them.
	 */
	private static final String ESLINT_RULES_FILE = "eslint/rules.txt";
	private static final String ESLINT_CATEGORIES_FILE = "eslint/categories.txt";

	/**
	 * The path to a custom eslint settings file, which users may specify in their project configuration.
	 */
	@ConfigExposed(name = "ESLint settings file", description = "Absolute path to a custom ESLint settings file", visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	/**
	 * When left empty, no es-lint-path.file parameter is added to the trigger.
	 */
	@ConfigExposed(name = "ESLint executable path", description = "Absolute path to the ESLint executable that is to be used.", visibility = EConfigVisibility.EXPERT)
	public String eslintExecutablePath;

	/** List of eslint rules and how they should be enabled differently from the default enablement */
	private static final HashMap<String, EFindingEnablement> ENABLEMENT_OVERRIDE = new HashMap<>();

	static {
		// These four rules override the default enablement. Rules not in this map fall back to the
		// superclass.
		ENABLEMENT_OVERRIDE.put("comma-dangle", EFindingEnablement.YELLOW);
		ENABLEMENT_OVERRIDE.put("no-extra-semi", EFindingEnablement.YELLOW);
		ENABLEMENT_OVERRIDE.put("no-irregular-whitespace", EFindingEnablement.YELLOW);
		ENABLEMENT_OVERRIDE.put("no-unreachable", EFindingEnablement.YELLOW);
	}

	/**
	 * The constructor throws ProjectConfigurationException.
	 */
	public ESLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.ESLINT, "ESLint", "JavaScript", ESLINT_RULES_FILE, ESLINT_CATEGORIES_FILE);

		// autoExpose is called after super(), so the @ConfigExposed fields above are declared
		// before it runs.
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The trigger is parallel and marked expensive.
		TriggerBuilder triggerBuilder = new TriggerBuilder(ESLintFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);

		// An empty or unset settings file skips both the existence check and the parameter.
		if (!StringUtils.isEmpty(settingsFile)) {
			// The path is checked when the project is configured, not when the trigger runs. A
			// path missing at this moment rejects the whole configuration.
			if (!new File(settingsFile).exists()) {
				throw new ProjectConfigurationException(
						"Specified settingsfile could not be found: " + settingsFile);
			}

			// The parameter is added only after the file has passed the existence check.
			triggerBuilder.addBlockParameter("settings-file.file", settingsFile);
		}

		if (!StringUtils.isEmpty(eslintExecutablePath)) {
			triggerBuilder.addBlockParameter("es-lint-path.file", eslintExecutablePath);
		}

		// This runs after the trigger parameters are set but before the trigger is created. The
		// lambda receives the result of running the linter, and the check accepts it only if the
		// return code is 0 and stdout does not contain "eslint".
		checkLinterAvailable("eslint", eslintExecutablePath,
				(result) -> result.getReturnCode() == 0 && !result.getStdout().contains("eslint"));

		// The ESLint trigger is created before the superclass adds its own configuration to the
		// same proxy.
		proxy.createTrigger(triggerBuilder);
		super.configureProject(proxy);
	}

	/**
	 * Returns the enablement for the given finding type. The rules "comma-dangle", "no-extra-semi",
	 * "no-irregular-whitespace" and "no-unreachable" are explicitly enabled as yellow; all other rules use the
	 * enablement of the super class.
	 */
	@Override
	protected EFindingEnablement getFindingEnablement(String ruleId) {
		// Values put into the map are never null, so get returns the override whenever containsKey
		// is true.
		if (ENABLEMENT_OVERRIDE.containsKey(ruleId)) {
			return ENABLEMENT_OVERRIDE.get(ruleId);
		}

		return super.getFindingEnablement(ruleId);
	}

	/**
	 * Returns a {@link QualityIndicatorTemplate} to use per finding type. For some finding types we do not want to
	 * register a general quality indicator but rather let ESLint decide which findings should be enabled. Therefore we
	 * do not register a quality indicator for the \"other\" category and the \"strict\" category, which will depend
	 * exclusively on ESLint.
	 */
	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template,
			String groupName) {
		// This is a case-sensitive substring match. Any group name containing "other" or "strict"
		// anywhere is excluded, not only groups with exactly those names.
		if (!groupName.contains("other") && !groupName.contains("strict")) {
			return super.determineQualityIndicator(template, groupName);
		}
		// Returning null means no quality indicator is registered for this group.
		return null;
	}

	/**
	 * Registers the quality indicators for ESLint.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// If ESLint is not among the selected tools, nothing is registered, not even the global
		// options below.
		if (!tools.contains(EAnalysisTool.ESLINT)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);

		// The field names must match the field identifiers exactly, because getOptionForField
		// looks them up by these names.
		template.registerGlobalOption(getOptionForField("settingsFile"));
		template.registerGlobalOption(getOptionForField("eslintExecutablePath"));
	}
}
