package com.melnevo.index.configuration.tools;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * The configuration of PC-Lint rules kinds.
 */
public class PCLintConfiguration extends ToolConfigurationBase {

	/** The category name. */
	public static final String CATEGORY_NAME = "pclint";

	/** the rule messages resource file */
	private static final String PC_LINT_RULES_FILE = "pc-lint/msg.json";

	/** @see PCLintConfiguration */
	public PCLintConfiguration() throws ProjectConfigurationException {
		// A null group suffix is passed here, unlike the other tool configurations.
		super(EAnalysisTool.PC_LINT, CATEGORY_NAME, null);

		try {
			for (PCLintRule rule : loadRules()) {
				registerRuleAsFinding(rule);
			}
		} catch (ResourceException | SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		} catch (NumberFormatException e) {
			// Raised by Integer.parseInt in registerRuleAsFinding when an ID in the JSON is not
			// numeric.
			throw new ProjectConfigurationException("Invalid (non-numeric) rule ID!", e);
		}

		// Runs only after all rules are registered, so every registered finding is covered.
		autoExpose();
	}

	/** Generates a finding for a given rule. */
	private void registerRuleAsFinding(PCLintRule rule) {
		int ruleId = Integer.parseInt(rule.id);

		// Collapses runs of spaces, e.g. "a   b" becomes "a b", before the text forms the finding
		// name.
		rule.text = rule.text.replaceAll(" +", " ");

		String findingName = "Rule " + ruleId + ": " + rule.text;
		String findingDescription = rule.commentary + " (PC-lint rule " + ruleId + ")";

		FindingDescriptor finding = new FindingDescriptor(findingName, EAnalysisTool.PC_LINT,
				EnumSet.of(ELanguage.CPP), determineColor(ruleId),
				findingDescription);
		finding.setPropertyDescription("Rule ID", "The PC-lint rule ID");
		// Keyed by the raw ID string, while the name uses the parsed number.
		registerFinding(finding, getGroup(determineGroupName(ruleId)), rule.id);
	}

	/** Determines the finding group of a rule based on its id. */
	private static String determineGroupName(int ruleId) {
		String language = " (C)";
		if (isCppRule(ruleId)) {
			// C++ ids are shifted into the C ranges, e.g. 1540 becomes 540, a "PC-lint warnings
			// (C++)" rule.
			ruleId -= 1000;
			language = " (C++)";
		}

		if (ruleId < 200) {
			return "PC-lint syntax errors" + language;
		} else if (ruleId < 300) {
			return "PC-lint internal errors" + language;
		} else if (ruleId < 400) {
			return "PC-lint fatal errors" + language;
		} else if (ruleId < 700) {
			return "PC-lint warnings" + language;
		} else if (ruleId < 900) {
			return "PC-lint informational" + language;
		}
		return "PC-lint notes"
				+ language;
	}

	/** Determines the color of the quality indicator of a rule based on its id. */
	private static EFindingEnablement determineColor(int ruleId) {
		if (isCppRule(ruleId)) {
			// Same shift as for groups, so 1401 is yellow like 401, and 1300 is red like 300.
			ruleId -= 1000;
		}

		if (ruleId < 400) {
			return EFindingEnablement.RED;
		} else if (ruleId < 700) {
			return EFindingEnablement.YELLOW;
		}
		return EFindingEnablement.OFF;
	}

	/** Returns true if rule id originates from C++ language, false for C language. */
	private static boolean isCppRule(int ruleId) {
		// Both bounds are exclusive: 1000 itself and 2000 or above count as C rules and are not
		// shifted.
		return ruleId > 1000 && ruleId < 2000;
	}

	/** {@inheritDoc} */
	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
		// Quality indicators are only created for error and warning findings.
		if (!groupName.contains("error") && !groupName.contains("warn")) {
			return null;
		}

		return super.determineQualityIndicator(template, groupName);
	}

	/**
	 * We only create this finding category if PC-Lint available for C(++).
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate model, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Requires both C++ and the PC-lint tool to be selected; otherwise nothing is registered.
		if (!languages.contains(ELanguage.CPP) || !tools.contains(EAnalysisTool.PC_LINT)) {
			return;
		}

		super.registerQualityIndicators(model, languages, tools);
	}

	/** Returns the PC-Lint executable to use if it is not configured. */
	public static String getFallbackPCLintExecutable() {
		if (SystemUtils.isWindows()) {
			return "lint-nt.exe";
		}
		return "gcclint";
	}

	/** Loads the rules from the resource file. */
	private static PCLintRule[] loadRules() throws SolmeRioException {
		String content = Resource.of(PCLintConfiguration.class, PC_LINT_RULES_FILE).getContent();
		return JsonUtils.deserializeFromJsonWithNullCheck(content, PCLintRule[].class);
	}

	/**
	 * Represents a PC-lint rule in the respective resource file.
	 */
	private static final class PCLintRule {
		/**
		 * The text describing the problem (with varying whitespace, will be normalized
		 * when the finding is registered)
		 */
		@JsonProperty("TEXT")
		public String text;

		/**
		 * The ID, which can have values greater than 1000, which means it is in the C++
		 * variant.
		 */
		@JsonProperty("ID")
		public String id;

		/**
		 * A more specific description of the problem.
		 */
		@JsonProperty("COMMENTARY")
		public String commentary;
	}

}
