/*
 * Converts between Java strings and modified UTF-8 bytes without a length prefix, one UTF-16 unit
 * at a time, so each surrogate half becomes its own three-byte sequence.
 */
package org.solmerio.lib.commons.serialization;

import java.io.ByteArrayOutputStream;
import java.io.UTFDataFormatException;

/**
 * Encodes and decodes strings in the modified UTF-8 of Java serialization (no length prefix).
 */
/* package */ final class ModifiedUtf8 {

	private ModifiedUtf8() {
		// static helpers only
	}

	/** Decodes the bytes. */
	/* package */ static String decode(byte[] bytes) throws UTFDataFormatException {
		StringBuilder result = new StringBuilder(bytes.length);
		int i = 0;
		while (i < bytes.length) {
			int first = bytes[i] & 0xff;
			// A lead byte below 0x80 is one ASCII byte; a two- or three-byte lead needs enough
			// following bytes, and any other case is rejected as malformed.
			if (first < 0x80) {
				result.append((char) first);
				i++;
			} else if ((first & 0xe0) == 0xc0 && i + 1 < bytes.length) {
				// E.g. bytes c3 a9 give (0x03 << 6) | 0x29 = 0xe9.
				result.append((char) (((first & 0x1f) << 6) | (bytes[i + 1] & 0x3f)));
				i += 2;
			} else if ((first & 0xf0) == 0xe0 && i + 2 < bytes.length) {
				result.append((char) (((first & 0x0f) << 12) | ((bytes[i + 1] & 0x3f) << 6) | (bytes[i + 2] & 0x3f)));
				i += 3;
			} else {
				throw new UTFDataFormatException("Malformed modified UTF-8 at byte " + i);
			}
		}
		return result.toString();
	}

	/** Encodes the string. */
	/* package */ static byte[] encode(String string) {
		ByteArrayOutputStream result = new ByteArrayOutputStream(string.length());
		for (int i = 0; i < string.length(); i++) {
			char character = string.charAt(i);
			// Character 0 is excluded here, so it takes the two-byte branch as c0 80 and no zero
			// byte is written.
			if (character >= 0x0001 && character <= 0x007f) {
				result.write(character);
			} else if (character <= 0x07ff) {
				result.write(0xc0 | ((character >> 6) & 0x1f));
				result.write(0x80 | (character & 0x3f));
			} else {
				result.write(0xe0 | ((character >> 12) & 0x0f));
				result.write(0x80 | ((character >> 6) & 0x3f));
				result.write(0x80 | (character & 0x3f));
			}
		}
		return result.toByteArray();
	}
}
