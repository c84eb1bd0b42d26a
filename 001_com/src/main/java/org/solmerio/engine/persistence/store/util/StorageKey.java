package org.solmerio.engine.persistence.store.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A store key as an immutable value object with equality by content.
 */
public class StorageKey implements Comparable<StorageKey>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The key bytes. */
	private final byte[] bytes;

	/** Creates the key from its bytes. */
	public StorageKey(byte[] bytes) {
		// Copied in and out so that the key cannot change after creation.
		this.bytes = bytes.clone();
	}

	/** Creates the key from a string (UTF-8). */
	public StorageKey(String key) {
		this(key.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns (a copy of) the key bytes. */
	public byte[] getBytes() {
		return bytes.clone();
	}

	@Override
	public int compareTo(StorageKey other) {
		// Unsigned, so 0x80 sorts after 0x7F, as bytes compare in the stores.
		return Arrays.compareUnsigned(bytes, other.bytes);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof StorageKey && Arrays.equals(bytes, ((StorageKey) other).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		// Bytes that are not valid UTF-8 come out as replacement characters.
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
