package org.solmerio.lib.commons.serialization.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedFieldSet;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;

/**
 * Static helpers for migrating serialized data in a {@link SerializedEntityPool}.
 */
public final class SerializationMigrationUtils {

	private SerializationMigrationUtils() {
		// static helpers only
	}

	/**
	 * Removes the field from the class and its value from all instances. Does nothing if the pool has no
	 * such class.
	 *
	 * @throws IOException
	 *             if the class has no such field
	 */
	public static void deleteField(SerializedEntityPool pool, String className, String fieldName) throws IOException {
		SerializedClass serializedClass = pool.findClass(className);
		if (serializedClass == null) {
			// A missing class is ignored here, whereas SerializedClassFieldMigrator throws for
			// one.
			return;
		}
		int index = serializedClass.getFieldIndex(fieldName);
		if (index < 0) {
			throw new IOException("Class " + className + " has no serialized field " + fieldName);
		}
		for (SerializedObject object : SerializedEntityUtils.findInstancesOf(serializedClass, pool)) {
			SerializedFieldSet fieldSet = object.getFieldSet(serializedClass);
			// The index is an int, so List.remove deletes by position, not by value.
			fieldSet.getValues().remove(index);
		}
		// Removed from the class only after the instances, so the index stays valid throughout the
		// loop.
		serializedClass.removeField(index);
	}

	/** Serializes the root entities of the pool and deserializes them as Java object. */
	@SuppressWarnings("unchecked")
	public static <T> T serializeRootEntities(SerializedEntityPool pool) throws IOException, ClassNotFoundException {
		// Only the first root entity is read back; any later roots are written to the stream but
		// not returned.
		byte[] bytes = SerializedEntitySerializer.serializeToBytes(pool.getRootEntities());
		try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (T) input.readObject();
		}
	}
}
