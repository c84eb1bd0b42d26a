/*
 * Maps string keys to long values: each long is written as exactly eight big-endian bytes through
 * ByteBuffer, and decoding rejects stored arrays of any other length.
 */
package org.solmerio.engine.persistence.index;

import java.nio.ByteBuffer;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index mapping string keys to long values, stored as 8 bytes (big endian).
 */
public abstract class LongIndex extends ValueIndexBase<Long> {

	/** Constructor. */
	protected LongIndex(IStore store) {
		super(store);
	}

	@Override
	protected byte[] valueToByteArray(Long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}

	@Override
	protected Long byteArrayToValue(byte[] bytes) throws StorageException {
		// Without this check, a shorter array would make getLong throw a BufferUnderflowException,
		// and a longer one would silently lose its trailing bytes.
		if (bytes.length != Long.BYTES) {
			throw new StorageException("Stored long value has " + bytes.length + " bytes.");
		}
		return ByteBuffer.wrap(bytes).getLong();
	}
}
