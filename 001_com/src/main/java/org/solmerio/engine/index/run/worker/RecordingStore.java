package org.solmerio.engine.index.run.worker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.PairList;

/** A store that records the keys written and removed, to give them as {@link KeyDelta}. */
public class RecordingStore extends DelegatingStore {

	/** Keys written since the last delta. */
	private final Set<StorageKey> addedOrChangedKeys = new LinkedHashSet<>();

	/** Keys removed since the last delta. */
	private final Set<StorageKey> deletedKeys = new LinkedHashSet<>();

	/** Constructor. */
	public RecordingStore(IStore store) {
		super(store);
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		// The key is recorded only after the write succeeded; a failed put records nothing.
		super.put(key, value);
		recordPut(key);
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		super.put(keysValues);
		for (int i = 0; i < keysValues.size(); i++) {
			recordPut(keysValues.getFirst(i));
		}
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		// The key is read before removal, so only keys the store held count as removed. Removing
		// an absent key leaves the delta unchanged.
		boolean held = get(key) != null;
		super.remove(key);
		if (held) {
			recordRemove(key);
		}
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		// One batch read before removal; the values line up with the keys by index.
		List<byte[]> values = get(keys);
		super.remove(keys);
		for (int i = 0; i < keys.size(); i++) {
			if (values.get(i) != null) {
				recordRemove(keys.get(i));
			}
		}
	}

	/** Returns the keys written and removed since the last call (or the creation) and starts recording anew. */
	public synchronized KeyDelta obtainDelta() {
		// The sets are copied so that clearing them does not empty the delta. Keys keep the order
		// in which they were first recorded.
		KeyDelta delta = new KeyDelta(new ArrayList<>(addedOrChangedKeys), new ArrayList<>(deletedKeys));
		addedOrChangedKeys.clear();
		deletedKeys.clear();
		return delta;
	}

	/** Records a written key. */
	private synchronized void recordPut(byte[] key) {
		StorageKey storageKey = new StorageKey(key);
		// A key written after being removed counts as changed, not deleted; each key is in at most
		// one set.
		deletedKeys.remove(storageKey);
		addedOrChangedKeys.add(storageKey);
	}

	/** Records a removed key (one that the store held). */
	private synchronized void recordRemove(byte[] key) {
		StorageKey storageKey = new StorageKey(key);
		// A key written and then removed counts only as deleted.
		addedOrChangedKeys.remove(storageKey);
		deletedKeys.add(storageKey);
	}
}
