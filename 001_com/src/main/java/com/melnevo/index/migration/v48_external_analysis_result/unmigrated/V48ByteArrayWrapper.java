package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * Storage version 48 shape of a wrapped byte array, the base class of stored keys.
 */
public class V48ByteArrayWrapper implements Serializable {

	/**
	 * Must stay as it is, or stored keys inside commit infos fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** The wrapped bytes. */
	protected final byte[] bytes;

	public V48ByteArrayWrapper(byte[] bytes) {
		// The array is kept as given, so later writes to it by the caller change the key.
		this.bytes = bytes;
	}
}
