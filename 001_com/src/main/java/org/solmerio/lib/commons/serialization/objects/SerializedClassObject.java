package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;

/**
 * A serialized {@link Class} object, referring to its class descriptor.
 */
public class SerializedClassObject extends SerializedEntityBase {

	/** The handle of the class descriptor. */
	private final int classHandle;

	/** Constructor. */
	public SerializedClassObject(int handle, int classHandle) {
		super(handle);
		// After TC_CLASS the descriptor is written first, and only then does the Class object take
		// its own stream handle.
		this.classHandle = classHandle;
	}

	/** Returns the handle of the class descriptor. */
	public int getClassHandle() {
		return classHandle;
	}
}
