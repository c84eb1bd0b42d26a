package org.solmerio.lib.commons.serialization.utils;

import java.io.IOException;
import java.util.function.Function;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedField;
import org.solmerio.lib.commons.serialization.objects.SerializedFieldSet;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Changes the serialized fields of classes in a {@link SerializedEntityPool} together with the values of
 * all instances.
 */
public class SerializedClassFieldMigrator {

	/** The type signature of string fields. */
	private static final String STRING_SIGNATURE = "Ljava/lang/String;";

	/** The pool changed. */
	private final SerializedEntityPool pool;

	/** Constructor. */
	public SerializedClassFieldMigrator(SerializedEntityPool pool) {
		this.pool = pool;
	}

	/** Renames the field of the class. */
	public void renameField(String className, String oldName, String newName) throws IOException {
		// Only the name changes; the instances' values keep their positions.
		getClass(className).getField(oldName).setName(newName);
	}

	/** Adds a string field to the class, set to the value in all instances. */
	public void addStringField(String className, String fieldName, String value) throws IOException {
		SerializedClass serializedClass = getClass(className);
		if (serializedClass.getFieldIndex(fieldName) >= 0) {
			throw new IOException("Class " + className + " already has a field " + fieldName);
		}
		// Appended, so the index is the old field count; with three fields the new value goes at
		// index 3.
		int index = serializedClass.getFields().size();
		serializedClass.addField(new SerializedField(fieldName, 'L', STRING_SIGNATURE));
		for (SerializedObject object : SerializedEntityUtils.findInstancesOf(serializedClass, pool)) {
			SerializedFieldSet fieldSet = object.getFieldSet(serializedClass);
			// Each instance gets its own string entity, and a null value stores a null handle.
			fieldSet.getValues().add(index, createString(value));
		}
	}

	/** Replaces the value of the string field in all instances by the result of the function. */
	public void updateStringFieldValue(String className, String fieldName, Function<String, String> update)
			throws IOException {
		SerializedClass serializedClass = getClass(className);
		int index = serializedClass.getFieldIndex(fieldName);
		if (index < 0) {
			throw new IOException("Class " + className + " has no serialized field " + fieldName);
		}
		for (SerializedObject object : SerializedEntityUtils.findInstancesOf(serializedClass, pool)) {
			SerializedFieldSet fieldSet = object.getFieldSet(serializedClass);
			// String fields hold handles; a null handle passes null to the update function.
			Integer handle = (Integer) fieldSet.getValue(index);
			String oldValue = null;
			if (handle != null) {
				oldValue = pool.getEntity(handle, SerializedStringObject.class).getValue();
			}
			// A new string entity is created for each instance. The old entity stays in the pool,
			// so other references to it keep the old value.
			fieldSet.setValue(index, createString(update.apply(oldValue)));
		}
	}

	/** Adds a string entity to the pool and returns its handle (null for null). */
	private Integer createString(String value) {
		if (value == null) {
			return null;
		}
		SerializedStringObject string = new SerializedStringObject(pool.createHandle(), value);
		pool.add(string);
		return string.getHandle();
	}

	/** Returns the class with the name. */
	private SerializedClass getClass(String className) throws IOException {
		SerializedClass serializedClass = pool.findClass(className);
		if (serializedClass == null) {
			throw new IOException("No serialized class " + className);
		}
		return serializedClass;
	}
}
