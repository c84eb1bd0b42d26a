package org.solmerio.engine.index.run.analysis;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.util.StorageKey;

/** Combines the {@link KeyDelta}s of successive runs. */
public class KeyDeltaUtils {

	/** An empty delta. */
	public static final KeyDelta EMPTY = new KeyDelta(new LinkedHashSet<>(), new LinkedHashSet<>());

	/**
	 * Returns the delta of the changes of the first delta followed by those of the second: a key is
	 * deleted if the later delta deleted it, else added or changed.
	 */
	public static KeyDelta merge(KeyDelta first, KeyDelta second) {
		Set<StorageKey> addedOrChanged = new LinkedHashSet<>(first.getAddedOrChangedKeys());
		Set<StorageKey> deleted = new LinkedHashSet<>(first.getDeletedKeys());
		addedOrChanged.removeAll(second.getDeletedKeys());
		deleted.addAll(second.getDeletedKeys());
		deleted.removeAll(second.getAddedOrChangedKeys());
		addedOrChanged.addAll(second.getAddedOrChangedKeys());
		return new KeyDelta(addedOrChanged, deleted);
	}

	/** Merges the deltas of the second map into those of the first, by index name. */
	public static void mergeInto(Map<String, KeyDelta> target, Map<String, KeyDelta> deltas) {
		deltas.forEach((name, delta) -> target.merge(name, delta, KeyDeltaUtils::merge));
	}
}
