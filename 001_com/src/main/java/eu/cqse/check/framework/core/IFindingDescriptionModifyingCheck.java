package eu.cqse.check.framework.core;

/**
 * A check whose finding description depends on its option values.
 */
public interface IFindingDescriptionModifyingCheck {

	/** Returns the finding description for the current option values (called after initialization). */
	String computeUpdatedFindingDescription();
}
