package org.solmerio.engine.persistence.index;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
		// Null removes the key rather than storing anything.
		if (value == null) {
			removeValue(key);
			return;
		}
		store.put(toKey(key), valueToByteArray(value));
	}

	/** Stores all given values. */
	public void setValues(PairList<String, T> keysValues) throws StorageException {
		// Removals and writes are collected separately and sent as two batch calls.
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
			// Removals run before the puts, so a key given once with null and once with a value
			// ends up stored, whatever the order of the pairs.
			store.remove(removed);
		}
		// Called even when every value was null and the list is empty.
		store.put(raw);
	}

	/**
	 * Stores the given values; where a value already exists (stored or given before for the same
	 * key), the merge function combines the existing value (first argument) with the new one.
	 */
	public void setOrMergeValues(PairList<String, T> keysValues, BinaryOperator<T> mergeFunction)
			throws StorageException {
		// Existing values are read once, in key order with nulls kept, so existing.get(i) belongs
		// to pair i.
		List<T> existing = getValues(keysValues.extractFirstList());
		Map<String, T> merged = new LinkedHashMap<>();
		for (int i = 0; i < keysValues.size(); i++) {
			T value = keysValues.getSecond(i);
			// A key seen earlier in this call is merged with its merged value, not the stored one.
			// With stored 1, pairs (k,2) and (k,3) and sum as the merge function, k ends up as 6.
			T previous = merged.getOrDefault(keysValues.getFirst(i), existing.get(i));
			if (previous != null) {
				// The existing value is always the first argument.
				value = mergeFunction.apply(previous, value);
			}
			merged.put(keysValues.getFirst(i), value);
		}
		// A merge result of null removes the key in setValues.
		setValues(new PairList<>(merged));
	}

	/**
	 * Stores the value for the key; if a value exists already, the merge function combines it
	 * (first argument) with the new one.
	 */
	public void setOrMergeValue(String key, T value, BinaryOperator<T> mergeFunction) throws StorageException {
		T existing = getValue(key);
		if (existing != null) {
			value = mergeFunction.apply(existing, value);
		}
		setValue(key, value);
	}

	/** Returns the value for the key or null. */
	public T getValue(String key) throws StorageException {
		return fromBytes(store.get(toKey(key)));
	}

	/** Returns the values for the keys in the order of the keys; missing values are null. */
	public List<T> getValues(List<String> keys) throws StorageException {
		return getValues(keys, true);
	}

	/**
	 * Returns the values for the keys in the order of the keys. Missing values are null in the
	 * result if keepMissing is set, and left out otherwise.
	 */
	public List<T> getValues(List<String> keys, boolean keepMissing) throws StorageException {
		List<byte[]> rawKeys = new ArrayList<>(keys.size());
		for (String key : keys) {
			rawKeys.add(toKey(key));
		}
		List<T> result = new ArrayList<>(keys.size());
		for (byte[] value : store.get(rawKeys)) {
			// Without keepMissing the positions in the result no longer match those of the keys.
			if (value != null || keepMissing) {
				result.add(fromBytes(value));
			}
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
		// Relies on the store returning values in the order of the keys.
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

	/** Removes all values whose key starts with one of the prefixes. */
	public void removeEntriesStartingWith(Collection<String> prefixes) throws StorageException {
		for (String prefix : prefixes) {
			// Each prefix is removed separately, so overlapping prefixes do no harm.
			store.removeByPrefix(toKey(prefix));
		}
	}

	/** Returns all keys, ordered. */
	public List<String> getAllKeys() throws StorageException {
		// The empty prefix matches every key. Hidden keys are filtered out below.
		return getKeysStartingWith("");
	}

	/** Returns all keys starting with the prefix, ordered. */
	public List<String> getKeysStartingWith(String prefix) throws StorageException {
		List<String> result = new ArrayList<>();
		store.scanKeys(toKey(prefix), (key, value) -> {
			String stringKey = fromKey(key);
			if (!isHiddenKey(stringKey)) {
				// result is modified only under its own lock, so the callback may run on any
				// thread.
				synchronized (result) {
					result.add(stringKey);
				}
			}
		});
		return result;
	}

	/** Returns the given keys without the hidden ones (see {@link #isHiddenKey(String)}). */
	public List<String> removeHidden(List<String> keys) {
		List<String> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			if (!isHiddenKey(key)) {
				result.add(key);
			}
		}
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
				String stringKey = fromKey(key);
				if (!isHiddenKey(stringKey)) {
					// Decoding runs outside the lock. A decoding failure is a StorageException
					// thrown from the callback.
					T decoded = byteArrayToValue(value);
					synchronized (result) {
						result.add(stringKey, decoded);
					}
				}
			}
		};
		store.scan(toKey(prefix), callback);
		// Must follow the scan, because exceptions thrown in the callback reach the caller only
		// through this call.
		callback.throwCaughtException();
		return result;
	}

	/** Returns all entries whose key starts with one of the prefixes. */
	public PairList<String, T> getEntriesStartingWith(Collection<String> prefixes) throws StorageException {
		PairList<String, T> result = new PairList<>();
		for (String prefix : prefixes) {
			// Overlapping prefixes give duplicates; with "a" and "ab" the entries under "ab"
			// appear twice.
			result.addAll(getEntriesStartingWith(prefix));
		}
		return result;
	}

	/**
	 * Whether the key holds internal data of the index rather than a value, so it is left out
	 * when keys or entries are listed. Subclasses keeping such data override this.
	 */
	protected boolean isHiddenKey(String key) {
		// Hidden keys are excluded only from listings; getValue, containsKey and removal still
		// reach them.
		return false;
	}

	private T fromBytes(byte[] value) throws StorageException {
		// A missing key stays null and is never passed to byteArrayToValue.
		if (value == null) {
			return null;
		}
		return byteArrayToValue(value);
	}

	/** Converts a string key to its stored form (UTF-8). */
	protected static byte[] toKey(String key) {
		// In UTF-8 a string prefix is also a byte prefix, so prefix scans on the encoded keys
		// match string prefixes.
		return key.getBytes(StandardCharsets.UTF_8);
	}

	/** Converts a stored key to a string key. */
	protected static String fromKey(byte[] key) {
		return new String(key, StandardCharsets.UTF_8);
	}
}
