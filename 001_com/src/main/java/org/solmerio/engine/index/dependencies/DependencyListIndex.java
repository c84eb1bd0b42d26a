package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Maps each file to the files it depends on. A project has two such indexes: the dependencies ("dependencies") and
 * their inverse ("inverse-dependencies").
 */
public class DependencyListIndex extends DependencyIndexBase {

	/** Constructor. */
	public DependencyListIndex(IStore store) {
		super(store);
	}
}
