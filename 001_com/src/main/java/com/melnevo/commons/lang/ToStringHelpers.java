package com.melnevo.commons.lang;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;

/** Helpers for {@link Object#toString()} implementations. */
public class ToStringHelpers {

	/**
	 * Returns a to-string helper that already holds every non-static field of the object (its class and
	 * superclasses), by name.
	 */
	public static ToStringHelper toReflectiveStringHelper(Object object) {
		ToStringHelper helper = MoreObjects.toStringHelper(object);
		// Walks from the runtime class up through its superclasses and stops before Object. A
		// class's own fields therefore come before the fields it inherits.
		for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				// Static fields are skipped because they do not belong to this object. Synthetic
				// fields are skipped too, such as the reference an inner class holds to its
				// enclosing instance.
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				try {
					field.setAccessible(true);
					helper.add(field.getName(), field.get(object));
				} catch (IllegalAccessException | RuntimeException e) {
					// A field that cannot be read is listed with the exception's simple name
					// instead, so one such field does not break the whole toString.
					helper.add(field.getName(), "<" + e.getClass().getSimpleName() + ">");
				}
			}
		}
		return helper;
	}
}
