package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;

/**
 * A serialized string.
 */
public class SerializedStringObject extends SerializedEntityBase {

	/** The value of the string. */
	private String value;

	/** Constructor. */
	public SerializedStringObject(int handle, String value) {
		super(handle);
		this.value = value;
	}

	/** Returns the value of the string. */
	public String getValue() {
		return value;
	}

	/** Sets the value of the string (for all objects referencing it). */
	public void setValue(String value) {
		// All fields and elements holding this string's handle see the new value.
		this.value = value;
	}

	@Override
	public String toString() {
		// May return null if the value was set to null.
		return value;
	}
}
