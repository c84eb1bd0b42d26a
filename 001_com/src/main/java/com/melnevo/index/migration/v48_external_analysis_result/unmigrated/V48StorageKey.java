package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Storage version 48 shape of a storage key: the key's bytes, held by the byte array wrapper.
 */
public class V48StorageKey extends V48ByteArrayWrapper {

	/**
	 * Keys are listed in the file delta of stored commit infos; changing this breaks reading them.
	 */
	private static final long serialVersionUID = 1L;

	/** Creates a key from its string form. */
	public V48StorageKey(String key) {
		// The bytes come from StringUtils, and toString reads them back with its counterpart,
		// giving the strings that the key delta returns.
		super(StringUtils.stringToBytes(key));
	}

	/** Returns the key as string. */
	@Override
	public String toString() {
		return StringUtils.bytesToString(bytes);
	}
}
