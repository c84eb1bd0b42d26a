package org.solmerio.engine.persistence.index;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Optional;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Serialization based value index that additionally keeps the timestamp of its last change, as
 * set by the users of the index.
 */
public abstract class LastChangeTrackingValueIndexBase<T> extends SerializationBasedValueIndexBase<T> {

	/** Key of the timestamp; starts with a zero byte, which no value key does. */
	private static final byte[] LAST_CHANGE_KEY = { 0, 'l', 'a', 's', 't', '-', 'c', 'h', 'a', 'n', 'g', 'e' };

	/** Constructor. */
	protected LastChangeTrackingValueIndexBase(IStore store) {
		super(store);
	}

	/** Stores the timestamp of the last change. */
	public void setLastChangeTimestamp(long timestamp) throws StorageException {
		store.put(LAST_CHANGE_KEY, ByteBuffer.allocate(Long.BYTES).putLong(timestamp).array());
	}

	/** Returns the timestamp of the last change, if any was set. */
	public Optional<Long> getLastChangeTimestamp() throws StorageException {
		byte[] value = store.get(LAST_CHANGE_KEY);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(ByteBuffer.wrap(value).getLong());
	}

	@Override
	protected boolean isValueKey(byte[] key) {
		return !Arrays.equals(LAST_CHANGE_KEY, key);
	}
}
