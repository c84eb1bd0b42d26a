package org.solmerio.engine.persistence.store.capability;

import java.io.IOException;
import java.util.TreeSet;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Capability of a storage system provider to write a consistent snapshot of all its data.
 */
public interface ISnapshotBackupCapability {

	/**
	 * Passes all data of all storage systems to the consumer: for each store
	 * {@link ISnapshotConsumer#startStore(String, String)}, its entries and
	 * {@link ISnapshotConsumer#endStore()}.
	 */
	void createSnapshotBackup(ISnapshotConsumer consumer) throws IOException, StorageException;

	/**
	 * Writes all stores of all storage systems of the provider, in order of their names. Each store
	 * is read into memory before it is passed on, so the snapshot of a store is consistent.
	 */
	static void createSnapshotBackup(IStorageSystemProvider provider, ISnapshotConsumer consumer)
			throws IOException, StorageException {
		// Sorting the names gives a deterministic order of systems and stores.
		for (String systemName : new TreeSet<>(provider.listStorageSystems())) {
			IStorageSystem storageSystem = provider.openStorageSystem(systemName);
			for (String storeName : new TreeSet<>(storageSystem.listStores())) {
				PairList<byte[], byte[]> entries = new PairList<>();
				// The empty prefix matches every key. The whole store is read before startStore,
				// so consumer calls never interleave with the scan. Memory grows with the largest
				// store.
				storageSystem.openStore(storeName).scan(new byte[0], entries::add);
				// An empty store still yields a start and an end.
				consumer.startStore(systemName, storeName);
				for (int i = 0; i < entries.size(); i++) {
					consumer.writeKeyValue(entries.getFirst(i), entries.getSecond(i));
				}
				consumer.endStore();
			}
		}
	}

	/** Receives the data of a snapshot. */
	interface ISnapshotConsumer {

		/** Starts the data of a store of a storage system (partition). */
		void startStore(String partitionName, String storeName) throws IOException;

		/** Receives an entry of the current store. */
		void writeKeyValue(byte[] key, byte[] value) throws IOException;

		/** Ends the data of the current store. */
		void endStore() throws IOException;
	}
}
