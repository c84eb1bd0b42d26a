package org.solmerio.lib.commons.serialization.objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * A serialized object: its class and one field set per class of its hierarchy, from the topmost
 * serializable superclass down to its own class. Externalizable objects hold their data in a single field
 * set without fields.
 */
public class SerializedObject extends SerializedEntityBase {

	/** The handle of the object's class. */
	private final int classHandle;

	/** The field sets, superclass first. */
	private final List<SerializedFieldSet> fieldSets = new ArrayList<>();

	/** Constructor. */
	public SerializedObject(int handle, int classHandle) {
		super(handle);
		this.classHandle = classHandle;
	}

	/** Returns the handle of the object's class. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the field sets, superclass first. */
	public List<SerializedFieldSet> getFieldSets() {
		// Live list, kept superclass first because the serializer writes the sets in this order.
		return fieldSets;
	}

	/** Returns the field set at the index (0 is the topmost superclass). */
	public SerializedFieldSet getFieldSet(int index) {
		return fieldSets.get(index);
	}

	/** Returns the field set of the class, or null if the object has none for it. */
	public SerializedFieldSet getFieldSet(SerializedClass serializedClass) {
		for (SerializedFieldSet fieldSet : fieldSets) {
			// Matches by class handle, so a class outside the object's hierarchy gives null.
			if (fieldSet.getClassHandle() == serializedClass.getHandle()) {
				return fieldSet;
			}
		}
		return null;
	}

	/**
	 * Returns the value of the field (searching the object's class first, then its superclasses): a boxed
	 * primitive, or the handle of the referenced entity (null for null references).
	 *
	 * @throws IOException
	 *             if no class of the object has such a field
	 */
	public Object getFieldValue(String fieldName) throws IOException {
		// Walks from the object's own class upward, so a field name repeated in a subclass returns
		// the subclass value.
		for (int i = fieldSets.size() - 1; i >= 0; i--) {
			SerializedFieldSet fieldSet = fieldSets.get(i);
			// Requires the object to belong to a pool that holds the class descriptors.
			SerializedClass serializedClass = getPool().getEntity(fieldSet.getClassHandle(), SerializedClass.class);
			int index = serializedClass.getFieldIndex(fieldName);
			if (index >= 0) {
				return fieldSet.getValue(index);
			}
		}
		throw new IOException("Object of class " + getPool().getEntity(classHandle, SerializedClass.class).getName()
				+ " has no field " + fieldName);
	}
}
