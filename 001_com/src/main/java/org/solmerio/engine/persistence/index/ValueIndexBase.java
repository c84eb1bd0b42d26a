package org.solmerio.engine.persistence.index;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for indexes that map string keys to values of a single type. Subclasses define how
 * values are converted to bytes.
 */
public abstract class ValueIndexBase<T> extends IndexBase {

	/** Constructor. */
	protected ValueIndexBase(IStore store) {
		super(store);
	}

	/** Converts a value to its stored form. */
	protected abstract byte[] valueToByteArray(T value) throws StorageException;

	/** Converts a stored value back. */
	protected abstract T byteArrayToValue(byte[] bytes) throws StorageException;

	/** Stores the value for the key; null removes the key. */
	public void setValue(String key, T value) throws StorageException {
		if (value == null) {
			removeValue(key);
			return;
		}
		store.put(toKey(key), valueToByteArray(value));
	}

	/** Stores all given values. */
	public void setValues(PairList<String, T> keysValues) throws StorageException {
		PairList<byte[], byte[]> raw = new PairList<>();
		List<byte[]> removed = new ArrayList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			T value = keysValues.getSecond(i);
			if (value == null) {
				removed.add(toKey(keysValues.getFirst(i)));
			} else {
				raw.add(toKey(keysValues.getFirst(i)), valueToByteArray(value));
			}
		}
		if (!removed.isEmpty()) {
			store.remove(removed);
		}
		store.put(raw);
	}

	/**
	 * Stores the given values; where a value already exists, the merge function combines the
	 * existing value (first argument) with the new one.
	 */
	public void setOrMergeValues(PairList<String, T> keysValues, BinaryOperator<T> mergeFunction)
			throws StorageException {
		List<T> existing = getValues(keysValues.extractFirstList());
		PairList<String, T> merged = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			T value = keysValues.getSecond(i);
			if (existing.get(i) != null) {
				value = mergeFunction.apply(existing.get(i), value);
			}
			merged.add(keysValues.getFirst(i), value);
		}
		setValues(merged);
	}

	/** Returns the value for the key or null. */
	public T getValue(String key) throws StorageException {
		return fromBytes(store.get(toKey(key)));
	}

	/** Returns the values for the keys in the order of the keys; missing values are null. */
	public List<T> getValues(List<String> keys) throws StorageException {
		List<byte[]> rawKeys = new ArrayList<>(keys.size());
		for (String key : keys) {
			rawKeys.add(toKey(key));
		}
		List<T> result = new ArrayList<>(keys.size());
		for (byte[] value : store.get(rawKeys)) {
			result.add(fromBytes(value));
		}
		return result;
	}

	/** Returns whether a value is stored for the key. */
	public boolean containsKey(String key) throws StorageException {
		return store.get(toKey(key)) != null;
	}

	/** Returns those of the given keys that have a value. */
	public Set<String> getContainedKeys(List<String> keys) throws StorageException {
		List<byte[]> rawKeys = new ArrayList<>(keys.size());
		for (String key : keys) {
			rawKeys.add(toKey(key));
		}
		List<byte[]> values = store.get(rawKeys);
		Set<String> result = new HashSet<>();
		for (int i = 0; i < keys.size(); i++) {
			if (values.get(i) != null) {
				result.add(keys.get(i));
			}
		}
		return result;
	}

	/** Removes the value for the key. */
	public void removeValue(String key) throws StorageException {
		store.remove(toKey(key));
	}

	/** Removes the values for the keys. */
	public void removeValues(Collection<String> keys) throws StorageException {
		List<byte[]> rawKeys = new ArrayList<>(keys.size());
		for (String key : keys) {
			rawKeys.add(toKey(key));
		}
		store.remove(rawKeys);
	}

	/** Returns all keys, ordered. */
	public List<String> getAllKeys() throws StorageException {
		List<String> result = new ArrayList<>();
		store.scanKeys(new byte[0], (key, value) -> {
			if (isValueKey(key)) {
				synchronized (result) {
					result.add(fromKey(key));
				}
			}
		});
		return result;
	}

	/** Returns all entries, ordered by key. */
	public PairList<String, T> getAllEntries() throws StorageException {
		return getEntriesStartingWith("");
	}

	/** Returns all entries whose key starts with the prefix, ordered by key. */
	public PairList<String, T> getEntriesStartingWith(String prefix) throws StorageException {
		PairList<String, T> result = new PairList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				if (isValueKey(key)) {
					T decoded = byteArrayToValue(value);
					synchronized (result) {
						result.add(fromKey(key), decoded);
					}
				}
			}
		};
		store.scan(toKey(prefix), callback);
		callback.throwCaughtException();
		return result;
	}

	/** Returns all entries whose key starts with one of the prefixes. */
	public PairList<String, T> getEntriesStartingWith(Collection<String> prefixes) throws StorageException {
		PairList<String, T> result = new PairList<>();
		for (String prefix : prefixes) {
			result.addAll(getEntriesStartingWith(prefix));
		}
		return result;
	}

	/**
	 * Whether the raw key belongs to a value of this index. Subclasses that keep additional data
	 * in the store exclude its keys here.
	 */
	protected boolean isValueKey(byte[] key) {
		return true;
	}

	private T fromBytes(byte[] value) throws StorageException {
		if (value == null) {
			return null;
		}
		return byteArrayToValue(value);
	}

	/** Converts a string key to its stored form (UTF-8). */
	protected static byte[] toKey(String key) {
		return key.getBytes(StandardCharsets.UTF_8);
	}

	/** Converts a stored key to a string key. */
	protected static String fromKey(byte[] key) {
		return new String(key, StandardCharsets.UTF_8);
	}
}
