package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/**
 * Abstract base class for message managers that use json files defining all
 * known rules for a tool.
 */
public abstract class RuleBasedMessageManagerBase implements IMessageManager {
	/** The map of rules indexed by the rule id. */
	private final Map<String, Rule> ruleIdToRule;

	/** The name of the finding category. */
	private final String findingCategory;

	/**
	 * Constructs a message manager based on the given category name (which will
	 * be the finding category name for the tool of this message manager) and
	 * the given list of rules json file paths.
	 */
	protected RuleBasedMessageManagerBase(String findingCategory, String... rulesJsonFilePaths)
			throws ProjectConfigurationException {
		this.findingCategory = findingCategory;

		ruleIdToRule = new HashMap<String, Rule>();

		for (String rulesJsonFilePath : rulesJsonFilePaths) {
			// Files are loaded in order, and a later file overrides earlier rules that have the
			// same id.
			loadRules(rulesJsonFilePath);
		}
	}

	/** Loads rules from the given json file. */
	private void loadRules(String rulesJsonFilePath) throws ProjectConfigurationException {
		try {
			// The path is resolved relative to this base class's package, not relative to the
			// subclass.
			String rulesFileContent = Resource.of(RuleBasedMessageManagerBase.class, rulesJsonFilePath).getContent();
			Rule[] rules = JsonUtils.deserializeFromJsonWithNullCheck(rulesFileContent, Rule[].class);

			for (Rule rule : rules) {
				// A rule with a duplicate id replaces the earlier one, and a null id is stored
				// under the null key.
				ruleIdToRule.put(rule.id, rule);
			}
		} catch (SolmeRioException | ResourceException e) {
			// Missing or unparsable rule files surface as a configuration error from the
			// constructor.
			throw new ProjectConfigurationException(e);
		}
	}

	/** Returns all rules. */
	public Collection<Rule> getRules() {
		// This is a live view of the map, not a copy.
		return ruleIdToRule.values();
	}

	/** Returns the rule for the given id or null if no such rule is defined. */
	private Rule getRule(String ruleId) {
		return ruleIdToRule.get(ruleId);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasRule(String ruleId) {
		return ruleIdToRule.containsKey(ruleId);
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingCategoryName() {
		return findingCategory;
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		// An unknown id passes null to the subclass formatter, which then usually throws a
		// NullPointerException.
		return getFindingsGroupNameFor(getRule(ruleId));
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableNameFor(String ruleId) {
		// An unknown id throws a NullPointerException, so check hasRule first.
		return getRule(ruleId).type;
	}

	/** Returns the finding group name currently used for the given rule. */
	public abstract String getFindingsGroupNameFor(Rule rule);

	/** Returns the analysis group name currently used for the given rule. */
	public abstract String getAnalysisGroupNameFor(Rule rule);

	/** Returns the finding enablement currently used for the given rule. */
	public abstract EFindingEnablement getFindingEnablementFor(Rule rule);

	/** Returns the findings descriptor name currently used for the given rule. */
	public String getFindingsDescriptorNameFor(Rule rule) {
		return rule.message + " (" + rule.id + ")";
	}
}
