package org.solmerio.engine.persistence.store;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.lib.commons.collections.PairList;

/**
 * A key/value store mapping byte array keys to byte array values. Keys are ordered by their
 * unsigned byte values, which is the order used for range scans. A missing value is represented by
 * null.
 * <p>
 * The methods working with strings are conveniences that encode keys as UTF-8.
 */
public interface IStore {

	/** Returns the value stored for the key or null. */
	byte[] get(byte[] key) throws StorageException;

	/**
	 * Returns the values for the given keys in the same order as the keys. Missing values are
	 * null in the result.
	 */
	List<byte[]> get(List<byte[]> keys) throws StorageException;

	/** Stores the value for the key. A null value removes the key. */
	void put(byte[] key, byte[] value) throws StorageException;

	/** Stores all given keys and values. */
	void put(PairList<byte[], byte[]> keysValues) throws StorageException;

	/** Removes the key. */
	void remove(byte[] key) throws StorageException;

	/** Removes all given keys. */
	void remove(List<byte[]> keys) throws StorageException;

	/**
	 * Calls the callback for all entries whose key starts with the given prefix. Null or an empty
	 * prefix matches all entries.
	 */
	void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException;

	/**
	 * Calls the callback for all entries whose key lies in the range from the begin key
	 * (inclusive) to the end key (exclusive). A null bound is open.
	 */
	void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException;

	/**
	 * Calls the callback for all keys starting with the given prefix. The value passed to the
	 * callback is null.
	 */
	void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException;

	/**
	 * Calls the callback for all keys in the range from the begin key (inclusive) to the end key
	 * (exclusive). The value passed to the callback is null.
	 */
	void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException;

	/** Removes all entries whose key starts with the given prefix. */
	default void removeByPrefix(byte[] prefix) throws StorageException {
		// Keys are collected first and removed in one call afterwards. The store is not modified
		// while it is being scanned.
		List<byte[]> keys = new ArrayList<>();
		scanKeys(prefix, (key, value) -> {
			// The callback may run on several threads at once, and ArrayList is not thread-safe.
			synchronized (keys) {
				keys.add(key);
			}
		});
		// If no key matches, remove receives an empty list.
		remove(keys);
	}

	/**
	 * Returns a lock with the given name that is shared by all users of this store (and, for
	 * distributed stores, by all nodes).
	 */
	Lock obtainLock(String name);

	/** Calls the callback for all entries whose key starts with the given string prefix. */
	default void scan(String prefix, IKeyValueCallback callback) throws StorageException {
		scan(toBytes(prefix), callback);
	}

	/** Calls the callback for all keys starting with the given string prefix. */
	default void scanKeys(String prefix, IKeyValueCallback callback) throws StorageException {
		scanKeys(toBytes(prefix), callback);
	}

	/** Removes all entries whose key starts with the given string prefix. */
	default void removeByPrefix(String prefix) throws StorageException {
		removeByPrefix(toBytes(prefix));
	}

	/** Returns all entries whose key starts with the given prefix, ordered by key. */
	default PairList<byte[], byte[]> getEntriesStartingWith(byte[] prefix) throws StorageException {
		PairList<byte[], byte[]> result = new PairList<>();
		scan(prefix, (key, value) -> {
			// Synchronized for the same reason as in removeByPrefix, because callbacks may arrive
			// concurrently.
			synchronized (result) {
				result.add(key, value);
			}
		});
		// Sorting is needed because concurrent callbacks deliver entries in any order. The
		// comparison is unsigned to match the store's key order: {0x7F} sorts before {0x80}, while
		// a signed comparison would put 0x80 (-128) first.
		result.sort((a, b) -> Arrays.compareUnsigned(a.getFirst(), b.getFirst()));
		return result;
	}

	/** Returns all entries whose key starts with the given string prefix. */
	default PairList<byte[], byte[]> getEntriesStartingWith(String prefix) throws StorageException {
		return getEntriesStartingWith(toBytes(prefix));
	}

	/** Returns the value for the given string key or null. */
	default byte[] getWithString(String key) throws StorageException {
		return get(toBytes(key));
	}

	/** Returns the values for the given string keys in the order of the keys. */
	default List<byte[]> getWithStrings(List<String> keys) throws StorageException {
		return get(toBytes(keys));
	}

	/** Stores the value for the given string key. */
	default void putWithString(String key, byte[] value) throws StorageException {
		put(toBytes(key), value);
	}

	/** Stores all given string keys and values. */
	default void putWithStrings(PairList<String, byte[]> keysValues) throws StorageException {
		PairList<byte[], byte[]> rawKeysValues = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			// Pairs are converted one by one, so the order and the values stay as given.
			rawKeysValues.add(toBytes(keysValues.getFirst(i)), keysValues.getSecond(i));
		}
		put(rawKeysValues);
	}

	/** Removes the given string key. */
	default void removeWithString(String key) throws StorageException {
		remove(toBytes(key));
	}

	/** Removes all given string keys. */
	default void removeWithStrings(Collection<String> keys) throws StorageException {
		remove(toBytes(keys));
	}

	/** Encodes a string key as UTF-8. Null stays null. */
	static byte[] toBytes(String key) {
		// Null is kept so that a null string prefix still means "all entries" in the scan methods.
		if (key == null) {
			return null;
		}
		return key.getBytes(StandardCharsets.UTF_8);
	}

	/** Encodes string keys as UTF-8. */
	static List<byte[]> toBytes(Collection<String> keys) {
		// Null keys become null entries, and the result has the same size and order as the input.
		List<byte[]> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			result.add(toBytes(key));
		}
		return result;
	}
}
