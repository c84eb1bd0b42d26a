package org.solmerio.lib.commons.reflect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for reflection.
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
		// static helpers only
	}

	/** Returns the field of the class or its superclasses with the given name, or null if there is none. */
	public static Field getField(Class<?> clazz, String name) {
		// Searches the class before its superclasses, so a field hiding one of the same name
		// further up wins. A null class yields null.
		for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
			for (Field field : current.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					return field;
				}
			}
		}
		return null;
	}

	/** Returns all fields declared by the class and its superclasses (those of the class first). */
	public static List<Field> getAllFields(Class<?> clazz) {
		List<Field> result = new ArrayList<>();
		// A null class gives an empty list.
		for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
			result.addAll(Arrays.asList(current.getDeclaredFields()));
		}
		return result;
	}
}
