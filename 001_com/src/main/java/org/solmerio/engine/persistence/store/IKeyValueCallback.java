package org.solmerio.engine.persistence.store;

/**
 * Callback for scanning the entries of a store. The callback may be called from several threads
 * at once, so implementations must synchronize where they share state.
 */
@FunctionalInterface
public interface IKeyValueCallback {

	/**
	 * Called for each entry found. For scans of keys only, the value is null.
	 */
	void callback(byte[] key, byte[] value);
}
