package com.melnevo.index.configuration.tools.message;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Abstract base class for message managers that use json files defining all
 * known rules for a tool whose IDs have a common prefix (e.g., "CS" for C#
 * rules).
 */
public abstract class RulePrefixMessageManagerBase extends RuleBasedMessageManagerBase {

	/** The rule ID prefix */
	private final String rulePrefix;

	/**
	 * Constructs a message manager based on the given category name (which will
	 * be the finding category name for the tool of this message manager) and
	 * the given list of rules json file paths.
	 */
	protected RulePrefixMessageManagerBase(String findingCategory, String rulePrefix, String... rulesJsonFilePaths)
			throws ProjectConfigurationException {
		// The prefix is only stored and is not used to filter which rules get loaded.
		super(findingCategory, rulesJsonFilePaths);
		// The rules are already loaded before the prefix is assigned, so code run during loading
		// sees a null prefix.
		this.rulePrefix = rulePrefix;
	}

	/** Returns the ID prefix of the rules that this manager manages. */
	public String getRulePrefix() {
		return rulePrefix;
	}

}
