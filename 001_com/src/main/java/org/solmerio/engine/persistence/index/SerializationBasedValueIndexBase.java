/*
 * Plugs Java serialization through StorageUtils into the two conversion hooks of ValueIndexBase,
 * so every inherited put, get and scan turns values into bytes and back this way.
 */
package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Value index storing its values with Java serialization (see {@link StorageUtils#serialize(Object)}).
 */
public abstract class SerializationBasedValueIndexBase<T> extends ValueIndexBase<T> {

	/** Constructor. */
	protected SerializationBasedValueIndexBase(IStore store) {
		super(store);
	}

	@Override
	protected byte[] valueToByteArray(T value) throws StorageException {
		// Null values do not reach this from setValue or setValues, which remove the key instead.
		return StorageUtils.serialize(value);
	}

	@Override
	protected T byteArrayToValue(byte[] bytes) throws StorageException {
		return StorageUtils.deserialize(bytes);
	}
}
