/*
 * Keeps named in-memory stores in a concurrent map, creating each on its first open; a store
 * counts as existing only while it holds entries, so removing a store empties it instead of
 * unmapping it.
 */
package org.solmerio.engine.persistence.store.mem;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Storage system keeping all its stores in memory.
 */
public class InMemoryStorageSystem implements IStorageSystem {

	/** The stores by name. */
	private final Map<String, InMemoryStore> stores = new ConcurrentHashMap<>();

	@Override
	public IStore openStore(String name) {
		return stores.computeIfAbsent(name, storeName -> new InMemoryStore());
	}

	@Override
	public Set<String> listStores() {
		Set<String> result = new HashSet<>();
		stores.forEach((name, store) -> {
			if (store.size() > 0) {
				result.add(name);
			}
		});
		return result;
	}

	@Override
	public void removeStore(String name) {
		InMemoryStore store = stores.get(name);
		// Because the entry stays mapped, handles from earlier openStore calls and any later open
		// share this emptied instance.
		if (store != null) {
			store.clear();
		}
	}
}
