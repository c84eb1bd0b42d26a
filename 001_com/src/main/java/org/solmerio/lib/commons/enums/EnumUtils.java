package org.solmerio.lib.commons.enums;

/**
 * Static helpers for enums.
 */
public final class EnumUtils {

	private EnumUtils() {
		// static helpers only
	}

	/** Returns the constant of the enum with exactly the given name, or null if there is none. */
	public static <E extends Enum<E>> E valueOf(Class<E> enumType, String name) {
		if (name == null) {
			return null;
		}
		// Unlike Enum.valueOf, this scan returns null for an unknown name instead of throwing.
		for (E constant : enumType.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns the constant of the enum with the given name ignoring case, or null if there is none. */
	public static <E extends Enum<E>> E valueOfIgnoreCase(Class<E> enumType, String name) {
		if (name == null) {
			return null;
		}
		for (E constant : enumType.getEnumConstants()) {
			// If two constants differ only in case, the one declared first wins.
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return null;
	}
}
