package org.solmerio.engine.persistence.store.mem;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides storage systems that keep their data in memory; the data is lost with this object.
 */
public class InMemoryStorageSystemProvider implements IStorageSystemProvider, ISnapshotBackupCapability {

	/** The storage systems by name. */
	private final Map<String, InMemoryStorageSystem> storageSystems = new ConcurrentHashMap<>();

	@Override
	public IStorageSystem openStorageSystem(String name) {
		return storageSystems.computeIfAbsent(name, systemName -> new InMemoryStorageSystem());
	}

	@Override
	public Set<String> listStorageSystems() {
		return new HashSet<>(storageSystems.keySet());
	}

	@Override
	public void removeStorageSystem(String name) {
		storageSystems.remove(name);
	}

	/**
	 * Writes all stores of all storage systems, in order of their names. Each store is read into
	 * memory before it is passed on, so the snapshot of a store is consistent.
	 */
	@Override
	public void createSnapshotBackup(ISnapshotConsumer consumer) throws IOException, StorageException {
		for (String systemName : new TreeSet<>(storageSystems.keySet())) {
			InMemoryStorageSystem storageSystem = storageSystems.get(systemName);
			for (String storeName : new TreeSet<>(storageSystem.listStores())) {
				PairList<byte[], byte[]> entries = new PairList<>();
				storageSystem.openStore(storeName).scan(new byte[0], entries::add);
				consumer.startStore(systemName, storeName);
				for (int i = 0; i < entries.size(); i++) {
					consumer.writeKeyValue(entries.getFirst(i), entries.getSecond(i));
				}
				consumer.endStore();
			}
		}
	}
}
