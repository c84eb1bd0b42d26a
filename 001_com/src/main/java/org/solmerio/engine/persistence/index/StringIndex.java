package org.solmerio.engine.persistence.index;

import java.nio.charset.StandardCharsets;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Index mapping string keys to string values, stored as UTF-8.
 */
public abstract class StringIndex extends ValueIndexBase<String> {

	/** Constructor. */
	protected StringIndex(IStore store) {
		super(store);
	}

	@Override
	protected byte[] valueToByteArray(String value) {
		// Example: "é" takes 2 bytes.
		return value.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected String byteArrayToValue(byte[] bytes) {
		// Invalid UTF-8 is replaced with U+FFFD rather than raising an error.
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
