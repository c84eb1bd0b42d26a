package org.solmerio.engine.persistence.store.disk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store that keeps its data in memory and every change in a log file, which is replayed when the
 * store is opened again. A record that was cut off (e.g. by a crash while writing) ends the replay
 * and is removed from the file. All changing methods are synchronized.
 */
public class LogFileStore implements IStore {

	/** Record of a stored value: key and value follow. */
	private static final byte PUT = 1;

	/** Record of a removed key: the key follows. */
	private static final byte REMOVE = 2;

	/** Record of removed keys starting with a prefix: the prefix follows. */
	private static final byte REMOVE_PREFIX = 3;

	/** The log file. */
	private final File file;

	/** The data. */
	private final InMemoryStore data = new InMemoryStore();

	/** Appends to the log file. */
	private DataOutputStream log;

	/** Opens the store of the given log file, replaying the changes it holds. */
	public LogFileStore(File file) throws StorageException {
		this.file = file;
		try {
			// Replay first, then cut the file back to its complete records. New records then
			// follow the last whole one instead of a torn tail that would stop the next replay.
			long validLength = replay();
			if (file.exists() && file.length() > validLength) {
				try (RandomAccessFile access = new RandomAccessFile(file, "rw")) {
					access.setLength(validLength);
				}
			}
			// Append mode keeps the replayed records.
			log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
		} catch (IOException e) {
			throw new StorageException("Could not open store file " + file + ": " + e.getMessage(), e);
		}
	}

	/** Replays the log file into memory and returns the length of its complete records. */
	private long replay() throws IOException {
		if (!file.exists()) {
			return 0;
		}
		long validLength = 0;
		try (InputStream stream = new BufferedInputStream(new FileInputStream(file));
				DataInputStream input = new DataInputStream(stream)) {
			while (true) {
				// -1 only at a clean end between records.
				int type = input.read();
				if (type < 0) {
					break;
				}
				// The whole record is read before it is applied, so a cut-off record leaves the
				// data unchanged.
				byte[] key = readArray(input);
				if (type == PUT) {
					byte[] value = readArray(input);
					data.put(key, value);
					// Type byte, two 4-byte lengths, key and value, e.g. a 3-byte key and a
					// 10-byte value give 9 + 3 + 10 = 22.
					validLength += 9 + key.length + value.length;
				} else if (type == REMOVE) {
					data.remove(key);
					// Type byte and one 4-byte length: 5 + key length.
					validLength += 5 + key.length;
				} else if (type == REMOVE_PREFIX) {
					data.removeByPrefix(key);
					validLength += 5 + key.length;
				} else {
					// An unknown type byte ends the replay like a cut-off record, and the
					// constructor truncates the file there, dropping it and all later records.
					break;
				}
			}
		} catch (EOFException e) {
			// the last record was cut off; the records before it are kept
		}
		return validLength;
	}

	/** Reads a length-prefixed byte array. */
	private static byte[] readArray(DataInputStream input) throws IOException {
		// A negative length is treated like a cut-off record, which ends the replay.
		int length = input.readInt();
		if (length < 0) {
			throw new EOFException("Invalid record length " + length);
		}
		byte[] array = new byte[length];
		input.readFully(array);
		return array;
	}

	/** Appends a record to the log and writes it to the file. */
	private void append(byte type, byte[] key, byte[] value) throws StorageException {
		try {
			log.writeByte(type);
			log.writeInt(key.length);
			log.write(key);
			// REMOVE and REMOVE_PREFIX records carry no value, not even a length.
			if (value != null) {
				log.writeInt(value.length);
				log.write(value);
			}
			// Flushed per record, so each change reaches the file before it is made in memory.
			log.flush();
		} catch (IOException e) {
			throw new StorageException("Could not write store file " + file + ": " + e.getMessage(), e);
		}
	}

	@Override
	public synchronized void put(byte[] key, byte[] value) throws StorageException {
		// A null value means removal and is logged as a REMOVE record.
		if (value == null) {
			remove(key);
			return;
		}
		// Log first, then memory: if writing fails, the exception leaves the data unchanged.
		append(PUT, key, value);
		data.put(key, value);
	}

	@Override
	public synchronized void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		for (int i = 0; i < keysValues.size(); i++) {
			put(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	@Override
	public synchronized void remove(byte[] key) throws StorageException {
		append(REMOVE, key, null);
		data.remove(key);
	}

	@Override
	public synchronized void remove(List<byte[]> keys) throws StorageException {
		for (byte[] key : keys) {
			remove(key);
		}
	}

	@Override
	public synchronized void removeByPrefix(byte[] prefix) throws StorageException {
		byte[] nonNullPrefix = prefix;
		// A null prefix is logged as an empty one, which removes all entries on replay as well.
		if (nonNullPrefix == null) {
			nonNullPrefix = new byte[0];
		}
		append(REMOVE_PREFIX, nonNullPrefix, null);
		data.removeByPrefix(nonNullPrefix);
	}

	@Override
	public byte[] get(byte[] key) {
		return data.get(key);
	}

	@Override
	public List<byte[]> get(List<byte[]> keys) {
		return data.get(keys);
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		data.scan(prefix, callback);
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		data.scan(beginKey, endKey, callback);
	}

	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		data.scanKeys(prefix, callback);
	}

	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		data.scanKeys(beginKey, endKey, callback);
	}

	@Override
	public Lock obtainLock(String name) {
		return data.obtainLock(name);
	}

	/** Returns the number of entries. */
	public int size() {
		return data.size();
	}

	/** Removes all entries and empties the log file. */
	public synchronized void clear() throws StorageException {
		data.clear();
		try {
			log.close();
			// Reopening without append truncates the file to zero length, so a later replay starts
			// empty.
			log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, false)));
		} catch (IOException e) {
			throw new StorageException("Could not empty store file " + file + ": " + e.getMessage(), e);
		}
	}

	/** Closes the log file; the store must not be changed afterwards. */
	public synchronized void close() throws IOException {
		log.close();
	}
}
