package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Storage version 48 shape of the keys added/changed and deleted by a commit.
 */
public class V48KeyDelta implements Serializable {

	/**
	 * Held by stored commit infos; changing this breaks reading them.
	 */
	private static final long serialVersionUID = 1L;

	/** Keys added or changed by the commit. */
	private final List<V48StorageKey> addedOrChangedKeys;

	/** Keys deleted by the commit. */
	private final List<V48StorageKey> deletedKeys;

	public V48KeyDelta(List<V48StorageKey> addedOrChangedKeys, List<V48StorageKey> deletedKeys) {
		// The lists are kept as given, and their element order is the order the getters return.
		this.addedOrChangedKeys = addedOrChangedKeys;
		this.deletedKeys = deletedKeys;
	}

	/** Returns the added or changed keys as strings, in stored order. */
	public List<String> getAddedOrChangedKeysAsStrings() {
		return asStrings(addedOrChangedKeys);
	}

	/** Returns the deleted keys as strings, in stored order. */
	public List<String> getDeletedKeysAsStrings() {
		return asStrings(deletedKeys);
	}

	private static List<String> asStrings(List<V48StorageKey> keys) {
		// Each call builds a new list. A null key list throws NullPointerException here, and an
		// empty one gives an empty list.
		return keys.stream().map(V48StorageKey::toString).collect(Collectors.toList());
	}
}
