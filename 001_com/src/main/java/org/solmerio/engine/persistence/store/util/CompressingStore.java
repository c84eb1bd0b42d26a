package org.solmerio.engine.persistence.store.util;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Store that compresses values with {@link LZ4Utils} before passing them to the underlying store
 * and decompresses them when reading. Keys are not changed.
 */
public class CompressingStore extends ValueTransformingStoreBase {

	/** Constructor. */
	public CompressingStore(IStore delegate) {
		super(delegate);
	}

	@Override
	protected byte[] encodeValue(byte[] value) throws StorageException {
		// Only values change; keys, and so key order and prefix scans, stay as they are.
		return LZ4Utils.compress(value);
	}

	@Override
	protected byte[] decodeValue(byte[] value) throws StorageException {
		return LZ4Utils.decompress(value);
	}
}
