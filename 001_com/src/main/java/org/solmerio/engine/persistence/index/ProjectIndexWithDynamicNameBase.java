package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class for project indexes of which a project may have several instances, each in a store
 * with its own name (given when the index is added to the schema and when it is opened).
 */
public abstract class ProjectIndexWithDynamicNameBase extends IndexBase implements IProjectIndex {

	/** Constructor. */
	protected ProjectIndexWithDynamicNameBase(IStore store) {
		// getName reads the class's Index annotation, so it gives the same name for every
		// instance.
		super(store);
	}
}
