package org.solmerio.engine.persistence.index;

import java.nio.ByteBuffer;
import java.util.Optional;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Serialization based value index that additionally keeps the timestamp of its last change, as
 * set by the users of the index.
 */
public abstract class LastChangeTrackingValueIndexBase<T> extends SerializationBasedValueIndexBase<T> {

	/** Key of the timestamp. */
	private static final String LAST_CHANGE_KEY = "last-change-timestamp-key";

	/** Constructor. */
	protected LastChangeTrackingValueIndexBase(IStore store) {
		super(store);
	}

	/** Stores the timestamp of the last change. */
	public void setLastChangeTimestamp(long timestamp) throws StorageException {
		// The timestamp is stored as 8 bytes in ByteBuffer's default big-endian order.
		store.putWithString(LAST_CHANGE_KEY, ByteBuffer.allocate(Long.BYTES).putLong(timestamp).array());
	}

	/** Returns the timestamp of the last change, if any was set. */
	public Optional<Long> getLastChangeTimestamp() throws StorageException {
		byte[] value = store.getWithString(LAST_CHANGE_KEY);
		if (value == null) {
			return Optional.empty();
		}
		// Reads the first 8 bytes. A shorter stored value throws BufferUnderflowException.
		return Optional.of(ByteBuffer.wrap(value).getLong());
	}

	@Override
	protected boolean isHiddenKey(String key) {
		// Hidden keys are left out only when keys or entries are listed, so no value key may use
		// this name.
		return LAST_CHANGE_KEY.equals(key);
	}
}
