/*
 * Orders strings by walking both in step: runs of digits are compared by numeric value, and any
 * other characters by char code. A single shared instance is used because the class holds no
 * state. Ties fall back to plain string order, so "a01" and "a1" stay distinct, with "a01" first.
 */
package org.solmerio.lib.commons.string;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Compares strings so that embedded numbers are compared by value, e.g. "item2" before "item10".
 */
public final class NumbersAwareStringComparator implements Comparator<String> {

	/** The single instance. */
	public static final NumbersAwareStringComparator INSTANCE = new NumbersAwareStringComparator();

	private NumbersAwareStringComparator() {
		// use INSTANCE
	}

	@Override
	public int compare(String first, String second) {
		int firstIndex = 0;
		int secondIndex = 0;
		while (firstIndex < first.length() && secondIndex < second.length()) {
			char firstChar = first.charAt(firstIndex);
			char secondChar = second.charAt(secondIndex);
			if (Character.isDigit(firstChar) && Character.isDigit(secondChar)) {
				int firstEnd = endOfNumber(first, firstIndex);
				int secondEnd = endOfNumber(second, secondIndex);
				// BigInteger lets digit runs of any length be compared without overflow, e.g. "7"
				// against "12" gives 7 < 12.
				int result = new BigInteger(first.substring(firstIndex, firstEnd))
						.compareTo(new BigInteger(second.substring(secondIndex, secondEnd)));
				if (result != 0) {
					return result;
				}
				firstIndex = firstEnd;
				secondIndex = secondEnd;
			} else {
				if (firstChar != secondChar) {
					return Character.compare(firstChar, secondChar);
				}
				firstIndex++;
				secondIndex++;
			}
		}
		// Once one string is used up, the one with more left sorts later, e.g. "item" before
		// "item2".
		int result = Integer.compare(first.length() - firstIndex, second.length() - secondIndex);
		if (result != 0) {
			return result;
		}
		return first.compareTo(second);
	}

	/** Returns the index after the digits starting at the index. */
	private static int endOfNumber(String string, int start) {
		int end = start;
		while (end < string.length() && Character.isDigit(string.charAt(end))) {
			end++;
		}
		return end;
	}
}
