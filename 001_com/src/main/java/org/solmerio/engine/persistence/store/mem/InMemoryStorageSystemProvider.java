/*
 * Hands out in-memory storage systems by name, creating each on first open and returning that same
 * instance afterwards. Removing a name drops its system from the map, so a later open with that
 * name starts empty.
 */
package org.solmerio.engine.persistence.store.mem;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;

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
		// Unlike store listing, every opened system appears here, even with no data, and the copy
		// is a snapshot unaffected by later opens.
		return new HashSet<>(storageSystems.keySet());
	}

	@Override
	public void removeStorageSystem(String name) {
		storageSystems.remove(name);
	}

	@Override
	public void createSnapshotBackup(ISnapshotConsumer consumer) throws IOException, StorageException {
		// Passes this provider to the interface's static helper, which builds the backup from it.
		ISnapshotBackupCapability.createSnapshotBackup(this, consumer);
	}
}
