package org.solmerio.engine.persistence.store.mem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store that keeps its data in memory, sorted by key. It is thread-safe. Keys and values are
 * copied on their way in and out, so callers may change the arrays they pass or get.
 */
public class InMemoryStore implements IStore {

	/** The data, ordered by unsigned byte comparison of the keys. */
	private final ConcurrentSkipListMap<byte[], byte[]> data = new ConcurrentSkipListMap<>(
			Arrays::compareUnsigned);

	/** Locks by name. */
	private final Map<String, Lock> locks = new ConcurrentHashMap<>();

	@Override
	public byte[] get(byte[] key) {
		// Copied on the way out so callers cannot change the stored value.
		return copy(data.get(key));
	}

	@Override
	public List<byte[]> get(List<byte[]> keys) {
		List<byte[]> result = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			result.add(get(key));
		}
		return result;
	}

	@Override
	public void put(byte[] key, byte[] value) {
		if (value == null) {
			remove(key);
			return;
		}
		// Both are copied on the way in. A key changed after insertion would break the map order.
		data.put(copy(key), copy(value));
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) {
		for (int i = 0; i < keysValues.size(); i++) {
			put(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	@Override
	public void remove(byte[] key) {
		// Found by content because the map compares with compareUnsigned. No copy is needed since
		// the key is not kept.
		data.remove(key);
	}

	@Override
	public void remove(List<byte[]> keys) {
		for (byte[] key : keys) {
			remove(key);
		}
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) {
		scanPrefix(prefix, callback, true);
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) {
		scanRange(beginKey, endKey, callback, true);
	}

	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) {
		scanPrefix(prefix, callback, false);
	}

	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) {
		scanRange(beginKey, endKey, callback, false);
	}

	@Override
	public void removeByPrefix(byte[] prefix) {
		// Every key matches an empty prefix. A null prefix is handled here too, because prefixEnd
		// needs an array.
		if (prefix == null || prefix.length == 0) {
			data.clear();
			return;
		}
		subMapForPrefix(prefix).clear();
	}

	@Override
	public Lock obtainLock(String name) {
		return locks.computeIfAbsent(name, lockName -> new ReentrantLock());
	}

	/** Returns the number of entries. */
	public int size() {
		return data.size();
	}

	/** Removes all entries. */
	public void clear() {
		data.clear();
	}

	private void scanPrefix(byte[] prefix, IKeyValueCallback callback, boolean withValues) {
		NavigableMap<byte[], byte[]> range = data;
		if (prefix != null && prefix.length > 0) {
			range = subMapForPrefix(prefix);
		}
		report(range, callback, withValues);
	}

	private void scanRange(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean withValues) {
		NavigableMap<byte[], byte[]> range = data;
		if (beginKey != null) {
			range = range.tailMap(beginKey, true);
		}
		if (endKey != null) {
			// For an end at or before the begin nothing is reported. An end before the begin would
			// also make headMap on the tail view throw IllegalArgumentException.
			if (beginKey != null && Arrays.compareUnsigned(beginKey, endKey) >= 0) {
				return;
			}
			range = range.headMap(endKey, false);
		}
		report(range, callback, withValues);
	}

	/** Returns the part of the data whose keys start with the (non-empty) prefix. */
	private NavigableMap<byte[], byte[]> subMapForPrefix(byte[] prefix) {
		byte[] end = prefixEnd(prefix);
		if (end == null) {
			return data.tailMap(prefix, true);
		}
		return data.subMap(prefix, true, end, false);
	}

	/**
	 * Returns the smallest key greater than all keys starting with the prefix, or null if there is
	 * none (prefix of only 0xFF bytes).
	 */
	private static byte[] prefixEnd(byte[] prefix) {
		for (int i = prefix.length - 1; i >= 0; i--) {
			if (prefix[i] != (byte) 0xFF) {
				byte[] end = Arrays.copyOf(prefix, i + 1);
				// E.g. {0x01, 0x02} gives {0x01, 0x03}, and {0x01, 0xFF} gives {0x02}.
				end[i]++;
				return end;
			}
		}
		return null;
	}

	private static void report(NavigableMap<byte[], byte[]> range, IKeyValueCallback callback, boolean withValues) {
		// Iteration is weakly consistent: changes made during the scan, also by the callback, may
		// or may not be seen, and no exception is thrown.
		for (Map.Entry<byte[], byte[]> entry : range.entrySet()) {
			byte[] value = null;
			if (withValues) {
				value = copy(entry.getValue());
			}
			// Copies let the callback keep or change the arrays it gets.
			callback.callback(copy(entry.getKey()), value);
		}
	}

	private static byte[] copy(byte[] array) {
		if (array == null) {
			return null;
		}
		return array.clone();
	}
}
