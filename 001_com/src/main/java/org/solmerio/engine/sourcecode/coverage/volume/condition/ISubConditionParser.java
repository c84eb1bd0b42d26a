package org.solmerio.engine.sourcecode.coverage.volume.condition;

import java.util.List;

/** Splits a condition into its sub conditions. */
public interface ISubConditionParser {

	/**
	 * Returns the sub conditions joined by boolean operators in the condition, without constant
	 * ones (e.g. "true"). A condition without boolean operators is its own only sub condition.
	 */
	List<Condition> getSubConditions(Condition condition);
}
