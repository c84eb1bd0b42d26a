package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class for indexes, which give typed access to the data of a single store.
 */
public abstract class IndexBase {

	/** The store holding the data of this index. */
	protected final IStore store;

	/** Constructor. */
	protected IndexBase(IStore store) {
		this.store = store;
	}

	/** Returns the store of this index. */
	public IStore getStore() {
		return store;
	}
}
