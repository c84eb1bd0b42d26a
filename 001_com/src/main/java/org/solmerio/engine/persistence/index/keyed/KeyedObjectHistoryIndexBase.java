/*
 * Keeps every version of keyed objects in one store, keyed by the object's ID, a zero byte and the
 * version's timestamp as 16 lowercase hex digits. store writes a batch of versions at once;
 * getObjectsAt scans the whole store and keeps, per ID, the newest version not later than the
 * requested time before deserializing it; getChangeTimestamps scans only keys and collects the
 * distinct timestamps in range, sorted. makeKey, extractId and extractTimestamp share this key
 * layout and read it back from the end of the key.
 */
package org.solmerio.engine.persistence.index.keyed;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index keeping all versions of keyed objects. Each version is stored under the object ID, a zero
 * byte and the timestamp (16 hex digits), so the versions of an object are ordered by time.
 */
public abstract class KeyedObjectHistoryIndexBase<T extends IKeyedObject & Serializable> extends IndexBase
		implements IKeyedObjectHistory {

	/** Number of hex digits of the timestamp in keys. */
	private static final int TIMESTAMP_DIGITS = 16;

	/** Constructor. */
	protected KeyedObjectHistoryIndexBase(IStore store) {
		super(store);
	}

	/** Stores the given versions of objects, each with the timestamp it is valid from. */
	public void store(PairList<Long, T> timestampsAndObjects) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (int i = 0; i < timestampsAndObjects.size(); i++) {
			T object = timestampsAndObjects.getSecond(i);
			keysValues.add(makeKey(object.getId(), timestampsAndObjects.getFirst(i)), StorageUtils.serialize(object));
		}
		store.put(keysValues);
	}

	private static byte[] makeKey(String id, long timestamp) {
		// %016x zero-pads to 16 digits, e.g. ID "a" at time 255 gives "a", a zero byte, then
		// "00000000000000ff"; a negative timestamp is written as its two's complement bits.
		return (id + '\0' + String.format("%016x", timestamp)).getBytes(StandardCharsets.UTF_8);
	}

	private static long extractTimestamp(byte[] key) {
		// The last 16 bytes are always the ASCII hex digits written by makeKey; parseUnsignedLong
		// also accepts values with the top bit set, which %x yields for negative timestamps.
		String text = new String(key, key.length - TIMESTAMP_DIGITS, TIMESTAMP_DIGITS, StandardCharsets.US_ASCII);
		return Long.parseUnsignedLong(text, 16);
	}

	private static String extractId(byte[] key) {
		// The ID length is the key length minus 17, counted from the end, so an ID that itself
		// contains a zero byte is still read whole.
		return new String(key, 0, key.length - TIMESTAMP_DIGITS - 1, StandardCharsets.UTF_8);
	}

	@Override
	public Collection<T> getObjectsAt(long timestamp) throws StorageException {
		Map<String, byte[]> newestValueById = new HashMap<>();
		Map<String, Long> newestTimestampById = new HashMap<>();
		// The empty prefix visits every key; the updates below are synchronized so concurrent
		// callbacks keep the two maps consistent with each other.
		store.scan(new byte[0], (key, value) -> {
			long versionTimestamp = extractTimestamp(key);
			if (versionTimestamp > timestamp) {
				return;
			}
			String id = extractId(key);
			synchronized (newestValueById) {
				Long known = newestTimestampById.get(id);
				// Only a strictly later version replaces the kept one, and raw bytes are kept so
				// just one value per ID is deserialized afterwards.
				if (known == null || known < versionTimestamp) {
					newestTimestampById.put(id, versionTimestamp);
					newestValueById.put(id, value);
				}
			}
		});
		List<T> result = new ArrayList<>();
		for (byte[] value : newestValueById.values()) {
			T object = StorageUtils.deserialize(value);
			result.add(object);
		}
		return result;
	}

	@Override
	public List<Long> getChangeTimestamps(long start, long end) throws StorageException {
		TreeSet<Long> timestamps = new TreeSet<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) {
				long timestamp = extractTimestamp(key);
				// Both bounds are inclusive and the TreeSet drops duplicates and sorts, e.g.
				// versions at 5, 3 and 5 with range 3 to 5 give [3, 5].
				if (timestamp >= start && timestamp <= end) {
					synchronized (timestamps) {
						timestamps.add(timestamp);
					}
				}
			}
		};
		store.scanKeys(new byte[0], callback);
		// Rethrows, after the scan, any exception the callback caught while running.
		callback.throwCaughtException();
		return new ArrayList<>(timestamps);
	}
}
