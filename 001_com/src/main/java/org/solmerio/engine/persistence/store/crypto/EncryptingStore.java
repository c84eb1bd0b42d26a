package org.solmerio.engine.persistence.store.crypto;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ValueTransformingStoreBase;

/**
 * Presents a store with plain values in encrypted form: values read are encrypted (and marked, see
 * {@link EncryptedStorageHandler#encryptValue(byte[])}); encrypted values written are decrypted.
 * Used to export encrypted stores without revealing their content.
 */
public class EncryptingStore extends ValueTransformingStoreBase {

	/** Constructor. */
	public EncryptingStore(IStore delegate) {
		super(delegate);
	}

	@Override
	protected byte[] encodeValue(byte[] value) throws StorageException {
		// Writes go the other way round from reads: values arrive here encrypted and reach the
		// delegate decrypted.
		return EncryptedStorageHandler.decryptValue(value);
	}

	@Override
	protected byte[] decodeValue(byte[] value) throws StorageException {
		// Values from the delegate are plain and leave this view encrypted, so an export made
		// through it holds no plain content.
		return EncryptedStorageHandler.encryptValue(value);
	}
}
