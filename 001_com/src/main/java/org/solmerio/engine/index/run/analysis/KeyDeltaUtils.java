package org.solmerio.engine.index.run.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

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
		// The order of these steps matters. Example: if the first delta adds k and the second
		// deletes it, k is only deleted. If the first deletes k and the second adds it, k is only
		// added.
		addedOrChanged.removeAll(second.getDeletedKeys());
		deleted.addAll(second.getDeletedKeys());
		deleted.removeAll(second.getAddedOrChangedKeys());
		addedOrChanged.addAll(second.getAddedOrChangedKeys());
		return new KeyDelta(addedOrChanged, deleted);
	}

	/**
	 * Returns the deltas in parts, a run for each: the delta of each index is cut into parts of at most the given
	 * number of keys (added or changed ones first); a part beyond an index's last has an empty delta of it.
	 */
	public static List<Map<String, KeyDelta>> split(Map<String, KeyDelta> deltas, ToIntFunction<String> maxSize) {
		// Part 0 starts with all deltas, so an index within its limit keeps its whole delta there.
		List<Map<String, KeyDelta>> parts = new ArrayList<>(List.of(new HashMap<>(deltas)));
		deltas.forEach((name, delta) -> {
			int size = maxSize.applyAsInt(name);
			if (delta.size() <= size) {
				return;
			}
			List<StorageKey> keys = new ArrayList<>(delta.getAddedOrChangedKeys());
			keys.addAll(delta.getDeletedKeys());
			int added = delta.getAddedOrChangedKeys().size();
			// Example: with 3 added keys a1..a3, 2 deleted keys d1 and d2, and size 2, the parts
			// get a1,a2 / none; a3 / d1; none / d2.
			for (int from = 0; from < keys.size(); from += size) {
				int to = Math.min(keys.size(), from + size);
				// from / size grows by one each step, so at most one part is missing.
				if (parts.size() == from / size) {
					parts.add(new HashMap<>());
				}
				parts.get(from / size).put(name, new KeyDelta(keys.subList(Math.min(from, added), Math.min(to, added)),
						keys.subList(Math.max(from, added), Math.max(to, added))));
			}
		});
		// Later parts get EMPTY for indexes with no keys left, so every part names every index.
		parts.forEach(part -> deltas.keySet().forEach(name -> part.putIfAbsent(name, EMPTY)));
		return parts;
	}

	/** Merges the deltas of the second map into those of the first, by index name. */
	public static void mergeInto(Map<String, KeyDelta> target, Map<String, KeyDelta> deltas) {
		deltas.forEach((name, delta) -> target.merge(name, delta, KeyDeltaUtils::merge));
	}
}
