package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for stores that keep the keys of the underlying store but transform each value on
 * its way in and out (e.g. compression or encryption). Null values are passed unchanged.
 */
public abstract class ValueTransformingStoreBase extends DelegatingStore {

	/** Constructor. */
	protected ValueTransformingStoreBase(IStore delegate) {
		super(delegate);
	}

	/** Converts a value as given by the user to the form kept in the underlying store. */
	protected abstract byte[] encodeValue(byte[] value) throws StorageException;

	/** Converts a value from the underlying store to the form given to the user. */
	protected abstract byte[] decodeValue(byte[] value) throws StorageException;

	@Override
	public byte[] get(byte[] key) throws StorageException {
		// A missing key (null from the delegate) stays null and is never passed to decodeValue.
		return decodeNullable(delegate.get(key));
	}

	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		// Decoded one by one, keeping the positions of the requested keys.
		List<byte[]> values = delegate.get(keys);
		List<byte[]> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			result.add(decodeNullable(value));
		}
		return result;
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		// A null value means removal, so encodeValue never sees null.
		if (value == null) {
			delegate.remove(key);
			return;
		}
		delegate.put(key, encodeValue(value));
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		PairList<byte[], byte[]> encoded = new PairList<>();
		List<byte[]> removed = new ArrayList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			byte[] value = keysValues.getSecond(i);
			if (value == null) {
				// Null values are collected as removals instead of being encoded.
				removed.add(keysValues.getFirst(i));
			} else {
				encoded.add(keysValues.getFirst(i), encodeValue(value));
			}
		}
		// Removals happen before puts. If a batch holds the same key with null and with a value,
		// the value wins.
		if (!removed.isEmpty()) {
			delegate.remove(removed);
		}
		// Called even when every entry was a removal and the list is empty.
		delegate.put(encoded);
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		DecodingCallback decodingCallback = new DecodingCallback(callback);
		delegate.scan(prefix, decodingCallback);
		// Must follow the scan, because decoding or callback failures inside it come out only
		// through this call.
		decodingCallback.throwCaughtException();
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		DecodingCallback decodingCallback = new DecodingCallback(callback);
		delegate.scan(beginKey, endKey, decodingCallback);
		decodingCallback.throwCaughtException();
	}

	private byte[] decodeNullable(byte[] value) throws StorageException {
		if (value == null) {
			return null;
		}
		return decodeValue(value);
	}

	/** Decodes values before passing them to the wrapped callback. */
	private class DecodingCallback extends ExceptionHandlingKeyValueCallbackBase {

		private final IKeyValueCallback callback;

		private DecodingCallback(IKeyValueCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
			callback.callback(key, decodeNullable(value));
		}
	}
}
