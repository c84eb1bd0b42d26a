package eu.cqse.check.framework.typetracker;

import java.util.List;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Tracks the declared variables of a file's entities.
 */
public interface ITypeTracker {

	/** Creates the type resolution for the given top level entities. */
	default ITypeResolution createTypeResolution(List<ShallowEntity> entities) {
		// The root lookup starts empty, so only variables of the given entities are visible.
		return createTypeResolution(entities, new ScopedTypeLookup());
	}

	/**
	 * Creates the type resolution for the given entities, which are nested in a scope with the
	 * variables of the given lookup (e.g. the parameters of the method the entities belong to).
	 */
	ITypeResolution createTypeResolution(List<ShallowEntity> entities, ScopedTypeLookup enclosingScope);
}
