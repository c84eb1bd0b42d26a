package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;

/**
 * Raw data written with the primitive write methods of an object stream (e.g. by writeObject methods).
 */
public class SerializedBlockData extends SerializedEntityBase {

	/** The data. */
	private final byte[] data;

	/** Constructor. */
	public SerializedBlockData(int handle, byte[] data) {
		super(handle);
		// The array is kept as given, so later changes to it reach the written stream.
		this.data = data;
	}

	/** Returns the data. */
	public byte[] getData() {
		return data;
	}
}
