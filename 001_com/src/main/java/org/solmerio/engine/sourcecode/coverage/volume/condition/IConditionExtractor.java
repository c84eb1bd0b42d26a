package org.solmerio.engine.sourcecode.coverage.volume.condition;

import org.solmerio.engine.core.core.SolmeRioException;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Extracts the condition of a conditional statement. */
public interface IConditionExtractor {

	/** Returns the condition of the statement, or {@code null} if it has none that can be found. */
	Condition extractCondition(ShallowEntity statement) throws SolmeRioException;
}
