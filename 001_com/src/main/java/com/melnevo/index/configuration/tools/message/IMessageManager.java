package com.melnevo.index.configuration.tools.message;

/**
 * Tool specific message related behavior.
 */
public interface IMessageManager {
	/** Returns the finding category name of the tool. */
	public String getFindingCategoryName();

	/** Returns the finding group name currently used for the given rule id. */
	public String getFindingsGroupNameFor(String ruleId);

	/** Checks if a certain rule is defined. */
	public boolean hasRule(String ruleId);

	/**
	 * Returns the readable name of the rule with the given rule id.
	 */
	public String getReadableNameFor(String ruleId);
}
