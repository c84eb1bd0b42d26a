package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Value index that keeps the timestamp of its last change and writes only values that differ from
 * the stored ones, so unchanged values cause no store writes (and no change events).
 */
public abstract class ChangeTrackingValueIndexBase<T> extends LastChangeTrackingValueIndexBase<T> {

	/** Constructor. */
	protected ChangeTrackingValueIndexBase(IStore store) {
		super(store);
	}

	@Override
	public void setValues(PairList<String, T> keysValues) throws StorageException {
		// Raw keys are built in input order, so entry i of the stored list belongs to pair i.
		List<byte[]> rawKeys = new ArrayList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			rawKeys.add(toKey(keysValues.getFirst(i)));
		}
		List<byte[]> stored = store.get(rawKeys);
		PairList<String, T> changed = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			T value = keysValues.getSecond(i);
			// Null counts as a change only if a value is stored, which the base class then
			// removes. Other values are compared by their encoded bytes.
			if (value == null ? stored.get(i) != null
					: stored.get(i) == null || !java.util.Arrays.equals(stored.get(i), valueToByteArray(value))) {
				changed.add(keysValues.getFirst(i), value);
			}
		}
		// Duplicate keys were all compared against the same stored value, before any write.
		super.setValues(changed);
	}
}
