/*
 * Maps each key of this store into its own slice of a wrapped store by putting a fixed prefix
 * before it, so several stores can share one underlying store. Keys going in pass through outer,
 * which copies the prefix and the key into one new array. Keys coming back from scans pass through
 * inner, which strips the prefix again before the caller's callback sees them. A range scan with
 * no end key is bounded by end(), the first key after all prefixed keys, so it stays within this
 * store's entries.
 */
package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store that keeps its entries in another store, with a fixed prefix before each key.
 */
public class PrefixedStore implements IStore {

	/** The store holding the entries. */
	private final IStore store;

	/** The prefix of all keys. */
	private final byte[] prefix;

	/** Constructor. */
	public PrefixedStore(IStore store, byte[] prefix) {
		this.store = store;
		// Cloning keeps the prefix fixed even if the caller later changes its array.
		this.prefix = prefix.clone();
	}

	private byte[] outer(byte[] key) {
		// A null key counts as empty, so a null scan prefix or begin key selects or starts at the
		// prefix itself, which covers all entries of this store.
		if (key == null) {
			key = new byte[0];
		}
		byte[] result = Arrays.copyOf(prefix, prefix.length + key.length);
		System.arraycopy(key, 0, result, prefix.length, key.length);
		return result;
	}

	private List<byte[]> outer(List<byte[]> keys) {
		List<byte[]> result = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			result.add(outer(key));
		}
		return result;
	}

	private IKeyValueCallback inner(IKeyValueCallback callback) {
		// Keys from the underlying scan start with the prefix, so cutting off the first
		// prefix.length bytes gives back the key the caller stored.
		return (key, value) -> callback.callback(Arrays.copyOfRange(key, prefix.length, key.length), value);
	}

	/** Returns the first key after all keys with the prefix of this store, or null if there is none. */
	private byte[] end() {
		// Example: prefix {0x01, 0xFF} skips the trailing 0xFF, copies {0x01} and increments it to
		// {0x02}. A prefix of only 0xFF bytes, or an empty one, gives null, which leaves the range
		// open at its end.
		for (int i = prefix.length - 1; i >= 0; i--) {
			if (prefix[i] != (byte) 0xFF) {
				byte[] end = Arrays.copyOf(prefix, i + 1);
				end[i]++;
				return end;
			}
		}
		return null;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		return store.get(outer(key));
	}

	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		return store.get(outer(keys));
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		store.put(outer(key), value);
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		PairList<byte[], byte[]> outerKeysValues = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			outerKeysValues.add(outer(keysValues.getFirst(i)), keysValues.getSecond(i));
		}
		store.put(outerKeysValues);
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		store.remove(outer(key));
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		store.remove(outer(keys));
	}

	@Override
	public void scan(byte[] keyPrefix, IKeyValueCallback callback) throws StorageException {
		store.scan(outer(keyPrefix), inner(callback));
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		store.scan(outer(beginKey), rangeEnd(endKey), inner(callback));
	}

	@Override
	public void scanKeys(byte[] keyPrefix, IKeyValueCallback callback) throws StorageException {
		store.scanKeys(outer(keyPrefix), inner(callback));
	}

	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		store.scanKeys(outer(beginKey), rangeEnd(endKey), inner(callback));
	}

	private byte[] rangeEnd(byte[] endKey) {
		if (endKey == null) {
			// Without an end key, the scan must still stop after the last key with this prefix
			// rather than run on into other entries of the underlying store.
			return end();
		}
		return outer(endKey);
	}

	@Override
	public void removeByPrefix(byte[] keyPrefix) throws StorageException {
		store.removeByPrefix(outer(keyPrefix));
	}

	@Override
	public Lock obtainLock(String name) {
		// Lock names get the prefix, decoded as UTF-8, in front of them, so a name used here is
		// passed on as a different name from the bare one.
		return store.obtainLock(new String(prefix, java.nio.charset.StandardCharsets.UTF_8) + name);
	}
}
