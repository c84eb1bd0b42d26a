package org.solmerio.engine.persistence.store.disk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.TreeMap;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store that keeps its values in a file and only the keys (with the position of their value) in
 * memory. Values are appended to the file; space of overwritten or removed values is not reused,
 * so the store is meant for temporary data. All methods are synchronized.
 */
public class OnDiskStore implements IStore {

	/** The file holding the values. */
	private final File file;

	/** Access to the file. */
	private final RandomAccessFile data;

	/** Position and length of the value of each key, ordered by unsigned key bytes. */
	private final TreeMap<byte[], long[]> index = new TreeMap<>(Arrays::compareUnsigned);

	/** Locks by name. */
	private final Map<String, Lock> locks = new ConcurrentHashMap<>();

	/** Creates a store writing to the given (new) file. */
	public OnDiskStore(File file) throws StorageException {
		this.file = file;
		try {
			// "rw" creates the file if needed, and setLength(0) drops earlier content, so the
			// store always starts empty.
			this.data = new RandomAccessFile(file, "rw");
			data.setLength(0);
		} catch (IOException e) {
			throw new StorageException("Could not create store file " + file + ": " + e.getMessage(), e);
		}
	}

	@Override
	public synchronized byte[] get(byte[] key) throws StorageException {
		return read(index.get(key));
	}

	@Override
	public synchronized List<byte[]> get(List<byte[]> keys) throws StorageException {
		List<byte[]> result = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			result.add(get(key));
		}
		return result;
	}

	@Override
	public synchronized void put(byte[] key, byte[] value) throws StorageException {
		if (value == null) {
			remove(key);
			return;
		}
		try {
			// Values always go at the end of the file. Overwritten values stay there unreferenced.
			long position = data.length();
			data.seek(position);
			data.write(value);
			// The key is cloned because the index order depends on its bytes. The entry is
			// {position, length}, e.g. {120, 8} for an 8-byte value written when the file was 120
			// bytes long.
			index.put(key.clone(), new long[] { position, value.length });
		} catch (IOException e) {
			throw new StorageException("Could not write to store file " + file + ": " + e.getMessage(), e);
		}
	}

	@Override
	public synchronized void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		for (int i = 0; i < keysValues.size(); i++) {
			put(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	@Override
	public synchronized void remove(byte[] key) {
		// Only the index entry goes; the value bytes remain in the file.
		index.remove(key);
	}

	@Override
	public synchronized void remove(List<byte[]> keys) {
		for (byte[] key : keys) {
			index.remove(key);
		}
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		// Not synchronized here; report takes the lock while reading the range.
		report(prefixRange(prefix), callback, true);
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		report(range(beginKey, endKey), callback, true);
	}

	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		report(prefixRange(prefix), callback, false);
	}

	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		report(range(beginKey, endKey), callback, false);
	}

	@Override
	public synchronized void removeByPrefix(byte[] prefix) {
		// The range is a view of the index, so clearing it removes those keys. A null or empty
		// prefix clears everything.
		prefixRange(prefix).clear();
	}

	@Override
	public Lock obtainLock(String name) {
		// The same name always yields the same lock instance.
		return locks.computeIfAbsent(name, lockName -> new ReentrantLock());
	}

	/** Closes and deletes the file of this store. The store must not be used afterwards. */
	public synchronized void close() throws IOException {
		index.clear();
		data.close();
		if (file.exists() && !file.delete()) {
			throw new IOException("Could not delete store file " + file);
		}
	}

	private NavigableMap<byte[], long[]> prefixRange(byte[] prefix) {
		if (prefix == null || prefix.length == 0) {
			return index;
		}
		// The last byte that is not 0xFF is raised by one and the rest dropped, e.g. {0x01, 0xFF}
		// gives end {0x02}. All keys with the prefix sort below it.
		for (int i = prefix.length - 1; i >= 0; i--) {
			if (prefix[i] != (byte) 0xFF) {
				byte[] end = Arrays.copyOf(prefix, i + 1);
				end[i]++;
				return index.subMap(prefix, true, end, false);
			}
		}
		// A prefix of only 0xFF bytes has no end key; every key from the prefix on starts with it.
		return index.tailMap(prefix, true);
	}

	private NavigableMap<byte[], long[]> range(byte[] beginKey, byte[] endKey) {
		NavigableMap<byte[], long[]> range = index;
		if (beginKey != null) {
			range = range.tailMap(beginKey, true);
		}
		if (endKey != null) {
			// For an end at or before the begin the range is empty. An end before the begin would
			// also make headMap on the tail view throw IllegalArgumentException.
			if (beginKey != null && Arrays.compareUnsigned(beginKey, endKey) >= 0) {
				return new TreeMap<>(Arrays::compareUnsigned);
			}
			range = range.headMap(endKey, false);
		}
		return range;
	}

	/**
	 * Reports the entries of the range. The entries are read under the lock first and passed to
	 * the callback afterwards, so the callback may change this store.
	 */
	private void report(NavigableMap<byte[], long[]> range, IKeyValueCallback callback, boolean withValues)
			throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		synchronized (this) {
			for (Map.Entry<byte[], long[]> entry : range.entrySet()) {
				byte[] value = null;
				if (withValues) {
					value = read(entry.getValue());
				}
				// Keys are cloned so the callback cannot change the index order. Values read from
				// the file are new arrays already.
				entries.add(entry.getKey().clone(), value);
			}
		}
		for (int i = 0; i < entries.size(); i++) {
			callback.callback(entries.getFirst(i), entries.getSecond(i));
		}
	}

	private byte[] read(long[] location) throws StorageException {
		if (location == null) {
			return null;
		}
		try {
			// The length came from an int array length, so the cast loses nothing.
			byte[] value = new byte[(int) location[1]];
			data.seek(location[0]);
			data.readFully(value);
			return value;
		} catch (IOException e) {
			throw new StorageException("Could not read from store file " + file + ": " + e.getMessage(), e);
		}
	}
}
