package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Maps each (global) variable to the keys (e.g. files or methods) that write it. */
@Index(name = VariableWriteDependencyIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class VariableWriteDependencyIndex extends DependencyIndexBase {

	/** The name of the index. */
	public static final String INDEX_NAME = "variable-write-dependencies";

	/** Constructor. */
	public VariableWriteDependencyIndex(IStore store) {
		// Only the name and storage options are defined here; all other behaviour comes from
		// DependencyIndexBase.
		super(store);
	}
}
