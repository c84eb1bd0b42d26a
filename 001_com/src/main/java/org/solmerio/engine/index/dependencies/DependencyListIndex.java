package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Maps each file to the files it depends on. A project has two such indexes: the dependencies ("dependencies") and
 * their inverse ("inverse-dependencies").
 */
@Index(name = DependencyListIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class DependencyListIndex extends DependencyIndexBase {

	/** The name of the index. */
	public static final String INDEX_NAME = "dependencies";

	/** Constructor. */
	public DependencyListIndex(IStore store) {
		// The synchronizer holds two instances of this class, one for the dependencies and one for
		// their inverse. They differ only in the store they are given.
		super(store);
	}
}
