package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;

/**
 * A serialized array: its class and elements (boxed primitives, or handles with null for null references).
 */
public class SerializedArray extends SerializedEntityBase {

	/** The handle of the array class. */
	private final int classHandle;

	/** The elements. */
	private final List<Object> elements = new ArrayList<>();

	/** Constructor. */
	public SerializedArray(int handle, int classHandle) {
		super(handle);
		// The handle has to name a class descriptor whose name is an array descriptor such as
		// "[I"; the element type code is taken from its second character.
		this.classHandle = classHandle;
	}

	/** Returns the handle of the array class. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the elements. */
	public List<Object> getElements() {
		// Live list. Elements have to be boxed primitives of that type, or handles with null for
		// null.
		return elements;
	}
}
