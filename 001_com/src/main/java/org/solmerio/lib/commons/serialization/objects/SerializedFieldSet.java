package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The data an object holds for one class of its hierarchy: the field values in the order of the class's
 * fields (boxed primitives, or the handles of referenced entities with null for null references), and the
 * custom data written by a writeObject method.
 */
public class SerializedFieldSet {

	/** The handle of the class the data belongs to. */
	private final int classHandle;

	/** The field values. */
	private final List<Object> values = new ArrayList<>();

	/** The custom data (handles of entities, null for null references), or null if the class writes none. */
	private final List<Integer> writeObjectData;

	/** Constructor. */
	public SerializedFieldSet(int classHandle, boolean hasWriteObjectData) {
		this.classHandle = classHandle;
		// Decides whether an annotation block with end marker is written after this class's data.
		this.writeObjectData = hasWriteObjectData ? new ArrayList<>() : null;
	}

	/** Returns the handle of the class the data belongs to. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the value of the field at the index. */
	public Object getValue(int index) {
		return values.get(index);
	}

	/** Sets the value of the field at the index. */
	public void setValue(int index, Object value) {
		// The index has to exist already; use getValues().add to insert a value for a new field.
		values.set(index, value);
	}

	/** Returns the field values. */
	public List<Object> getValues() {
		// Live list. The serializer requires its size to equal the class's field count unless the
		// class is externalizable.
		return values;
	}

	/** Returns the custom data written by writeObject, or null. */
	public List<Integer> getWriteObjectData() {
		return writeObjectData;
	}
}
