package com.melnevo.index.search;

/** Enum for the source of a {@link SearchToken}. */
public enum ESearchTokenSourceType {
	PATH, CODE, ISSUE, COMMIT;

	/**
	 * An offset added to the ordinal when encoding as a byte. The offset 97
	 * represents 'a'.
	 */
	private static final int ENCODING_OFFSET = 97;

	/** Returns the byte encoding this {@link ESearchTokenSourceType}. */
	byte getEncodingByte() {
		// PATH encodes as 97 and COMMIT as 100, so reordering or inserting constants changes the
		// stored encodings.
		return (byte) (ordinal() + ENCODING_OFFSET);
	}

	/**
	 * Returns the {@link ESearchTokenSourceType} that has been encoded with the byte.
	 */
	static ESearchTokenSourceType fromEncodingByte(byte b) {
		// A byte outside 97 to 100 throws ArrayIndexOutOfBoundsException.
		return values()[b - ENCODING_OFFSET];
	}

}
