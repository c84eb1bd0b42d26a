package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Abstract class for linters based on NodeJs. It sets sensible defaults for
 * categories and red findings.
 */
public abstract class NodeJsLinterConfiguration extends ToolConfigurationBase {

	/** Separator between columns of the global tool rules file. */
	protected static final String RULE_SEPARATOR = ":#:";

	/** "other" category. */
	protected static final String OTHER_CATEGORY = "other";

	/** "stylistic" category. */
	protected static final String STYLISTIC_CATEGORY = "stylistic";

	/** "error" category. */
	protected static final String ERROR_CATEGORY = "error";

	/** Maps individual rules to categories. */
	private final Map<String, String> ruleIdToCategoryMapping = new HashMap<>();

	/** The name of the category that shall be shown for the findings */
	private String categoryName;

	/** Constructor providing the category name. */
	public NodeJsLinterConfiguration(EAnalysisTool analysisTool, String categoryName, String analysisGroupSuffix,
			String linterRules, String linterCategories) throws ProjectConfigurationException {
		super(analysisTool, categoryName, analysisGroupSuffix);

		this.categoryName = categoryName;

		Resource linterRulesResource = Resource.of(NodeJsLinterConfiguration.class, linterRules);
		Resource linterCategoriesResource = Resource.of(NodeJsLinterConfiguration.class, linterCategories);
		try {
			// Categories must be read before rules, because readRules looks up each rule's
			// category from the mapping filled here.
			readCategories(linterCategoriesResource.getLines());
			readRules(linterRulesResource.getLines());
		} catch (ResourceException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** Reads the rules from the given file content. */
	private void readRules(List<String> contentLines) {
		for (String line : contentLines) {
			// Lines without the separator fail the assertion; blank lines are not skipped.
			CCSMAssert.isTrue(line.contains(RULE_SEPARATOR), "No rule found in this line: " + line);

			String[] parts = line.split(RULE_SEPARATOR);

			String ruleId = parts[0];
			// Rules missing from the categories file fall into "other", e.g. "ESLint other" for a
			// category name of "ESLint".
			String category = categoryName + " " + getCategory(ruleId);
			// Subclasses may move the description column; the index must be below the column count
			// or the split throws.
			String description = parts[getRuleDescriptionIndex()];

			CCSMAssert.isFalse(description.length() == 0, "Every finding type should have a description.");

			createFindingType(ruleId, description, category);
		}
	}

	/** Returns the index of the rule description column of the linter rules file. Defaults to 1. */
	protected int getRuleDescriptionIndex() {
		return 1;
	}

	/** Creates a new finding type. */
	private void createFindingType(String ruleId,
			String description, String category) {
		FindingDescriptor descriptor = new FindingDescriptor(
				ruleId, tool, EnumSet.of(ELanguage.JAVASCRIPT), getFindingEnablement(ruleId),
				description);

		AnalysisGroupDescriptor group = getGroup(category);

		registerFinding(descriptor, group, ruleId);
	}

	/**
	 * By default, error-category rules are red, all other rules are yellow.
	 */
	protected EFindingEnablement getFindingEnablement(String ruleId) {
		// Rules without a category default to the empty string here, so they are yellow, not red.
		if (getRuleIdToCategoryMapping().getOrDefault(ruleId, "")
				.equals(ERROR_CATEGORY)) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}

	/** Returns the category of the given rule. */
	private String getCategory(String ruleId) {
		String category = ruleIdToCategoryMapping.get(ruleId);
		return StringUtils.defaultIfNull(category, OTHER_CATEGORY);
	}

	/** Returns the rule-to-category mapping. */
	protected Map<String, String> getRuleIdToCategoryMapping() {
		return ruleIdToCategoryMapping;
	}

	/** Builds a mapping from rules to their categories. */
	protected void readCategories(List<String> categoriesFileContent) {
		for (String line : categoriesFileContent) {
			// Expects "category:rule1,rule2"; a line without ':' throws on parts[1]. A rule listed
			// twice keeps the last category.
			String[] parts = line.split(":");
			String category = parts[0];
			String[] rules = parts[1].split(",");
			for (String rule : rules) {
				ruleIdToCategoryMapping.put(rule, category);
			}
		}
	}

	/** Throws if the given linter can't be found. */
	protected static void checkLinterAvailable(String linterName, String patchedLinterPath,
			Predicate<ProcessUtils.ExecutionResult> linterAvailablePredicate)
			throws ProjectConfigurationException {
		AnalysisToolsConfigurationUtils.checkProgramAvailability(linterName, patchedLinterPath,
				linterAvailablePredicate, true, false);
	}
}
