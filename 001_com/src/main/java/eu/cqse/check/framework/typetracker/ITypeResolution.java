package eu.cqse.check.framework.typetracker;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The result of type tracking: the variables visible at each entity.
 */
public interface ITypeResolution {

	/** Returns the lookup of the variables visible at (and declared by) the entity. */
	ScopedTypeLookup getTypeLookup(ShallowEntity entity);
}
