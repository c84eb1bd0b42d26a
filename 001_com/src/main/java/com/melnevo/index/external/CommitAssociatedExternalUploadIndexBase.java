package com.melnevo.index.external;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class for indices which are aware of commits.
 * 
 */
public abstract class CommitAssociatedExternalUploadIndexBase<COMMIT extends CommitAssociatedObjectBase>
		extends ExternalUploadIndexBase<COMMIT> {

	/** Constructor. */
	protected CommitAssociatedExternalUploadIndexBase(IStore store) {
		// Only passes the store to the base class.
		super(store);
	}
}
