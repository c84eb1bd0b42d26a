package org.solmerio.engine.index.system_info;

import java.io.Serializable;

/** A named value shown in a system information fragment. */
public class SystemInfoEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name. */
	private final String key;

	/** The value as shown. */
	private final String value;

	/** Constructor. */
	public SystemInfoEntry(String key, Object value) {
		this.key = key;
		// Rendered once at construction; a null value becomes the text "null", and other values
		// use their toString().
		this.value = String.valueOf(value);
	}

	/** @see #key */
	public String getKey() {
		return key;
	}

	/** @see #value */
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + ": " + value;
	}
}
