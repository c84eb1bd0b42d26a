package org.solmerio.engine.persistence.store.util;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for callbacks that may throw a {@link StorageException}. The first exception thrown
 * during a scan is kept (later entries are skipped) and rethrown by
 * {@link #throwCaughtException()} after the scan.
 */
public abstract class ExceptionHandlingKeyValueCallbackBase implements IKeyValueCallback {

	/** The first exception caught or null. */
	private volatile StorageException caughtException;

	@Override
	public void callback(byte[] key, byte[] value) {
		// Skips the work for entries after the first failure, but the scan itself keeps running.
		if (caughtException != null) {
			return;
		}
		try {
			callbackWithException(key, value);
		} catch (StorageException e) {
			// Scans may call back from several threads; the check under the lock keeps only the
			// first exception.
			synchronized (this) {
				if (caughtException == null) {
					caughtException = e;
				}
			}
		}
	}

	/** Handles a single entry; may throw. */
	protected abstract void callbackWithException(byte[] key, byte[] value) throws StorageException;

	/** Rethrows the first exception caught during the scan, if any. */
	public void throwCaughtException() throws StorageException {
		// Unless this is called after the scan, exceptions from the callback are lost.
		if (caughtException != null) {
			throw caughtException;
		}
	}
}
