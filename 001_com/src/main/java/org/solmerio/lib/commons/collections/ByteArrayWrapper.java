package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Wraps a byte array so that it can be used as key in maps and sets: equality and hash code are based on
 * the array's content. The array must not be changed while wrapped.
 */
public class ByteArrayWrapper implements Comparable<ByteArrayWrapper>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The wrapped bytes. */
	private final byte[] bytes;

	/** Constructor. */
	public ByteArrayWrapper(byte[] bytes) {
		// The array is kept as given. Changing it later changes the hash code and breaks lookups
		// of a wrapper already stored in a map or set.
		this.bytes = bytes;
	}

	/** Returns the wrapped bytes. */
	public byte[] getBytes() {
		return bytes;
	}

	/** Compares the bytes lexicographically as unsigned values. */
	@Override
	public int compareTo(ByteArrayWrapper other) {
		// The comparison is unsigned, so (byte) 0xFF sorts after 0x01 instead of before it.
		return Arrays.compareUnsigned(bytes, other.bytes);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ByteArrayWrapper && Arrays.equals(bytes, ((ByteArrayWrapper) other).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		// Prints signed decimal values, e.g. -1 for 0xFF.
		return Arrays.toString(bytes);
	}
}
