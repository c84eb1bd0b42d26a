package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;

/**
 * A serialized enum constant: its enum class and the handle of the string naming the constant.
 */
public class SerializedEnumLiteral extends SerializedEntityBase {

	/** The handle of the enum class. */
	private final int classHandle;

	/** The handle of the constant's name. */
	private final int nameHandle;

	/** Constructor. */
	public SerializedEnumLiteral(int handle, int classHandle, int nameHandle) {
		super(handle);
		this.classHandle = classHandle;
		// The name handle has to refer to a string entity. The serializer writes it after the
		// constant has its stream handle.
		this.nameHandle = nameHandle;
	}

	/** Returns the handle of the enum class. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the handle of the constant's name. */
	public int getNameHandle() {
		return nameHandle;
	}
}
