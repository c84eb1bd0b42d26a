package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Callback for store scans that collects the deserialized values. A failure to deserialize is kept and thrown by
 * {@link #getResultOrThrowException()}.
 */
public class ResultListCallback<T> extends ExceptionHandlingKeyValueCallbackBase {

	/** The collected values. */
	private final List<T> result = new ArrayList<>();

	@Override
	protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
		// Deserialized outside the lock to keep the locked section short.
		T deserialized = convert(value);
		// The lock keeps the ArrayList consistent if callbacks arrive on several threads.
		synchronized (result) {
			result.add(deserialized);
		}
	}

	/** Converts a stored value. */
	protected T convert(byte[] value) throws StorageException {
		return StorageUtils.deserialize(value);
	}

	/** Returns the collected values or throws the exception that occurred during the scan. */
	public List<T> getResultOrThrowException() throws StorageException {
		// Throws before returning anything, so a partly collected list is never handed out after a
		// failure.
		throwCaughtException();
		synchronized (result) {
			// A copy, so the caller is unaffected by later additions.
			return new ArrayList<>(result);
		}
	}
}
