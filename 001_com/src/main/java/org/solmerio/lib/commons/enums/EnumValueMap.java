package org.solmerio.lib.commons.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up enum constants by name in constant time, e.g. for element names while parsing XML.
 */
public class EnumValueMap<E extends Enum<E>> {

	/** The constants by their names. */
	private final Map<String, E> constantsByName = new HashMap<>();

	/** Constructor. */
	public EnumValueMap(Class<E> enumType) {
		for (E constant : enumType.getEnumConstants()) {
			// Enum names are unique, so no entry overwrites another. A null name simply finds
			// nothing.
			constantsByName.put(constant.name(), constant);
		}
	}

	/** Returns the constant with the given name, or null if there is none. */
	public E valueOf(String name) {
		return constantsByName.get(name);
	}
}
