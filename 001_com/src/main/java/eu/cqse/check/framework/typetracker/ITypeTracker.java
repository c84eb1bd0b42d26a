package eu.cqse.check.framework.typetracker;

import java.util.List;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Tracks the declared variables of a file's entities.
 */
public interface ITypeTracker {

	/** Creates the type resolution for the given top level entities. */
	ITypeResolution createTypeResolution(List<ShallowEntity> entities);
}
