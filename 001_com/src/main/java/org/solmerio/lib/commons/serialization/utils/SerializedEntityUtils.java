package org.solmerio.lib.commons.serialization.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;

/**
 * Static helpers for searching a {@link SerializedEntityPool}.
 */
public final class SerializedEntityUtils {

	private SerializedEntityUtils() {
		// static helpers only
	}

	/**
	 * Returns the objects that are instances of the class (including instances of its subclasses). Returns
	 * an empty list for a null class (e.g. one that {@link SerializedEntityPool#findClass} did not find).
	 */
	public static List<SerializedObject> findInstancesOf(SerializedClass serializedClass, SerializedEntityPool pool)
			throws IOException {
		List<SerializedObject> result = new ArrayList<>();
		// A null class yields an empty list instead of an exception.
		if (serializedClass == null) {
			return result;
		}
		// An object counts as an instance when it holds a field set for the class, which covers
		// subclass instances as well.
		for (SerializedEntityBase entity : pool.getEntities()) {
			if (entity instanceof SerializedObject
					&& ((SerializedObject) entity).getFieldSet(serializedClass) != null) {
				result.add((SerializedObject) entity);
			}
		}
		return result;
	}
}
