package org.solmerio.engine.persistence.store.util;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Wraps a store to offer the string-key conveniences of {@link IStore} on it, passing all calls on
 * unchanged.
 */
public class ConvenientStore extends DelegatingStore {

	/** Constructor. */
	public ConvenientStore(IStore delegate) {
		// Adds no behaviour; every call reaches the delegate unchanged.
		super(delegate);
	}
}
