package org.solmerio.engine.persistence.index.keyed.query.parser;

import org.solmerio.engine.persistence.index.keyed.IKeyedObject;

/**
 * A compiled query condition.
 */
@FunctionalInterface
public interface IQueryPredicate {

	/** Whether the object fulfills the condition. */
	boolean matches(IKeyedObject object);
}
