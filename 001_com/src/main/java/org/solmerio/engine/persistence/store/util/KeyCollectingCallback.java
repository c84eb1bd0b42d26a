package org.solmerio.engine.persistence.store.util;

import java.util.Collection;

import org.solmerio.engine.persistence.store.IKeyValueCallback;

/**
 * Callback that adds every key it sees to a collection.
 */
public class KeyCollectingCallback implements IKeyValueCallback {

	/** The collection keys are added to. */
	private final Collection<byte[]> keys;

	/** Constructor. */
	public KeyCollectingCallback(Collection<byte[]> keys) {
		this.keys = keys;
	}

	@Override
	public void callback(byte[] key, byte[] value) {
		// Scans may deliver keys from several threads. Keys are arrays, so a set keeps duplicates
		// by content.
		synchronized (keys) {
			keys.add(key);
		}
	}
}
