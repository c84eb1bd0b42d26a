package org.solmerio.lib.commons.io;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;

/**
 * Static helpers for byte arrays, e.g. for storage keys and values. Numbers are encoded big-endian.
 */
public final class ByteArrayUtils {

	private ByteArrayUtils() {
		// static helpers only
	}

	/** Encodes the int as 4 bytes. */
	public static byte[] intToByteArray(int value) {
		// Big-endian, e.g. 1 becomes 00 00 00 01.
		return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
	}

	/** Decodes an int from the first 4 bytes. */
	public static int byteArrayToInt(byte[] bytes) {
		// Longer arrays are accepted and only their first 4 bytes read; shorter ones throw
		// IndexOutOfBoundsException.
		return ByteBuffer.wrap(bytes, 0, Integer.BYTES).getInt();
	}

	/** Encodes the long as 8 bytes. */
	public static byte[] longToByteArray(long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}

	/** Decodes a long from the first 8 bytes. */
	public static long byteArrayToLong(byte[] bytes) {
		return ByteBuffer.wrap(bytes, 0, Long.BYTES).getLong();
	}

	/** Decodes a long from the first 8 bytes, or returns empty for null. */
	public static OptionalLong byteArrayToOptionalLong(byte[] bytes) {
		// Null means no value; a non-null array shorter than 8 bytes still throws.
		if (bytes == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(byteArrayToLong(bytes));
	}

	/** Returns the concatenation of the arrays. */
	public static byte[] concat(byte[]... arrays) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		for (byte[] array : arrays) {
			result.writeBytes(array);
		}
		return result.toByteArray();
	}

	/** Returns whether the array starts with the prefix. */
	public static boolean isPrefix(byte[] prefix, byte[] array) {
		// A longer prefix cannot match and would overrun the array in the loop; an empty prefix
		// matches every array.
		if (prefix.length > array.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (prefix[i] != array[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits the array at occurrences of the separator into at most the given number of parts (the last part
	 * holds the rest, including further separators).
	 */
	public static List<byte[]> split(byte[] array, byte[] separator, int maxParts) {
		List<byte[]> parts = new ArrayList<>();
		int partStart = 0;
		int index = 0;
		// Searching stops once maxParts - 1 parts are cut, e.g. splitting "a,b,c" at "," into 2
		// parts gives "a" and "b,c"; with maxParts of 1 or less the whole array is one part.
		while (index <= array.length - separator.length && parts.size() < maxParts - 1) {
			if (matchesAt(array, separator, index)) {
				parts.add(java.util.Arrays.copyOfRange(array, partStart, index));
				// Continuing behind the separator means matches never overlap: "aaa" split at "aa"
				// gives "" and "a".
				index += separator.length;
				partStart = index;
			} else {
				index++;
			}
		}
		// Always added, so there is at least one part: an empty array gives one empty part, a
		// trailing separator a trailing empty part.
		parts.add(java.util.Arrays.copyOfRange(array, partStart, array.length));
		return parts;
	}

	/** Returns whether the pattern occurs in the array at the index. */
	private static boolean matchesAt(byte[] array, byte[] pattern, int index) {
		for (int i = 0; i < pattern.length; i++) {
			if (array[index + i] != pattern[i]) {
				return false;
			}
		}
		return true;
	}

	/** Returns the bytes as hexadecimal pairs separated by spaces, e.g. "0a ff 00". */
	public static String hexDump(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte value : bytes) {
			if (result.length() > 0) {
				result.append(' ');
			}
			// Masking yields 0 to 255, so -1 prints as "ff".
			result.append(String.format("%02x", value & 0xff));
		}
		return result.toString();
	}
}
