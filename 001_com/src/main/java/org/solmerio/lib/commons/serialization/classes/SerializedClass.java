package org.solmerio.lib.commons.serialization.classes;

import java.io.IOException;
import java.io.ObjectStreamConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;

/**
 * A class descriptor of a serialization stream: the class name, serial version, flags, serialized fields,
 * annotation and superclass. Proxy class descriptors have interface names instead of a name and fields.
 */
public class SerializedClass extends SerializedEntityBase {

	/** The name of the class (null for proxy classes). */
	private String name;

	/** The serial version UID. */
	private final long serialVersionUID;

	/** The flags (see {@link ObjectStreamConstants}). */
	private final byte flags;

	/** The serialized fields, in stream order. */
	private final List<SerializedField> fields = new ArrayList<>();

	/** The interface names of a proxy class, null for normal classes. */
	private final List<String> proxyInterfaceNames;

	/** The class annotation: handles of entities (null for null references). */
	private final List<Integer> annotation = new ArrayList<>();

	/** The handle of the superclass descriptor, or null. */
	private Integer superClassHandle;

	/** Constructor of a normal class descriptor. */
	public SerializedClass(int handle, String name, long serialVersionUID, byte flags) {
		super(handle);
		this.name = name;
		this.serialVersionUID = serialVersionUID;
		this.flags = flags;
		this.proxyInterfaceNames = null;
	}

	/** Constructor of a proxy class descriptor. */
	public SerializedClass(int handle, List<String> proxyInterfaceNames) {
		super(handle);
		this.name = null;
		this.serialVersionUID = 0;
		// Proxies always get SC_SERIALIZABLE and UID 0. The serializer writes neither for proxies.
		this.flags = ObjectStreamConstants.SC_SERIALIZABLE;
		// Copied, so later changes to the caller's list do not reach the descriptor.
		this.proxyInterfaceNames = new ArrayList<>(proxyInterfaceNames);
	}

	/** Returns the name of the class (null for proxy classes). */
	public String getName() {
		return name;
	}

	/** Renames the class. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the serial version UID. */
	public long getSerialVersionUID() {
		return serialVersionUID;
	}

	/** Returns the flags. */
	public byte getFlags() {
		return flags;
	}

	/** Returns whether this is a proxy class descriptor. */
	public boolean isProxy() {
		return proxyInterfaceNames != null;
	}

	/** Returns the interface names of a proxy class. */
	public List<String> getProxyInterfaceNames() {
		// Only for proxy classes. For a normal class the list is null and
		// Collections.unmodifiableList throws NullPointerException.
		return Collections.unmodifiableList(proxyInterfaceNames);
	}

	/** Returns whether instances write custom data after their fields (writeObject). */
	public boolean hasWriteMethod() {
		return (flags & ObjectStreamConstants.SC_WRITE_METHOD) != 0;
	}

	/** Returns whether instances are externalizable. */
	public boolean isExternalizable() {
		return (flags & ObjectStreamConstants.SC_EXTERNALIZABLE) != 0;
	}

	/** Returns whether instances are enum constants. */
	public boolean isEnum() {
		return (flags & ObjectStreamConstants.SC_ENUM) != 0;
	}

	/** Returns the serialized fields in stream order. */
	public List<SerializedField> getFields() {
		// Read-only view. Changing the fields with addField or removeField leaves the instances'
		// field sets unchanged, so callers have to keep them aligned by index.
		return Collections.unmodifiableList(fields);
	}

	/** Returns the index of the field with the name, or -1. */
	public int getFieldIndex(String fieldName) {
		// The first field whose name matches exactly wins; the result is -1 if none matches.
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(fieldName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the field with the name.
	 *
	 * @throws IOException
	 *             if the class has no such field
	 */
	public SerializedField getField(String fieldName) throws IOException {
		int index = getFieldIndex(fieldName);
		if (index < 0) {
			throw new IOException("Class " + name + " has no serialized field " + fieldName);
		}
		return fields.get(index);
	}

	/** Adds the field at the end. */
	public void addField(SerializedField field) {
		fields.add(field);
	}

	/** Inserts the field at the index. */
	public void addField(int index, SerializedField field) {
		// Shifts the indices of later fields; every instance needs a value inserted at the same
		// index.
		fields.add(index, field);
	}

	/** Removes the field at the index. */
	public void removeField(int index) {
		// Every instance's field set has to lose the value at the same index, or the serializer
		// rejects the count mismatch.
		fields.remove(index);
	}

	/** Returns the class annotation (handles, null for null references). */
	public List<Integer> getAnnotation() {
		// Live list: changes here go straight into the stream.
		return annotation;
	}

	/** Returns the handle of the superclass descriptor, or null. */
	public Integer getSuperClassHandle() {
		return superClassHandle;
	}

	/** Sets the handle of the superclass descriptor. */
	public void setSuperClassHandle(Integer superClassHandle) {
		this.superClassHandle = superClassHandle;
	}

	@Override
	public String toString() {
		// A proxy class has no name and prints as "class null".
		return "class " + name;
	}
}
