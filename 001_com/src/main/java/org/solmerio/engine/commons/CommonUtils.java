package org.solmerio.engine.commons;

import java.util.Collection;
import java.util.Objects;

/** Small helpers used throughout the engine. */
public class CommonUtils {

	/** Returns whether the value equals one of the given candidates. */
	@SafeVarargs
	public static <T> boolean isOneOf(T value, T... candidates) {
		for (T candidate : candidates) {
			// Objects.equals lets a null value match a null candidate. With no candidates the
			// result is false.
			if (Objects.equals(value, candidate)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the value equals one of the given candidates. */
	public static <T> boolean isOneOf(T value, Collection<? extends T> candidates) {
		// The collection's own contains decides, including how it treats null.
		return candidates.contains(value);
	}
}
