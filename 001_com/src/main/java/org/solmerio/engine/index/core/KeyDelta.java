package org.solmerio.engine.index.core;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.util.StorageKey;

/**
 * The keys of an index that were added or changed and those that were deleted by a commit. Triggers
 * get it for the indexes they read, see {@link org.solmerio.engine.index.core.annotations.DeltaSource}.
 */
public class KeyDelta implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The added or changed keys. */
	private final List<StorageKey> addedOrChangedKeys;

	/** The deleted keys. */
	private final List<StorageKey> deletedKeys;

	/** Constructor. */
	public KeyDelta(Collection<StorageKey> addedOrChangedKeys, Collection<StorageKey> deletedKeys) {
		// Copies the inputs, so later changes to the caller's collections do not alter this delta.
		// Null collections are rejected with a NullPointerException.
		this.addedOrChangedKeys = new ArrayList<>(addedOrChangedKeys);
		this.deletedKeys = new ArrayList<>(deletedKeys);
	}

	/** Returns the added or changed keys. */
	public List<StorageKey> getAddedOrChangedKeys() {
		// Read-only views, so callers cannot change the delta through them.
		return Collections.unmodifiableList(addedOrChangedKeys);
	}

	/** Returns the deleted keys. */
	public List<StorageKey> getDeletedKeys() {
		return Collections.unmodifiableList(deletedKeys);
	}

	/** Returns the added or changed keys as strings. */
	public List<String> getAddedOrChangedKeysAsStrings() {
		return asStrings(addedOrChangedKeys);
	}

	/** Returns the deleted keys as strings. */
	public List<String> getDeletedKeysAsStrings() {
		return asStrings(deletedKeys);
	}

	/** Returns the changed (including added) and the deleted keys as strings. */
	public List<String> getChangedAndDeletedKeysAsString() {
		// Same result as getAllKeysAsStrings.
		return getAllKeysAsStrings();
	}

	/** Returns all keys of this delta (added, changed and deleted) as strings. */
	public List<String> getAllKeysAsStrings() {
		// asStrings builds a new list, so the addAll below does not touch this delta's lists.
		// Added or changed keys come first, then deleted ones.
		List<String> result = getAddedOrChangedKeysAsStrings();
		result.addAll(getDeletedKeysAsStrings());
		return result;
	}

	/** Returns the number of keys of this delta (added, changed and deleted). */
	public int size() {
		// A key present in both lists is counted twice.
		return addedOrChangedKeys.size() + deletedKeys.size();
	}

	/** Returns whether this delta has no keys at all. */
	public boolean isEmpty() {
		return addedOrChangedKeys.isEmpty() && deletedKeys.isEmpty();
	}

	/** Converts the keys to strings. */
	private static List<String> asStrings(List<StorageKey> keys) {
		List<String> result = new ArrayList<>(keys.size());
		for (StorageKey key : keys) {
			// Keys are decoded as UTF-8. Byte sequences that are not valid UTF-8 become
			// replacement characters, so such keys do not convert back to the same bytes.
			result.add(new String(key.getBytes(), StandardCharsets.UTF_8));
		}
		return result;
	}

	@Override
	public String toString() {
		return "added/changed: " + getAddedOrChangedKeysAsStrings() + ", deleted: " + getDeletedKeysAsStrings();
	}
}
