package org.solmerio.lib.commons.lang;

/**
 * Static helpers for objects.
 */
public final class ObjectUtils {

	private ObjectUtils() {
		// static helpers only
	}

	/** Compares two values where null ranks before every other value. */
	public static <T extends Comparable<? super T>> int compareNullSafe(T first, T second) {
		// E.g. (null, "a") gives -1, (null, null) gives 0.
		if (first == null) {
			return second == null ? 0 : -1;
		}
		if (second == null) {
			return 1;
		}
		return first.compareTo(second);
	}
}
