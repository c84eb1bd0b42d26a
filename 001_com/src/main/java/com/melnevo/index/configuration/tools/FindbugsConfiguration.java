/*
 * Builds the FindBugs finding catalog at construction: rule ids come from the
 * FindbugsMessageManager singleton, are sorted, stripped of IGNORED_FINDINGS and filtered by
 * category and short description. Each remaining rule becomes a Java-only FindingDescriptor whose
 * name is its trimmed short description. Its default enablement comes from its id prefix and its
 * analysis group from its category, with "other" and "experimental" categories folded into
 * Correctness by the getGroup override.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.report.findbugs.FindbugsMessageManager;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The findbugs rule kinds configuration
 */
public class FindbugsConfiguration extends ToolConfigurationBase {

	/**
	 * Tested only after RED_RULE_PREFIXES, so an id starting with "RCN" also matches "RC" here but
	 * ends up red, because the red list is checked first.
	 */
	private static final String[] YELLOW_RULE_PREFIXES = new String[] { "BC", "BX", "DLS", "DMI", "EC", "EI", "ES",
			"EQ_CHECK", "EQ_SELF", "FI", "HE", "ICAST", "NS", "OBL", "ODR", "RC", "RV", "SBSC", "SE_BAD", "ST", "UG",
			"UWF", "URF" };

	/**
	 * Rule ids removed before any filtering, so they never become findings, whatever their
	 * category or description.
	 */
	private static final HashSet<String> IGNORED_FINDINGS = CollectionUtils.asHashSet(
			"NP_NULL_PARAM_DEREF_ALL_TARGETS_DANGEROUS", "BRSA_BAD_RESULTSET_ACCESS", "IS_INCONSISTENT_SYNC",
			"NP_NULL_INSTANCEOF", "BIT_SIGNED_CHECK", "BIT_IOR",
			"NM_WRONG_PACKAGE_INTENTIONAL", "DP_DO_INSIDE_DO_PRIVILEDGED",
			"DMI_INVOKING_TOSTRING_ON_ARRAY", "NM_FUTURE_KEYWORD_USED_AS_IDENTIFIER",
			"NP_METHOD_PARAMETER_TIGHTENS_ANNOTATION");

	private static final String[] RED_RULE_PREFIXES = {
			"NP_ALWAYS", "NP_GUARANTEED", "NP_LOAD", "NP_NULL", "NP_UNWRITTEN", "FE", "IL", "OS", "RCN", "XSS" };

	/** constructor */
	public FindbugsConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.FINDBUGS, "FindBugs", EAnalysisTool.FINDBUGS.getName());

		try {
			FindbugsMessageManager findbugsMessages = FindbugsMessageManager.getInstance();
			Set<String> descriptorNames = new HashSet<>();

			// Sorting fixes the registration order, and with it which of two rules the duplicate
			// check reports, independent of the order the manager returns.
			List<String> ruleIds = CollectionUtils.sort(findbugsMessages.getRuleIds());
			ruleIds.removeAll(IGNORED_FINDINGS);

			for (String ruleId : ruleIds) {
				String category = findbugsMessages.getCategory(ruleId);
				// Trimmed because this text is both the descriptor name and the registration key;
				// names differing only in surrounding whitespace therefore count as duplicates.
				String descriptorName = findbugsMessages.getShortDescription(ruleId).trim();

				if (!isIncluded(category, descriptorName)) {
					continue;
				}

				// Runs before the descriptor is built, so a repeated description aborts the whole
				// constructor instead of registering a second finding under the same name.
				checkForDuplicateDescriptorName(descriptorName, descriptorNames, ruleId);

				FindingDescriptor finding = new FindingDescriptor(descriptorName, EAnalysisTool.FINDBUGS,
						EnumSet.of(ELanguage.JAVA), getDefaultFindingEnablement(ruleId),
						findbugsMessages.getDetailedDescription(ruleId));

				registerFinding(finding, getGroup(category), descriptorName);
			}

		} catch (SolmeRioException e) {
			// Failures from the message manager lookups surface as configuration errors, so a
			// caller only has to handle ProjectConfigurationException.
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * We apply the descriptions as model names, so they need to be unique. If not,
	 * the duplicates should be handled explicitly.
	 */
	private static void checkForDuplicateDescriptorName(String descriptorName, Set<String> descriptorNames,
			String ruleId)
			throws ProjectConfigurationException {
		// Set.add returns false when the name is already present; the set is local to one
		// constructor run, so uniqueness is checked only among FindBugs rules.
		if (!descriptorNames.add(descriptorName)) {
			throw new ProjectConfigurationException("Findbugs configuration contains rule '" + ruleId
					+ "' with duplicate description: " + descriptorName
					+ ". This case should have been explicitly handled.");
		}
	}

	/**
	 * Determines if a finding should be included in the configuration.
	 */
	private static boolean isIncluded(String category, String descriptorName) {
		if (category.equals("Bogus random noise")) {
			return false;
		}
		// Experimental rules survive only if their description starts with "Method"; getGroup
		// later moves them into the Correctness group.
		if (category.equals("Experimental") && !descriptorName.startsWith("Method")) {
			return false;
		}
		if (descriptorName.startsWith("Testing") || descriptorName.equals("Unknown bug pattern")) {
			return false;
		}
		return true;
	}

	/** Determines the default enablement of a rule based on its id prefix. */
	private static EFindingEnablement getDefaultFindingEnablement(String ruleId) {
		// Ids matching neither prefix list are still registered, just with enablement OFF rather
		// than dropped.
		if (StringUtils.startsWithOneOf(ruleId, RED_RULE_PREFIXES)) {
			return EFindingEnablement.RED;
		}
		if (StringUtils.startsWithOneOf(ruleId, YELLOW_RULE_PREFIXES)) {
			return EFindingEnablement.YELLOW;
		}
		return EFindingEnablement.OFF;
	}

	/** @see ToolConfigurationBase#getGroup(String) */
	@Override
	protected AnalysisGroupDescriptor getGroup(String findbugsCategory) {
		// Lowercased so the prefix test ignores case; for example "Experimental" becomes
		// "experimental", matches, and is looked up as "Correctness" by the base class.
		if (StringUtils.startsWithOneOf(findbugsCategory.toLowerCase(), new String[] { "other", "experimental" })) {
			findbugsCategory = "Correctness";
		}
		return super.getGroup(findbugsCategory);
	}

}
