package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Astree specific message related behavior. */
public class AstreeMessageManager extends RuleBasedMessageManagerBase {

	/** Path to JSON file with Astree rules. */
	private static final String ASTREE_RULES_JSON_FILE = "astree/rules.json";

	/** The category name to use for Astree-specific rules. */
	private static final String CATEGORY_NAME = "Astree";

	/** The singleton instance. */
	private static AstreeMessageManager instance;

	/** Constructor. */
	public AstreeMessageManager() throws ProjectConfigurationException {
		// The constructor is public, so callers can create more managers besides the singleton,
		// and each one loads the rules file again.
		super(CATEGORY_NAME, ASTREE_RULES_JSON_FILE);
	}

	/** Returns the singleton instance. */
	public static synchronized AstreeMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new AstreeMessageManager();
		}
		return instance;
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		// For example, message "Division by zero" and id "A12" give "Division by zero (A12)".
		return rule.message + " (" + rule.id + ")";
	}

	/** {@inheritDoc} */
	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		return rule.category;
	}

	/** {@inheritDoc} */
	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// Any category containing "error" in any case, such as "Runtime Error", maps to red. A
		// null category throws a NullPointerException.
		if (rule.category.toLowerCase().contains("error")) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}
}
